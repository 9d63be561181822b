/*
 * Callback for reading BLE status: success hands over a ScioBleStatus model, and the interface
 * also extends ITimeout and IError.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;
import com.jalvotec.android.sdk.model.ScioBleStatus;

public interface ScioDeviceReadBleStatusHandler extends ITimeout, IError {
    void onSuccess(ScioBleStatus status);
}
