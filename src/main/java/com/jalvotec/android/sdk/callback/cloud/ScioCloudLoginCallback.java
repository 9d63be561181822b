package com.jalvotec.android.sdk.callback.cloud;

import java.util.List;

/**
 * Login ends in success, a request to approve the listed permissions, or an error with a code and
 * message.
 */
public interface ScioCloudLoginCallback {

    /**
     * called when login is executed
     */
    void onSuccess();


    /**
     * called when the listed permissions need approval
     */
    void onApprovePermissions(List<String> permissions);

    /**
     * called on error
     */
    void onError(int errorCode, String errorMessage);
}
