/*
 * Callback for reading the internal file list: success delivers the raw response string, plus
 * ITimeout and IError.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioInternalFileListHandler extends ITimeout, IError {
    void onSuccess(String response);
}
