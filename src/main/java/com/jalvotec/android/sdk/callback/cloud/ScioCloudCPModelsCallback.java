/*
 * Reports the CP model listing: onSuccess gets the ScioCPModel list, and onError gets a numeric
 * code and a text message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioCPModel;

import java.util.List;

/**
 * Receives the CP models and the SCiO versions each supports, or an error code and message.
 */
@ScioApi
public interface ScioCloudCPModelsCallback {
    @ScioApi
    void onSuccess(List<ScioCPModel> models);

    @ScioApi
    void onError(int errorCode, String errorMessage);
}
