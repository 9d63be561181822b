/*
 * Reports a single SCiO's version lookup: onSuccess gets the version as a string, and onError gets
 * a code and text.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

/**
 * Receives the version of one SCiO, or an error code and message.
 */
@ScioApi
public interface ScioCloudSCiOVersionCallback {
    @ScioApi
    void onSuccess(String scioVersion);

    @ScioApi
    void onError(int errorCode, String errorMessage);
}
