package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioCollection;

import java.util.List;

/**
 * call back for a list of our collections
 */
@ScioApi
public interface ScioCloudCollectionsCallback {

    /**
     * Receives the fetched collections. Failures go to onError with a numeric code and a message.
     */
    @ScioApi
    void onSuccess(List<ScioCollection> collections);

    @ScioApi
    void onError(int errorCode,String errorMessage);
}
