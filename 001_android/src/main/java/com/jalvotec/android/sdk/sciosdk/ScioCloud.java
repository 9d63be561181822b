package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalvotec.android.AppConstants;
import com.jalvotec.android.AppInfo;
import com.jalvotec.android.CloudTokenStore;
import com.jalvotec.android.DevicePreferences;
import com.jalvotec.android.HttpRequest;
import com.jalvotec.android.Logger;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.Calibration;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioDatetimeAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioNumericAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioStringAttribute;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the cloud API: reads the current user, lists the available models and
 * analyzes scan readings with them.
 *
 * @see ScioModel
 */
@ScioApi
public class ScioCloud {
    private static final Logger logger = Logger.forClass(ScioCloud.class);

    /**
     * Filled only by hasAccessToken from the token store. addCommonHeaders reads only this field,
     * so requests carry no Authorization header until hasAccessToken has run.
     */
    private String accessToken;

    private Context context;
    private CloudTokenStore tokenStore;


    /**
     * Creates an instance of this class that can be used to communicate with the cloud.
     *
     * @param context The context for this activity
     */
    @ScioApi
    public ScioCloud(Context context) {
        this.context = context;
        this.accessToken = null;
        this.tokenStore = new CloudTokenStore(context);
        // This is also where the stored token is first loaded, but only when
        // AppConstants.defaultEnabled is true, because the && skips hasAccessToken otherwise.
        refreshCalibrationIfNeeded();
    }

    /**
     * Determines whether an access token exists, loading it from the local store if needed.
     * @return <code>true</code> if an access token exists; <code>false</code> otherwise.
     */
    @ScioApi
    public boolean hasAccessToken() {
        if (accessToken != null) {
            return true;
        }

        // A null from the store keeps the field null, so the store is asked again on the next
        // call.
        this.accessToken = tokenStore.getAccessToken();

        return accessToken != null;
    }

    /**
     * Removes the current access token from memory and from the local store.
     */
    @ScioApi
    public void deleteAccessToken() {
        // Clears both copies. Clearing only the field would let the next hasAccessToken reload the
        // stored token.
        accessToken = null;
        tokenStore.saveAccessToken(null);
    }

    /**
     * Retrieves information about the user.
     * @param scioCloudUserCallback Callback that will be invoked with the user's information
     */
    @ScioApi
    public void getScioUser(final ScioCloudUserCallback scioCloudUserCallback) {
        final String url = "https://api.spectral-cloud.example/v1/user/me";
        HttpGet httpGet = new HttpGet(url);
        addCommonHeaders(httpGet, false);

        HttpRequest httpRequest = new HttpRequest(httpGet) {
            @Override
            public void onSuccess(String response) {
                try {
                    ScioUser scioUser = parseUser(response);
                    scioCloudUserCallback.onSuccess(scioUser);
                } catch (JSONException e) {
                    // 999 marks a local parse failure rather than an HTTP status.
                    scioCloudUserCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onFailure(Integer statusCode, String reason, String message) {
                logger.error("Error reading current user. msg=" + message);

                scioCloudUserCallback.onError(statusCode, message);
            }
        };

        httpRequest.execute2();
    }

    /***
     * Retrieves the list of models available to this client.
     * @param scioCloudModelsCallback Callback that will be invoked with the models.
     */
    @ScioApi
    public void getModels(final ScioCloudModelsCallback scioCloudModelsCallback) {
        final String url = "https://api.spectral-cloud.example/v1/sdk/models/by-client";
        HttpGet httpGet = new HttpGet(url);
        addCommonHeaders(httpGet, false);

        HttpRequest httpRequest = new HttpRequest(httpGet) {
            @Override
            public void onSuccess(String response) {
                try {
                    List<ScioModel> models = parseModelList(response);
                    scioCloudModelsCallback.onSuccess(models);
                } catch (JSONException e) {
                    scioCloudModelsCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onFailure(Integer statusCode, String reason, String message) {
                scioCloudModelsCallback.onError(statusCode, message);
            }
        };

        httpRequest.execute2();
    }

    /**
     * Analyzes a scan and retrieves the model's attributes.
     * @param scioReading The results of the scan.
     * @param modelId The model to use for analysis.
     * @param scioCloudAnalyzeCallback the callback that will be invoked with the model.
     */
    @ScioApi
    public void analyze(ScioReading scioReading, String modelId,
                        final ScioCloudAnalyzeCallback scioCloudAnalyzeCallback) {
        // A null collection name leaves collection_id out of the request.
        sendAnalyzeRequest(scioReading, null, modelId, scioCloudAnalyzeCallback);
    }

    /**
     * Analyzes a scan and retrieves the model(s) attributes.
     * @param scioReading The results of the scan.
     * @param modelIds The models to use for analysis.
     * @param scioCloudAnalyzeCallback the callback that will be invoked with the model(s).
     */
    @ScioApi
    public void analyze(ScioReading scioReading, List<String> modelIds,
                        final ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        sendAnalyzeManyRequest(scioReading, null, modelIds, scioCloudAnalyzeCallback);
   }


    /**
     * Fetches fresh calibration thresholds in the background when the stored ones are
     * more than a day old.
     */
    public void refreshCalibrationIfNeeded() {
        // The token is read on the calling thread. Only the age check and the fetch run on the new
        // thread.
        if (AppConstants.defaultEnabled && hasAccessToken()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DevicePreferences devicePreferences = new DevicePreferences(context);
                    Calibration calibration = devicePreferences.getCalibration();
                    // One day in milliseconds
                    if (Math.abs(System.currentTimeMillis() - calibration.getUpdateTime()) > 86400000L) {
                        fetchCalibrationThresholds(devicePreferences.getAptinaId());
                    }
                }
            }).start();
        }
    }

    /**
     * Always returns false, so callers never add the gzip Content-Encoding header and the body
     * goes out as plain UTF-8 JSON.
     */
    private boolean setRequestBody(HttpEntityEnclosingRequestBase requestBase, String body) throws
            IOException {
        byte[] bytesToSend = body.getBytes("UTF-8");

        StringEntity stringEntity = new StringEntity(body, "UTF-8");
        requestBase.setEntity(stringEntity);

        return false;
    }

    private void sendAnalyzeRequest(final ScioReading scioReading, String collectionName, String modelId,
                                    final ScioCloudAnalyzeCallback scioCloudAnalyzeCallback) {
        String json;
        try {
            json = buildAnalyzeJson(scioReading, collectionName, modelId);
        } catch (JSONException e) {
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        final String url = "https://api.spectral-cloud.example/v1/sdk/models/apply";
        HttpPost httpPost = new HttpPost(url);
        boolean compressed;
        try {
            compressed = setRequestBody(httpPost, json);
        } catch (IOException e) {
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        addCommonHeaders(httpPost, compressed);

        HttpRequest httpRequest = new HttpRequest(httpPost) {
            @Override
            public void onSuccess(String response) {
                logger.debug("analyze::onResponse: "+response);
                // Stays null when no result could be parsed, and onSuccess then receives null.
                ScioModel scioModel = null;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // optJSONArray gives null when model_results is absent. parseModels then
                    // throws, and the catch reports 999.
                    JSONArray jsonResponseArray = jsonResponse.optJSONArray("model_results");
                    List<ScioModel> models = parseModels(jsonResponseArray);
                    if (models != null) {
                        // Only the first model is kept when the server returns several.
                        scioModel = models.get(0);
                    }
                    scioCloudAnalyzeCallback.onSuccess(scioModel);
                } catch (Exception e) {
                    logger.error("analyze::Exception:"+e.getMessage());
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                    return;
                }
            }

            @Override
            public void onFailure(Integer statusCode, String reason, String message) {
                logger.debug("analyze::onError:"+statusCode+" Reason="+reason+" msg="+message);
                scioCloudAnalyzeCallback.onError(statusCode, message);
            }
        };

        httpRequest.execute2();

    }

    private void sendAnalyzeManyRequest(final ScioReading scioReading, String collectionName,
                                        List<String> modelIds, final ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        String json;
        try {
            json = buildAnalyzeManyJson(scioReading, collectionName, modelIds);
        } catch (JSONException e) {
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        final String url = "https://api.spectral-cloud.example/v1/sdk/models/apply-many";
        HttpPost httpPost = new HttpPost(url);
        boolean compressed;
        try {
            compressed = setRequestBody(httpPost, json);
        } catch (IOException e) {
            scioCloudAnalyzeCallback.onError(999, e.getMessage());
            return;
        }

        addCommonHeaders(httpPost, compressed);

        HttpRequest httpRequest = new HttpRequest(httpPost) {
            @Override
            public void onSuccess(String response) {
                logger.debug("analyze::onResponse: "+response);
                List<ScioModel> scioModels = null;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonResponseArray = jsonResponse.optJSONArray("model_results");
                    // May be null when no result could be parsed. It is passed to onSuccess as is.
                    scioModels = parseModels(jsonResponseArray);
                    scioCloudAnalyzeCallback.onSuccess(scioModels);
                } catch (Exception e) {
                    logger.error("analyze::Exception:"+e.getMessage());
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                    return;
                }
            }

            @Override
            public void onFailure(Integer statusCode, String reason, String message) {
                logger.debug("analyze::onError:"+statusCode+" Reason="+reason+" msg="+message);
                scioCloudAnalyzeCallback.onError(statusCode, message);
            }
        };

        httpRequest.execute2();
    }

    private void fetchCalibrationThresholds(String deviceId) {
        String url = "https://api.spectral-cloud.example/v1/device/calibration_thresholds?device_id=" + deviceId;

        HttpGet httpGet = new HttpGet(url);
        addCommonHeaders(httpGet, false);

        HttpRequest httpRequest = new HttpRequest(httpGet) {
            @Override
            public void onSuccess(String response) {
                try {
                    Calibration calibration = parseCalibrationThresholds(response);
                    new DevicePreferences(context).saveCalibration(calibration);
                } catch (JSONException e) {
                    // The stored thresholds stay as they are
                }
            }

            @Override
            public void onFailure(Integer statusCode, String reason, String message) {
                // A failed fetch leaves the stored thresholds unchanged. The next ScioCloud
                // construction retries if they are still more than a day old.
                logger.debug("getCalibrationThresholds::onError:"+statusCode+" reason="+reason+" message="+message);
            }
        };

        httpRequest.execute2();
    }

    /**
     * Minute precision in UTC with seconds dropped: 12:34:56 UTC on 1 Jan 1970 becomes
     * "1970-01-01T12:34Z".
     */
    private static String formatUtcDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", AppConstants.usLocale); // Quoted "Z" to indicate UTC, no timezone offset
        // Without this, local time would be printed next to the literal Z.
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Prefers wlan0, then eth0. Falls back to the zero address when neither interface exists, it
     * has no hardware address, or the lookup fails.
     */
    private String getMacAddress() {
        try {
            NetworkInterface iface = NetworkInterface.getByName("wlan0");
            if (iface == null) {
                iface = NetworkInterface.getByName("eth0");
            }
            if (iface == null) {
                return "00:00:00:00:00:00";
            }

            byte[] addr = iface.getHardwareAddress();
            if (addr == null) {
                return "00:00:00:00:00:00";
            }

            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < addr.length; i++) {
                // Each byte becomes two uppercase hex digits and a colon. Bytes 0x0a and 0xff give
                // "0A:FF:" before the trailing colon is trimmed.
                buf.append(String.format("%02X:", addr[i]));
            }

            // Guards an empty address array, which has no trailing colon to remove.
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }

            return buf.toString();
        } catch (SocketException e) {
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Callers pass the result of setRequestBody as isEncodedGzip, so Content-Encoding appears only
     * if the body was compressed there.
     */
    private void addCommonHeaders(HttpRequestBase requestBase, boolean isEncodedGzip) {
        logger.debug("Adding common headers");

        if (isEncodedGzip) {
            requestBase.addHeader("Content-Encoding", "gzip");
        }
        requestBase.addHeader("Content-Type", "application/json");
        requestBase.addHeader("Accept", "application/json");
        requestBase.addHeader("Accept-Encoding", "gzip");

        if (accessToken != null) {
            logger.debug("Adding access token header");
            requestBase.addHeader("Authorization", "Bearer " + accessToken);
        } else {
            logger.debug("No access token");
        }

        // Sent as "Android " followed by the versionName, e.g. "Android 1.2".
        String version = AppInfo.get(context).versionName;
        requestBase.addHeader("X-SCiO-Client-Version", "Android " + version);
    }

    private Date parseDate(String dateStr) {
        // Uses the device's default locale and time zone. Text that does not match the pattern
        // yields null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * getWhiteReading() must be non-null, which rules out readings built with isWhite. Otherwise a
     * NullPointerException, not a JSONException, reaches the caller.
     */
    private String buildAnalyzeJson(ScioReading scioReading, String collectionName, String modelId) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // org.json removes a key whose value is null, so absent fields are omitted rather than
        // sent as null.
        jsonObject.put("device_id", scioReading.getDeviceId());
        jsonObject.put("i2s_tag_config", scioReading.getI2sTagConfig());
        if (collectionName != null) {
            jsonObject.put("collection_id", collectionName);
        }
        if (modelId != null) {
            jsonObject.put("model_id", modelId);
        }
        jsonObject.put("mobile_mac_address", getMacAddress());
        jsonObject.put("sample", scioReading.getSample());
        jsonObject.put("sample_gradient", scioReading.getSampleGradient());
        jsonObject.put("sample_dark", scioReading.getDarkSample());
        jsonObject.put("sampled_at", formatUtcDate(new Date(scioReading.getTimestamp())));
        jsonObject.put("sample_white", scioReading.getWhiteReading().getSample());
        jsonObject.put("sample_white_gradient", scioReading.getWhiteReading().getSampleGradient());
        jsonObject.put("sample_white_dark", scioReading.getWhiteReading().getDarkSample());
        jsonObject.put("sampled_white_at", formatUtcDate(new Date(scioReading.getWhiteReading().getTimestamp())));

        String json = jsonObject.toString();

        logger.debug("json="+json);

        return json;
    }

    /**
     * Same body as buildAnalyzeJson except that model_ids replaces model_id. List order is kept,
     * null leaves the key out, and an empty list sends an empty array.
     */
    private String buildAnalyzeManyJson(ScioReading scioReading, String collectionName, List<String> modelIds) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("device_id", scioReading.getDeviceId());
        jsonObject.put("i2s_tag_config", scioReading.getI2sTagConfig());
        if (collectionName != null) {
            jsonObject.put("collection_id", collectionName);
        }
        if (modelIds != null) {
            JSONArray jsonArray = new JSONArray();
            for (String modelId : modelIds) {
                jsonArray.put(modelId);
            }
            jsonObject.put("model_ids", jsonArray);
        }
        jsonObject.put("mobile_mac_address", getMacAddress());
        jsonObject.put("sample", scioReading.getSample());
        jsonObject.put("sample_gradient", scioReading.getSampleGradient());
        jsonObject.put("sample_dark", scioReading.getDarkSample());
        jsonObject.put("sampled_at", formatUtcDate(new Date(scioReading.getTimestamp())));
        jsonObject.put("sample_white", scioReading.getWhiteReading().getSample());
        jsonObject.put("sample_white_gradient", scioReading.getWhiteReading().getSampleGradient());
        jsonObject.put("sample_white_dark", scioReading.getWhiteReading().getDarkSample());
        jsonObject.put("sampled_white_at", formatUtcDate(new Date(scioReading.getWhiteReading().getTimestamp())));

        String json = jsonObject.toString();

        logger.debug("json="+json);

        return json;
    }

    /**
     * Returns null rather than an empty list when no entry yields a model. A null array throws.
     */
    private List<ScioModel> parseModels(JSONArray modelsResponse) throws JSONException, ParseException {
        List<ScioModel> models = new ArrayList<>();
        for (int i = 0; i < modelsResponse.length(); i++) {
            JSONObject model = modelsResponse.getJSONObject(i);
            String modelId = model.getString("model_id");
            String modelName = model.getString("model_name");
            // -1 marks a result without a confidence.
            double confidence = model.optDouble("confidence", -1);

            JSONObject targetAttributeJson = model.getJSONObject("target_attribute");
            String type = targetAttributeJson.getString("type");

            // Translate the target attribute to our model attribute
            ScioAttribute scioAttribute = null;
            // Enumerations are treated as plain strings.
            if (type.equalsIgnoreCase("string") || type.equalsIgnoreCase("enumeration")) {
                String attributeId = targetAttributeJson.getString("id");
                scioAttribute = new ScioStringAttribute(attributeId, model.getString("value"));
            } else if (type.equalsIgnoreCase("numeric")) {
                String attributeId = targetAttributeJson.getString("id");
                scioAttribute = new ScioNumericAttribute(attributeId, model.getDouble("value"));
            } else if (type.equalsIgnoreCase("datetime")) {
                String attributeId = targetAttributeJson.getString("id");
                // parseDate returns null on bad input, so this attribute's value may be null.
                scioAttribute = new ScioDatetimeAttribute(attributeId, parseDate(model.getString("value")));
            } else if (type.equalsIgnoreCase("date")) {
                String attributeId = targetAttributeJson.getString("id");
                // Unlike datetime, a malformed date throws ParseException and fails the whole
                // response.
                Date parsedDate = new SimpleDateFormat("yyyy-MM-dd", AppConstants.usLocale).parse(model.getString("value"));
                scioAttribute = new ScioDatetimeAttribute(attributeId, parsedDate);
            }

            // An unknown type drops only this entry.
            if (scioAttribute == null) {
                logger.debug("Failed to parse model attribute type=" + type);
                continue;
            }

            // Required for every type, not just numeric. A missing key throws and fails the whole
            // response.
            String numericUnit = targetAttributeJson.getString("numeric_unit");
            scioAttribute.setUnits(numericUnit);

            boolean isClassifier;
            try {
                isClassifier = model.getBoolean("is_classifier");
            } catch (Exception e) {
                // Without the flag, any non-numeric attribute counts as a classification
                isClassifier = isNonNumericType(type);
            }
            ScioModel scioModel = new ScioModel(modelId, modelName, toModelType(isClassifier), confidence);

            // Each model carries exactly one attribute, the target attribute.
            scioModel.getAttributes().add(scioAttribute);

            models.add(scioModel);
        }

        // Callers test for null, not for an empty list.
        if (models.size() == 0) {
            return null;
        } else {
            return models;
        }
    }

    @NonNull
    private ScioUser parseUser(String jsonResponse) throws JSONException {
        // A missing "user" object or any of the three name fields throws JSONException.
        JSONObject user = new JSONObject(jsonResponse).getJSONObject("user");
        ScioUser scioUser = new ScioUser();
        scioUser.setFirstName(user.getString("first_name"));
        scioUser.setLastName(user.getString("last_name"));
        scioUser.setUsername(user.getString("username"));

        return scioUser;
    }

    @NonNull
     private Calibration parseCalibrationThresholds(String response) throws JSONException {
        JSONObject thresholds = new JSONObject(response).getJSONObject("thresholds");
        Calibration calibration = new Calibration();
        // Missing fields default to 0. optInt truncates, so a temp_diff of 2.7 is stored as 2.0.
        calibration.setScans(thresholds.optInt("scan_diff", 0));
        calibration.setBatchScans(thresholds.optInt("min_scans_for_new_batch", 0));
        calibration.setTemperature((float) thresholds.optInt("temp_diff", 0));
        calibration.setTime(thresholds.optInt("time_diff", 0));

        return calibration;
    }

    @NonNull
    private List<ScioModel> parseModelList(String jsonResponse) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonResponse);
        // Throws JSONException when the "models" key is absent.
        JSONArray modelsJson = jsonObject.getJSONArray("models");

        List<ScioModel> scioModels = new ArrayList<>();

        if (modelsJson != null && modelsJson.length() > 0) {
            for (int i = 0; i < modelsJson.length(); i++) {
                JSONObject modelJson = modelsJson.getJSONObject(i);

                boolean isClassifier;
                ScioModel.Type modelType;
                try {
                    isClassifier = modelJson.getBoolean("is_classifier");
                    modelType = toModelType(isClassifier);
                } catch (Exception e) {
                    // Unlike parseModels, a missing flag gives UNKNOWN instead of a guess from the
                    // attribute type.
                    modelType = ScioModel.Type.UNKNOWN;
                }

                // id, name and collection_name are required. One entry missing any of them fails
                // the whole list.
                ScioModel model = new ScioModel(modelJson.getString("id"), modelJson.getString("name"),
                        modelType, modelJson.getString("collection_name"));
                scioModels.add(model);
            }
        }

        return scioModels;
    }

    @NonNull
    private ScioModel.Type toModelType(boolean isClassifier) {
        return isClassifier ? ScioModel.Type.CLASSIFICATION : ScioModel.Type.ESTIMATION;
    }

    /**
     * Every type other than numeric, compared case-insensitively, counts here, including unknown
     * ones.
     */
    private boolean isNonNumericType(String attributeType) {
        return !attributeType.equalsIgnoreCase("numeric");
    }
}
