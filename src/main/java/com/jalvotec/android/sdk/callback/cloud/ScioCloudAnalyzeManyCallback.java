/*
 * Reports an analysis against several models: onSuccess gets the list of resulting models, and
 * onError gets a code and text.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

import java.util.List;

/**
 * Receives the results of several models, or an error code and message.
 */
@ScioApi
public interface ScioCloudAnalyzeManyCallback {
    @ScioApi
    void onSuccess(List<ScioModel> models);

    @ScioApi
    void onError(int errorCode, String errorMessage);
}
