/*
 * Receives a battery query result: onSuccess with a ScioBattery, or onError or onTimeout on
 * failure.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioBattery;

@ScioApi
public interface ScioDeviceBatteryHandler extends ITimeout, IError {
    @ScioApi
    void onSuccess(ScioBattery battery);

    @ScioApi
    @Override
    void onError();

    @ScioApi
    @Override
    void onTimeout();
}
