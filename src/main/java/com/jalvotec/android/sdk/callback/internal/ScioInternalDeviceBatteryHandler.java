/*
 * Callback for an internal battery read: success passes a ScioInternalBattery, and the interface
 * also extends ITimeout and IError.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;
import com.jalvotec.android.sdk.model.ScioInternalBattery;

public interface ScioInternalDeviceBatteryHandler extends ITimeout, IError {
    void onSuccess(ScioInternalBattery internalBattery);
}
