/*
 * A failure notice with no code or message, unlike the cloud callbacks' onError(int, String).
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

/**
 * clearAllTasks sends onError to every queued task whose callback implements this.
 */
@ScioApi
public interface IError {
    @ScioApi
    void onError();
}
