/*
 * Fronts every cloud request with a local access-token check. Each query method first calls
 * hasAccessToken; if no token exists, it logs the error through ScioInternalCloud, calls the
 * callback's onError with code 1001 and "Not logged in.", and returns. When a token is present,
 * the call is passed unchanged to the one ScioInternalCloud built in the constructor, which also
 * handles the token and saved-scan operations. Results reach the caller only through the given
 * callback, so no query method returns data.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.model.ScioReading;

import java.util.List;
import java.util.Map;

/**
 * this class is the proxy for all SCiO Cloud operations
 */
@ScioApi
public class ScioCloud {

    /**
     * Every query method passes this error code and message to onError when no token is stored, so
     * callers can match on 1001 to prompt a login.
     */
    private final static String NOT_LOGGED_IN_MESSAGE = "Not logged in.";
    private final static int MISSING_ACCESS_TOKEN_CODE = 1001;


    /**
     * This is assigned only in the constructor, so every method in this class works with the same
     * internal instance.
     */
    private ScioInternalCloud internalCloud;

    /**
     * @param context
     */
    @ScioApi
    public ScioCloud(Context context) {
        internalCloud = new ScioInternalCloud(context, true);
    }


    /**
     * check if the user has an access token with the cloud
     * @return true if there is an access token
     */
    @ScioApi
    public boolean hasAccessToken() {
        // Every query method calls this as its guard, so the token check happens on the caller's
        // thread before any request is made.
        return internalCloud.hasAccessToken();
    }

    /**
     * deletes the user's access token
     */
    @ScioApi
    public void deleteAccessToken() {
        // Unlike the queries, this is delegated with no hasAccessToken guard.
        internalCloud.deleteAccessToken();
    }

    /**
     * clears saved scans
     */
    @ScioApi
    public void clearScans() {
        // Also not gated on the access token, so it runs the same whether or not a token exists.
        internalCloud.clearScans();
    }

    // SERVER QUERIES

  /**
   * method to get the version of a specific SCiO
   * @param id of SCiO
   * @param cb
   */
    @ScioApi
    public void getScioVersion(String id, ScioCloudSCiOVersionCallback cb){
        // The callback is used even when no request is made, so a null cb throws here instead of
        // reporting the missing token.
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            // Without this return, the request would still be forwarded after the error was
            // reported, and the caller could get two callbacks.
            return;
        }
        internalCloud.getScioVersion(id, cb);
    }

  /**
   * method to get user information
   * @param cb
   */
    @ScioApi
    public void getScioUser(ScioCloudUserCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        internalCloud.getScioUser(cb);
    }

  /**
   * method to get models list
   * @param cb
   */
    @ScioApi
    public void getModels(ScioCloudModelsCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        internalCloud.getModels(cb);
    }

  /**
   * method to get SCiO models list
   * @param cb
   */
    @ScioApi
    public void getCPModels(ScioCloudCPModelsCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        internalCloud.getCPModels(cb);
    }

  /**
   * method to analyze a SCiO scan without model parameters
   * @param scioReading
   * @param modelId
   * @param cb
   */
    @ScioApi
    public void analyze(ScioReading scioReading, String modelId, ScioCloudAnalyzeCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        // This passes null as the configuration, the same as calling the four-argument overload
        // with a null map.
        internalCloud.analyze(scioReading, modelId, null, cb);
    }

  /**
   * method to analyze a SCiO scan with model parameters
   * @param scioReading
   * @param modelId
   * @param advancedProcessingConfiguration
   * @param cb
   */
    @ScioApi
    public void analyze(ScioReading scioReading, String modelId, Map<String, Float> advancedProcessingConfiguration, ScioCloudAnalyzeCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        // The map of named float settings is passed on as given; it is not checked or copied here.
        internalCloud.analyze(scioReading, modelId, advancedProcessingConfiguration, cb);
    }

  /**
   * method to analyze a SCiO scan for a list of models
   * @param scioReading
   * @param modelIds
   * @param cb
   */
    @ScioApi
    public void analyze(ScioReading scioReading, List<String> modelIds, ScioCloudAnalyzeManyCallback cb){
        if (!hasAccessToken()) {
            internalCloud.logTokenError();
            cb.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE);
            return;
        }
        // This goes to a separate internal overload that takes the id list, so a missing token is
        // reported once for the whole list, not once per model.
        internalCloud.analyze(scioReading, modelIds, cb);
    }
}
