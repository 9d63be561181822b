/*
 * Callback for a BLE read: success delivers an int status, and the interface also extends ITimeout
 * and IError.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioDeviceReadBleHandler extends ITimeout, IError {
    void onSuccess(int status);
}
