/*
 * Wraps the SDK's cloud REST calls. Each public operation builds an OkHttp request, adds JSON and
 * bearer-token headers through addCommonHeaders, and hands it to an HttpHandler. The handler's
 * onResponse, onError and onTimeout overrides either parse the JSON reply or turn the failure into
 * a callback error. The access token and username live in ScioCloudPreferences, so every request
 * carries whatever token is stored when it is built. An instance keeps two pieces of state between
 * calls: the model list from the latest getModels, and the state_info object from the latest
 * models or analyze reply, which the multi-model analyze sends back. Parse failures are reported
 * as code 999 and timeouts as 522, and most failures are also forwarded to LogglyProvider with the
 * API name and the stored username.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.logging.LogglyProvider;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.communication.HttpHandler;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioSpectrum;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioNumericAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioStringAttribute;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construction also starts background work on plain threads: an optional one-time server check and
 * a throttled calibration threshold refresh. Both write their results only to preferences.
 */
public class ScioInternalCloud {

    private static final String TAG = "ContentValues";
    private static final Logger log = Logger.getLogger(ScioInternalCloud.class, "sdk");
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum age of stored calibration thresholds before
     * they are fetched again.
     */
    private static final int ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
    private static Object RESET_SERVER = null;

    private Context context;
    private ScioCloudPreferences preferences;
    /**
     * Set by each successful getModels after sorting and read by getStoredModel; it is null until
     * the first successful getModels.
     */
    private List<ScioModel> storedModelList;
    /**
     * Server-issued scan state. It starts empty, is emptied by clearScans, and is replaced by the
     * state_info of each models or analyze reply, so it becomes null when a reply omits that key.
     */
    private JSONObject modelStateInfo = new JSONObject();

    /**
     * Same as the two-argument form without the server check; calibration thresholds are still
     * refreshed.
     */
    public ScioInternalCloud(Context context) {
        this(context, false);
    }

    /**
     * Every construction plants the logging tree and calls handleUpdateCalibrationThresholds, so
     * creating an instance can trigger network work even when isValidateSDKServer is false.
     */
    public ScioInternalCloud(Context context, boolean isValidateSDKServer) {
        this.context = context;
        this.preferences = new ScioCloudPreferences(context);

        //Plant a tree
        LogglyProvider.plantTree();

        if (isValidateSDKServer) {
            // Non-null marks that the server check has already been started in this process. The
            // field is static, so the check runs for the first validating instance only. It is
            // assigned before the worker thread starts, so a second instance never starts another.
            if (RESET_SERVER == null) {
                RESET_SERVER = new Object();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stored server index is set to 0 before the check sends its first
                        // request.
                        preferences.setServerIndex(0);
                        checkServerStatus();
                    }
                }).start();
            }
        }

        handleUpdateCalibrationThresholds();
    }

    /**
     * Probes the server by reading the current user; a successful reply stores the username.
     */
    private void checkServerStatus() {
        getScioUser(new ScioCloudUserCallback() {
            @Override
            public void onSuccess(ScioUser user) {
                preferences.setUsername(user.getUsername());
            }

            @Override
            public void onError(int code, String message) {
                // 522 is the code this class reports for timeouts, so only a timed-out first
                // attempt is retried, and only once. Failures of the retry, and any non-522 first
                // failure, are dropped without further action.
                if (code == 522) {
                    log.d("checkServerStatus: got connection timeout!");
                    getScioUser(new ScioCloudUserCallback() {
                        @Override
                        public void onSuccess(ScioUser user) {
                            preferences.setUsername(user.getUsername());
                        }

                        @Override
                        public void onError(int code, String message) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Only the presence of a stored token is checked; nothing here tests whether the token is
     * still accepted by the server.
     */
    public boolean hasAccessToken() {
        return preferences.getAccessToken() != null;
    }


    /**
     * Order matters: invalidateToken builds its request, including the Authorization header,
     * before the token is cleared, so the logout call still carries it. The local token is cleared
     * even if that logout request later fails.
     */
    public void deleteAccessToken() {
        invalidateToken();
        preferences.storeAccessToken(null);

    }

    /**
     * Posts the client id to /logout on the auth base URL. The reply body is ignored, and errors
     * and timeouts are only logged. If the JSON body cannot be built, no request is sent at all.
     */
    private void invalidateToken() {
        String body = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("client_id", preferences.getAppId());
            body = jo.toString();
        } catch (JSONException e) {
            return;
        }

        String url = getUrl("/logout", true);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request.Builder requestBuilder = new Request.Builder()
                .post(requestBody)
                .url(url);
        addCommonHeaders(requestBuilder, false);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {

            }

            @Override
            public void onError(Integer code, String reason, String msg) {
                logError(code, "deleteAccessToken", msg);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "deleteAccessToken", result);
            }
        };
        handler.execute();
    }

    /**
     * With state_info emptied, the next multi-model analyze sends an empty JSON object as its
     * state_info.
     */
    public void clearScans() {
        modelStateInfo = new JSONObject();
    }

    /**
     * GET on API version 1 with the device id placed in the path. On success only the scio_version
     * string reaches the callback; a reply without it becomes error 999.
     */
    public void getScioVersion(String scioId, final ScioCloudSCiOVersionCallback scioCloudSCiOVersionCallback) {
        String api = String.format("/sdk/device/%s/scio_version", scioId);
        String url = getUrl(api, false);
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        addCommonHeaders(requestBuilder, true);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    String scioVersion = parseScioVersionResponse(result);
                    scioCloudSCiOVersionCallback.onSuccess(scioVersion);
                } catch (JSONException e) {
                    logException(e, 999, "getScioVersion");
                    scioCloudSCiOVersionCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer code, String reason, String message) {
                log.e("Error reading current user. msg=" + message);
                logError(code, "getScioVersion", message);
                scioCloudSCiOVersionCallback.onError(code, message);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "getScioVersion", result);
                scioCloudSCiOVersionCallback.onError(522, "Timeout");
            }
        };

        handler.execute();
    }

    /**
     * GET /user/me on API version 1. The username is stored before the callback runs, so later
     * logError and logException calls include it.
     */
    public void getScioUser(final ScioCloudUserCallback scioCloudUserCallback) {
        String url = getUrl("/user/me", false);

        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        addCommonHeaders(requestBuilder, true);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    ScioUser scioUser = parseUserResponse(result);
                    preferences.setUsername(scioUser.getUsername());
                    scioCloudUserCallback.onSuccess(scioUser);
                } catch (JSONException e) {
                    logException(e, 999, "getScioUser");
                    scioCloudUserCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer code, String reason, String message) {
                log.e("Error reading current user. msg=" + message);
                logError(code, "getScioUser", message);
                scioCloudUserCallback.onError(code, message);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "getScioUser", result);
                scioCloudUserCallback.onError(522, "Timeout");
            }
        };
        handler.execute();
    }

    /**
     * GET /sdk/models/by-client on API version 2. Besides building the list, parseModelsResponse
     * replaces modelStateInfo as a side effect.
     */
    public void getModels(final ScioCloudModelsCallback scioCloudModelsCallback) {
        String url = getUrl("/sdk/models/by-client", false, 2);
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        addCommonHeaders(requestBuilder, true);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    Log.d(TAG, "getModels::onResponse: " + result);
                    List<ScioModel> scioModelList = parseModelsResponse(result);
                    // Case-insensitive order by collection name; for example, "beta" and "Alpha"
                    // come out as Alpha, then beta.
                    Collections.sort(scioModelList, new Comparator<ScioModel>() {
                        @Override
                        public int compare(ScioModel lhs, ScioModel rhs) {
                            return lhs.getCollectionName().compareToIgnoreCase(rhs.getCollectionName());
                        }
                    });

                    Log.d(TAG, "getModels::sorted: " + scioModelList.toString());
                    // The sorted list is cached before the callback, so getStoredModel already
                    // sees it during onSuccess.
                    storedModelList = scioModelList;
                    scioCloudModelsCallback.onSuccess(scioModelList);
                } catch (JSONException e) {
                    logException(e, 999, "getModels");
                    scioCloudModelsCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer code, String reason, String message) {
                logError(code, "getModels", message);
                scioCloudModelsCallback.onError(code, message);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "getModels", result);
                scioCloudModelsCallback.onError(522, "Timeout");
            }
        };
        handler.execute();
    }

    /**
     * GET /sdk/cp-models on API version 2. Unlike getModels, the list is neither sorted nor
     * cached, and modelStateInfo is left untouched.
     */
    public void getCPModels(final ScioCloudCPModelsCallback scioCloudModelsCallback) {
        String url = getUrl("/sdk/cp-models", false, 2);
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        addCommonHeaders(requestBuilder, true);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    Log.d(TAG, "getCPModels::onResponse: " + result);
                    List<ScioCPModel> scioModelList = parseCPModelsResponse(result);
                    scioCloudModelsCallback.onSuccess(scioModelList);
                } catch (JSONException e) {
                    scioCloudModelsCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer code, String reason, String message) {
                logError(code, "getCPModels", message);
                scioCloudModelsCallback.onError(code, message);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "getCPModels", result);
                scioCloudModelsCallback.onError(522, "Timeout");
            }
        };
        handler.execute();
    }

    /**
     * Analyze single model
     *
     * @param reading        scio reading
     * @param modelId        model id
     * @param modelParameter model params
     * @param callback       call back
     */
    public void analyze(ScioReading reading, final String modelId, Map<String, Float> modelParameter, final ScioCloudAnalyzeCallback callback) {
        // Delegates with no collection id; the single-model path uses API version 1 and does not
        // send state_info.
        analyze(reading, null, modelId, modelParameter, callback);
    }

    /**
     * Analyze multi models
     *
     * @param reading                  scio reading
     * @param modelIds                 model ids
     * @param scioCloudAnalyzeCallback call back
     */
    public void analyze(ScioReading reading, List<String> modelIds, final ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        // Delegates with no collection id to the multi-model path, which uses API version 2 and
        // sends the stored state_info.
        analyze(reading, null, modelIds, scioCloudAnalyzeCallback);
    }

    public void setAccessToken(String accessToken) {
        preferences.storeAccessToken(accessToken);
    }

    /**
     * Runs only when the build flag is on, a token is stored and a device id is known. The local
     * preferences is the device store and shadows the cloud preferences field. The age check runs
     * on a new thread and, when it is due, starts the threshold request.
     */
    public void handleUpdateCalibrationThresholds() {
        if (Config.CHECK_CALIBRATION_THRESHOLDS) {
            final ScioDevicePreferences preferences = new ScioDevicePreferences(context);
            if (hasAccessToken() && preferences.getAptinaId() != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final CalibrationThresholds calibrationThresholds = preferences.getCalibrationThresholds();
                        // Math.abs makes an update time in the future count as stale too. Example:
                        // a last update 25 hours ago gives 90,000,000 ms, above 86,400,000, so
                        // thresholds are fetched; at 23 hours nothing happens.
                        if (Math.abs(System.currentTimeMillis() - calibrationThresholds.getUpdateTime()) > ONE_DAY_IN_MILLISECONDS) {
                            getCalibrationThresholds(preferences.getAptinaId());
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Both the reading and its white reference are required because the body carries both samples.
     * Without them the callback gets 405 and no request is sent.
     */
    private void analyze(ScioReading reading, String collectionId, final String modelId, Map<String, Float> modelParameter, final ScioCloudAnalyzeCallback scioCloudAnalyzeCallback) {
        String body;

        if (reading == null || reading.getWhiteReference() == null) {
            logError(405, "analyze", "Missing Scan reading or Calibration data");
            scioCloudAnalyzeCallback.onError(405, "Missing Scan reading or Calibration data");
            return;
        }

        try {
            body = prepareAnalyzeJson(reading, collectionId, modelId, modelParameter);
        } catch (JSONException e) {
            logException(e, 999, "analyze");
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        String url = getUrl("/sdk/models/apply", false);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);

        Request.Builder requestBuilder = new Request.Builder()
                .post(requestBody)
                .url(url);
        addCommonHeaders(requestBuilder, false);

        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                log.d("analyze::onResponse: " + result);
                try {
                    JSONObject res = new JSONObject(result);
                    // Replaces the shared state_info even though this request did not send it. A
                    // reply without state_info sets the field to null, which the multi-model
                    // request body later treats as an empty object.
                    modelStateInfo = res.optJSONObject("state_info");
                    JSONArray modelResults = res.optJSONArray("model_results");
                    ScioModel model = null;
                    // getModels returns null for an empty result list, so model stays null and
                    // onSuccess(null) is the empty outcome. When several models come back, only
                    // the first is reported. A missing model_results array makes getModels throw,
                    // and the catch below turns that into 999.
                    List<ScioModel> models = getModels(modelResults);
                    if (models != null) {
                        model = models.get(0);
                    }
                    scioCloudAnalyzeCallback.onSuccess(model);

                } catch (Exception e) {
                    logException(e, 999, "analyze");
                    log.e("analyze::Exception:" + e.getMessage());
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onError(Integer code, String reason, String msg) {
                log.d("analyze::onError:" + code + " Reason=" + reason + " msg=" + msg);
                logError(code, "analyze", msg);
                scioCloudAnalyzeCallback.onError(code, msg);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "analyze", result);
                scioCloudAnalyzeCallback.onError(522, "Timeout");
            }
        };

        handler.execute();
    }

    /**
     * Same validation and error codes as the single-model path, but it posts to
     * /sdk/models/apply-many on version 2 and passes on the whole model list.
     */
    private void analyze(ScioReading reading, String collectionId, List<String> modelIds, final ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        String body;

        if (reading == null || reading.getWhiteReference() == null) {
            logError(405, "analyze", "Missing Scan reading or Calibration");
            scioCloudAnalyzeCallback.onError(405, "Missing Scan reading or Calibration");
            return;
        }

        try {
            body = prepareAnalyzeJson(reading, collectionId, modelIds);
        } catch (JSONException e) {
            logException(e, 999, "analyze");
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        String url = getUrl("/sdk/models/apply-many", false, 2);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);

        Request.Builder requestBuilder = new Request.Builder()
                .post(requestBody)
                .url(url);

        addCommonHeaders(requestBuilder, false);

        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject res = new JSONObject(result);
                    // The spectrum array is dropped only to shorten the logged reply; the model
                    // parsing below reads state_info and model_results.
                    res.remove("spectrum");
                    Log.d(TAG, "analyze::onResponse: " + res.toString());
                    modelStateInfo = res.optJSONObject("state_info");
                    JSONArray modelResults = res.optJSONArray("model_results");
                    List<ScioModel> models = getModels(modelResults);

                    // models is null when no model results were parsed, so callers must handle
                    // onSuccess(null).
                    scioCloudAnalyzeCallback.onSuccess(models);

                } catch (Exception e) {
                    Log.d(TAG, "analyze::Exception:" + e.getMessage());
                    logException(e, 999, "analyze");
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onError(Integer code, String reason, String msg) {
                Log.d(TAG, "analyze::onError:" + code + " Reason=" + reason + " msg=" + msg);
                logError(code, "analyze", msg);
                scioCloudAnalyzeCallback.onError(code, msg);
            }

            @Override
            public void onTimeout(String result) {
                Log.d(TAG, "analyze::Timeout");
                logError(522, "analyze", result);
                scioCloudAnalyzeCallback.onError(522, "Timeout");
            }
        };

        handler.execute();
    }

    /**
     * Fetches thresholds for one device on API version 1 and stores them in device preferences.
     * Nothing is reported to a caller, and on error, timeout or a bad reply nothing is stored.
     */
    private void getCalibrationThresholds(String aptinaId) {
        String url = getUrl("/device/calibration_thresholds?device_id=" + aptinaId, false);
        Request.Builder requestBuilder = new Request.Builder()
                .get()
                .url(url);
        addCommonHeaders(requestBuilder, true);
        HttpHandler handler = new HttpHandler(context, requestBuilder.build()) {
            @Override
            public void onResponse(String result) {
                try {
                    CalibrationThresholds thresholds = parseCalibrationThresholdsResponse(result);
                    ScioDevicePreferences preferences = new ScioDevicePreferences(ScioInternalCloud.this.context);
                    preferences.storeCalibrationThresholds(thresholds);
                } catch (JSONException e) {
                    logException(e, 999, "getCalibrationThresholds");
                }
            }

            @Override
            public void onError(Integer code, String reason, String message) {
                logError(code, "getCalibrationThresholds", message);
                log.d("getCalibrationThresholds::onError:" + code + " reason=" + reason + " message=" + message);
            }

            @Override
            public void onTimeout(String result) {
                logError(522, "getCalibrationThresholds", result);
                log.d("getCalibrationThresholds::onTimeout");
            }
        };
        handler.execute();
    }

    /**
     * Formats in UTC at minute precision with a literal Z, dropping seconds; for example, epoch 0
     * becomes 1970-01-01T00:00Z. A new formatter is made per call because SimpleDateFormat
     * instances are not thread-safe.
     */
    private static String asISODate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Config.DEFAULT_DATE_TIME_FORMAT_LOCALE);
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Tries wlan0, then eth0, and formats the first interface found. A missing interface, a null
     * hardware address or a SocketException all give the same fixed fallback string.
     */
    private String getMACAddress() {
        try {
            NetworkInterface intf = NetworkInterface.getByName("wlan0");
            if (intf == null) {
                intf = NetworkInterface.getByName("eth0");
            }
            if (intf == null) {
                return "00:00:00:00:00:00";
            }

            byte[] mac = intf.getHardwareAddress();
            if (mac == null) {
                return "00:00:00:00:00:00";
            }

            StringBuilder buf = new StringBuilder();
            // Each byte adds two uppercase hex digits and a colon. Six bytes give 18 characters,
            // and removing the trailing colon leaves 17, as in 0A:1B:2C:3D:4E:5F.
            for (int idx = 0; idx < mac.length; idx++) {
                buf.append(String.format("%02X:", mac[idx]));
            }

            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }

            return buf.toString();

        } catch (SocketException e) {
            // do nothing
        }

        return "00:00:00:00:00:00";
    }

    /**
     * Used by every request in this class. isGet only decides whether Content-Type is added;
     * Accept is always JSON. The token is read while the request is built, so a token stored later
     * does not reach a request that is already built. The app's version name is sent with every
     * call.
     */
    private void addCommonHeaders(Request.Builder request, boolean isGet) {

        log.d("Adding common headers");

        if (!isGet) {
            request.addHeader("Content-Type", "application/json");
        }

        request.addHeader("Accept", "application/json");

        if (hasAccessToken()) {
            log.d("Adding access token header");
            request.addHeader("Authorization", "Bearer " + preferences.getAccessToken());
        } else {
            log.d("No access token");
        }

        String versionName = AppUtils.getPackageInfo(context).versionName;
        request.addHeader("X-SCiO-Client-Version", "Android " + versionName);

    }

    /**
     * Parses second-precision timestamps that carry no zone, so the device's default time zone
     * applies. Bad input returns null instead of throwing.
     */
    private Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * collection_id and model_id are included only when non-null. The sample readings and the
     * white reference readings are copied together with their capture times, each formatted by
     * asISODate.
     */
    private String prepareAnalyzeJson(ScioReading reading, String collectionId, String modelId, Map<String, Float> modelParameter) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("device_id", reading.getDeviceId());
        jo.put("i2s_tag_config", reading.getI2s());
        if (collectionId != null) {
            jo.put("collection_id", collectionId);
        }
        if (modelId != null) {
            jo.put("model_id", modelId);
        }
        jo.put("mobile_mac_address", getMACAddress());
        jo.put("sample", reading.getSample());
        jo.put("sample_gradient", reading.getSampleGradient());
        jo.put("sample_dark", reading.getDarkSample());
        jo.put("sampled_at", asISODate(new Date(reading.getTimestamp())));
        jo.put("sample_white", reading.getWhiteReference().getSample());
        jo.put("sample_white_gradient", reading.getWhiteReference().getSampleGradient());
        jo.put("sample_white_dark", reading.getWhiteReference().getDarkSample());
        jo.put("sampled_white_at", asISODate(new Date(reading.getWhiteReference().getTimestamp())));

        // Only the map's values are sent, in its iteration order, and the keys are dropped, so
        // position is all that ties a value to its input. Example: a LinkedHashMap {a=1.0, b=2.5}
        // yields [1.0,2.5]; a HashMap gives no order guarantee.
        if (modelParameter != null) {
            JSONArray additionalParams = new JSONArray();
            for (Float val : modelParameter.values()) {
                additionalParams.put(val);
            }
            jo.put("additional_model_inputs", additionalParams);
        }

        String body = jo.toString();
        log.d("json=" + body);
        return body;
    }

    /**
     * Carries the same sample fields as the single-model body, plus model_ids and state_info, but
     * no additional model inputs. A null modelIds leaves out model_ids, while an empty list sends
     * an empty array.
     */
    private String prepareAnalyzeJson(ScioReading reading, String collectionId, List<String> modelIds) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("device_id", reading.getDeviceId());
        jo.put("i2s_tag_config", reading.getI2s());

        if (collectionId != null) {
            jo.put("collection_id", collectionId);
        }
        if (modelIds != null) {
            JSONArray models = new JSONArray();
            for (String model : modelIds) {
                models.put(model);
            }
            jo.put("model_ids", models);
        }
        jo.put("mobile_mac_address", getMACAddress());
        // The state_info from the previous models or analyze response is sent back as a string,
        // which carries scan state from one request to the next. clearScans() resets it to an
        // empty object, and a response without state_info leaves an empty object to send too.
        jo.put("state_info", (modelStateInfo != null ? modelStateInfo : new JSONObject()).toString());
        jo.put("sampled_white_at", asISODate(new Date(reading.getWhiteReference().getTimestamp())));
        jo.put("sampled_at", asISODate(new Date(reading.getTimestamp())));
        // Logged before the sample arrays are added, so the line shows ids, state and timestamps
        // without the bulk sample data.
        Log.d(TAG, "analyze::request=" + jo.toString());
        jo.put("sample", reading.getSample());
        jo.put("sample_gradient", reading.getSampleGradient());
        jo.put("sample_dark", reading.getDarkSample());
        jo.put("sample_white", reading.getWhiteReference().getSample());
        jo.put("sample_white_gradient", reading.getWhiteReference().getSampleGradient());
        jo.put("sample_white_dark", reading.getWhiteReference().getDarkSample());
        String body = jo.toString();
        return body;
    }

    /**
     * Wavelengths are computed, not read: start, then start plus steps, and so on for num_WL
     * values. Example: start 740, steps 1 and num_WL 3 give 740, 741, 742. Reflectance comes
     * straight from the spectrum array, and the two lengths need not match. A reply without
     * spectrum gives null, while a spectrum without wavelengths throws.
     */
    private ScioSpectrum getSpectrum(JSONObject res) throws JSONException {

        ScioSpectrum spectrum = null;
        // if spectrum results are found
        if (res.has("spectrum")) {
            JSONArray ref = res.getJSONArray("spectrum");
            JSONObject wl = res.getJSONObject("wavelengths");
            int wl_len = wl.getInt("num_WL");
            int ref_len = ref.length();

            double wavelengths[] = new double[wl_len];
            double reflectance[] = new double[ref_len];

            double wlValue = wl.getDouble("start");
            double wlSteps = wl.getDouble("steps");
            for (int i = 0; i < wl_len; i++) {
                wavelengths[i] = wlValue;
                wlValue += wlSteps;
            }

            for (int i = 0; i < ref_len; i++) {
                reflectance[i] = ref.getDouble(i);
            }

            spectrum = new ScioSpectrum(wavelengths, reflectance);
        }

        return spectrum;
    }

    /**
     * Each entry needs model_id, model_name and a target_attribute with a type, or the whole call
     * throws. Returns null instead of an empty list when no model is added, including when every
     * entry is skipped.
     */
    private List<ScioModel> getModels(JSONArray modelResults) throws JSONException, ParseException {
        List<ScioModel> all_models = new ArrayList<>();
        for (int i = 0; i < modelResults.length(); i++) {

            JSONObject res = modelResults.getJSONObject(i);

            String model_id = res.getString("model_id");
            String model_name = res.getString("model_name");
            JSONObject attr = res.getJSONObject("target_attribute");
            String type = attr.getString("type");

            boolean isClassifier;
            // Falls back when is_classifier is missing or not a boolean; for example, a target
            // type "string" is then treated as a classifier.
            try {
                isClassifier = res.getBoolean("is_classifier");
            } catch (Exception e) {
                isClassifier = isClassifierBackwardCompatibility(type);
            }

            // A non-aggregated model reports one required and one stored scan. An aggregated one
            // reads both counts from the aggregated block and takes its result from that block.
            int minScans = 1;
            int storedScans = 1;
            JSONObject aggregatedData = res.optJSONObject("aggregated");
            boolean isAggregated = aggregatedData != null;
            if (isAggregated) {
                minScans = aggregatedData.getInt("min_scans");
                storedScans = aggregatedData.getInt("stored_scans");
            }
            boolean isOutlier = false;
            // isNull is true both for a missing key and for a JSON null, so either one marks an
            // outlier. The check always reads the top-level result, even for aggregated models.
            isOutlier = res.isNull("result");
            JSONObject result;
            if (isAggregated) {
                result = aggregatedData.optJSONObject("result");
            } else {
                result = res.optJSONObject("result");
            }
            ScioModel scioModel = null;
            // Three outcomes: a usable result object produces attributes; a non-outlier with no
            // result object gives a bare model; an outlier gives a bare model with its last flag
            // set to true.
            if (!isOutlier && result != null) {
                if (isClassifier) {

                    //Check low confidence
                    boolean isLowConfidence = result.optBoolean("low_confidence");

                    scioModel = new ScioModel(model_id, model_name, getClassificationType(isClassifier), minScans, storedScans, null, isLowConfidence, false);
                    // Each ranked entry becomes a string attribute under the same target attribute
                    // id, in server order. A missing confidence becomes NaN through optDouble.
                    JSONArray ranked_results = result.getJSONArray("ranked_results");
                    for (int r = 0; r < ranked_results.length(); r++) {
                        JSONObject rankedResult = ranked_results.getJSONObject(r);
                        Double confidence = rankedResult.optDouble("confidence");
                        String value = rankedResult.optString("value");
                        String attributeId = attr.getString("id");
                        ScioAttribute scioModelAttribute = new ScioStringAttribute(attributeId, value);
                        scioModelAttribute.setConfidence(confidence);
                        scioModel.getAttributes().add(scioModelAttribute);
                    }

                } else {
                    scioModel = new ScioModel(model_id, model_name, getClassificationType(isClassifier), minScans, storedScans, null, false, false);
                    String label = result.optString("label");

                    ScioAttribute scioModelAttribute = null;
                    String attributeId = attr.getString("id");
                    // Only numeric targets get an attribute. Any other type on an estimation model
                    // leaves it null and reaches the continue below, so that model is not added at
                    // all.
                    if (type.equalsIgnoreCase("numeric")) {
                        if (aggregatedData != null) {
                            // The aggregated value is read from the aggregated block, not from its
                            // result. optDouble gives NaN when the value is absent, and
                            // Double.equals treats NaN as equal to NaN, so a missing value becomes
                            // null; the non-aggregated branch keeps NaN.
                            Double value = aggregatedData.optDouble("value");
                            if (value.equals(Double.NaN)) {
                                value = null;
                            }
                            scioModelAttribute = new ScioNumericAttribute(attributeId, value);
                        } else {
                            Double value = result.optDouble("value");
                            scioModelAttribute = new ScioNumericAttribute(attributeId, value);
                        }
                    }

                    if (scioModelAttribute == null) {
                        log.d("Failed to parse model attribute type=" + type);
                        continue;
                    }

                    // numeric_unit is required; if it is absent, getString throws and the whole
                    // response fails.
                    scioModelAttribute.setUnits(attr.getString("numeric_unit"));
                    scioModelAttribute.setLabel(label);
                    scioModel.getAttributes().add(scioModelAttribute);
                }

            } else if (!isOutlier && result == null) {
                scioModel = new ScioModel(model_id, model_name, getClassificationType(isClassifier), minScans, storedScans, null, false, false);


            } else {
                scioModel = new ScioModel(model_id, model_name, getClassificationType(isClassifier), minScans, storedScans, null, false, true);


            }

            all_models.add(scioModel);
        }

        if (all_models.size() == 0) {
            return null;
        }
        return all_models;
    }

    /**
     * Needs a user object with first_name, last_name and username; any missing field throws
     * JSONException, which callers report as 999.
     */
    @NonNull
    private ScioUser parseUserResponse(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        JSONObject user = jo.getJSONObject("user");
        ScioUser scioUser = new ScioUser();
        scioUser.setFirstName(user.getString("first_name"));
        scioUser.setLastName(user.getString("last_name"));
        scioUser.setUsername(user.getString("username"));
        return scioUser;
    }

    @NonNull
    private String parseScioVersionResponse(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        String scioVersion = jo.getString("scio_version");
        return scioVersion;
    }

    /**
     * The thresholds object is required, but each of its four fields defaults to 0 when missing.
     */
    @NonNull
    private CalibrationThresholds parseCalibrationThresholdsResponse(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        JSONObject user = jo.getJSONObject("thresholds");
        CalibrationThresholds calibrationThresholds = new CalibrationThresholds();
        calibrationThresholds.setScans(user.optInt("scan_diff", 0));
        calibrationThresholds.setBatch(user.optInt("min_scans_for_new_batch", 0));
        calibrationThresholds.setTemperature(user.optInt("temp_diff", 0));
        calibrationThresholds.setTime(user.optInt("time_diff", 0));
        return calibrationThresholds;
    }

    /**
     * Also replaces modelStateInfo, which becomes null when the reply has no state_info. Each
     * entry needs id, name, min_scans and collection_name, and stored scans start at 0.
     */
    @NonNull
    private List<ScioModel> parseModelsResponse(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        JSONArray models = jo.getJSONArray("models");
        modelStateInfo = jo.optJSONObject("state_info");
        Log.d(TAG, "modelStateInfo = " + modelStateInfo);
        List<ScioModel> scioModelList = new ArrayList<>();
        if (models != null && models.length() > 0) {
            for (int i = 0; i < models.length(); ++i) {
                JSONObject c = models.getJSONObject(i);

                // falls back to UNKNOWN when is_classifier is missing or invalid
                ScioModel.Type type;
                try {
                    boolean isClassifier = c.getBoolean("is_classifier");
                    type = getClassificationType(isClassifier);
                } catch (Exception ex) {
                    type = ScioModel.Type.UNKNOWN;
                }

                scioModelList.add(new ScioModel(c.getString("id"), c.getString("name"), type, c.getInt("min_scans"), 0, c.getString("collection_name"), false, false));
            }
        }
        return scioModelList;
    }

    /**
     * Like parseModelsResponse, but each model carries a required scio_versions list and no
     * collection name. min_scans is required, so the initial 1 is always overwritten or an
     * exception is thrown.
     */
    @NonNull
    private List<ScioCPModel> parseCPModelsResponse(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        JSONArray models = jo.getJSONArray("models");
        List<ScioCPModel> scioModelList = new ArrayList<>();
        if (models != null && models.length() > 0) {
            for (int i = 0; i < models.length(); ++i) {
                JSONObject c = models.getJSONObject(i);

                // falls back to UNKNOWN when is_classifier is missing or invalid
                ScioModel.Type type;
                try {
                    boolean isClassifier = c.getBoolean("is_classifier");
                    type = getClassificationType(isClassifier);
                } catch (Exception ex) {
                    type = ScioModel.Type.UNKNOWN;
                }
                int minScans = 1;
                minScans = c.getInt("min_scans");
                JSONArray jsonArray = c.getJSONArray("scio_versions");
                List<String> scioVersions = new ArrayList<>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    scioVersions.add(jsonArray.getString(j));
                }
                scioModelList.add(new ScioCPModel(c.getString("id"), c.getString("name"), type, minScans, 0, false, false, scioVersions));
            }
        }
        return scioModelList;
    }

    /**
     * Maps only the boolean; UNKNOWN comes from the fallbacks in the parse methods.
     */
    @NonNull
    private ScioModel.Type getClassificationType(boolean isClassifier) {
        return isClassifier ? ScioModel.Type.CLASSIFICATION : ScioModel.Type.ESTIMATION;
    }

    /**
     * Static, so stored cloud preferences can be cleared without creating an instance.
     */
    public static void clearPreferences(Context context) {
        ScioCloudPreferences.clearPreferences(context);
    }

    /**
     * Any type other than numeric, in any letter case, counts as a classifier; for example,
     * "NUMERIC" gives false and "string" gives true.
     */
    private boolean isClassifierBackwardCompatibility(String attribute_type) {
        boolean isClassifier;
        // derives the model kind from the attribute type when is_classifier is absent
        if (attribute_type.equalsIgnoreCase("numeric")) {
            isClassifier = false;
        } else {
            isClassifier = true;
        }
        return isClassifier;

    }

    /**
     * Defaults to API version 1.
     */
    private String getUrl(String api, boolean isAuth) {
        return getUrl(api, isAuth, 1);

    }

    /**
     * Auth calls use the first auth base URL with no version. API calls put the version number
     * directly after the first API base URL; for example, version 2 with /sdk/models/apply-many
     * gives BASE_API_URL[0] + "2/sdk/models/apply-many".
     */
    private String getUrl(String api, boolean isAuth, int version) {
        String url;

        if (isAuth) {
            url = Config.BASE_AUTH_URL[0] + api;
        } else {
            url = Config.BASE_API_URL[0] + version + api;
        }
        log.d("current url:" + url);
        return url;

    }


    /**
     * Linear search by id through the list cached by the last successful getModels; returns null
     * when no model matches.
     */
    private ScioModel getStoredModel(String id) {
        for (ScioModel model : storedModelList) {
            if (model.getId().equals(id)) {
                return model;
            }
        }
        return null;
    }


    /**
     * Reports the not-logged-in case under code 1001 and invokes no callback.
     */
    public void logTokenError() {
        logError(1001, "hasAccessToken", "Not logged in.");
    }

    /**
     * Sends the code and message with a map of the API name, the package name and the stored
     * username.
     */
    public void logError(Integer errorCode, String api, String message) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("api_call", api);
        info.put("package_name", context.getApplicationContext().getPackageName());
        info.put("username", preferences.getUsername());
        LogglyProvider.logError(errorCode, message, info);
    }

    /**
     * Unlike logError, the code travels inside the map as error_code, alongside the exception
     * itself.
     */
    public void logException(Exception e, Integer errorCode, String api) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("package_name", context.getApplicationContext().getPackageName());
        info.put("error_code", errorCode);
        info.put("api_call", api);
        info.put("username", preferences.getUsername());
        LogglyProvider.logException(e, info);
    }
}
