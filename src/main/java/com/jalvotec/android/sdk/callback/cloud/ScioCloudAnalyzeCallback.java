/*
 * Reports a single-model cloud analysis: onSuccess gets the resulting ScioModel, and onError gets
 * a numeric code and text instead.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

/**
 * Receives the result of one model, or an error code and message.
 */
@ScioApi
public interface ScioCloudAnalyzeCallback {
    @ScioApi
    void onSuccess(ScioModel model);

    @ScioApi
    void onError(int errorCode, String errorMessage);
}
