package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

/**
 * Receives the outcome of a device calibration: success, error or timeout.
 */
@ScioApi
public interface ScioDeviceCalibrateHandler {
    @ScioApi
    void onSuccess();

    @ScioApi
    void onError();

    @ScioApi
    void onTimeout();
}
