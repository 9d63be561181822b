package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.sdk.model.ScioSpectrum;

/**
 * callback for record creation
 */
 interface ScioCloudCreateRecordCallback {

    /**
     * called when the record is created
     */
    void onSuccess(ScioSpectrum spectrum);

    /**
     * called on error
     */
    void onError(int errorCode, String errorMessage);
}
