/*
 * Reports the signed-in user lookup: onSuccess gets a ScioUser, and onError gets a code and text.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioUser;

/**
 * Receives the signed-in user, or an error code and message.
 */
@ScioApi
public interface ScioCloudUserCallback {
    @ScioApi
    void onSuccess(ScioUser user);

    @ScioApi
    void onError(int errorCode, String errorMessage);
}
