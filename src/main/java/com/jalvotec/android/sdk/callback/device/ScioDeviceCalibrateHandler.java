/*
 * Reports a calibration: onSuccess carries no data; a failure arrives as onError or onTimeout.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCalibrateHandler extends ITimeout, IError {
    @ScioApi
    void onSuccess();

    @ScioApi
    @Override
    void onError();

    @ScioApi
    @Override
    void onTimeout();
}
