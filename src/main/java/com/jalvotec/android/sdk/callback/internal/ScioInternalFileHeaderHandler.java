/*
 * Callback for reading an internal file header: success reports a single long value, plus ITimeout
 * and IError.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioInternalFileHeaderHandler extends ITimeout, IError {
    void onSuccess(long fileStats);
}
