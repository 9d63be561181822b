/*
 * End-to-end tests of the cloud client against a local CloudServer: sign-in through the login
 * activity's web view, token-gated calls for the user, models, SCiO versions and analysis, scan
 * state kept across multi-model analysis, logout and the refresh of calibration thresholds. setUp
 * registers client app-1 with its redirect and three models. Answers come back through callbacks
 * run on the main looper, so tests poll with await, which idles that looper between sleeps. Before
 * each new request the tests set the shared result field back to null.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.jalvotec.android.R;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioStringAttribute;
import com.jalvotec.android.sdk.sciosdk.mock.ScioMockDevice;
import com.jalvotec.android.stubs.CloudServer;
import com.jalvotec.android.stubs.ScioPeripheral;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private Application app;
    private CloudServer server;
    private String redirect;
    /**
     * Last value any callback delivered; null means nothing yet. volatile so the polling loop sees
     * a write made on another thread.
     */
    private volatile Object result;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starts the server; its base() URL prefixes every address used below, and tearDown stops
        // it.
        server = new CloudServer().install();
        redirect = server.base() + "/oauth/done";
        // Only this redirect is registered for app-1; logging in with any other is refused with
        // 400 in the test below.
        server.clients.put("app-1", redirect);
        // Arguments read as id, name, collection, classification flag, required scans and SCiO
        // versions, as the assertions bear out; only models with a version list come back from
        // getCPModels.
        server.models.put("m-sugar", new CloudServer.Model("m-sugar", "Sugar", "Fruit", false, 1, null));
        server.models.put("m-ripe", new CloudServer.Model("m-ripe", "Ripeness", "Avocado", true, 1, Arrays.asList("1.2", "2.0")));
        server.models.put("m-fat", new CloudServer.Model("m-fat", "Fat", "Dairy", false, 2, Collections.singletonList("2.0")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s), idling the main looper each round so posted
     * callbacks run; then fails if the condition still does not hold.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Object awaitResult() throws InterruptedException {
        await(() -> result != null);
        return result;
    }

    /**
     * Stores a token the server issued for app-1 before building the client, so the client has a
     * token when its first request is made.
     */
    private ScioCloud signedInCloud() {
        new ScioCloudPreferences(app).storeAccessToken(server.signIn("app-1"));
        return new ScioCloud(app);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /** A reading of the stand-in spectrometer's spectra, against its white reference of scan 0. */
    private ScioReading reading(int scan) {
        // Overrides the device's white reference with the spectra of scan 0, flagged as a white
        // reference.
        ScioMockDevice device = new ScioMockDevice(app, ScioPeripheral.ADDRESS) {
            @Override
            public ScioInternalReading getLastWhiteReference() {
                return new ScioInternalReading(null, base64(ScioPeripheral.spectrumBytes(1, 0)),
                        base64(ScioPeripheral.spectrumBytes(0, 0)), null, true);
            }
        };
        // Spectra 1 and 0 of the given scan are the sample and dark sample; the device supplies
        // the white reference the reading reports.
        return new ScioReading(new ScioInternalReading(device, base64(ScioPeripheral.spectrumBytes(1, scan)),
                base64(ScioPeripheral.spectrumBytes(0, scan)), null, false));
    }

    /**
     * Uses the server's own reflectance formula, times 100, so expected values match what the
     * server returns for the same bytes.
     */
    private static double percent(ScioReading reading) {
        return 100 * CloudServer.reflectance(reading.getSample(), reading.getDarkSample(),
                reading.getWhiteReference().getSample(), reading.getWhiteReference().getDarkSample());
    }

    private ScioCloudAnalyzeCallback analyzeCallback() {
        return new ScioCloudAnalyzeCallback() {
            public void onSuccess(ScioModel model) { result = model; }
            public void onError(int code, String message) { result = code + " " + message; }
        };
    }

    private ScioCloudAnalyzeManyCallback analyzeManyCallback() {
        return new ScioCloudAnalyzeManyCallback() {
            public void onSuccess(List<ScioModel> models) { result = models; }
            public void onError(int code, String message) { result = code + " " + message; }
        };
    }

    private ScioCloudUserCallback userCallback() {
        return new ScioCloudUserCallback() {
            public void onSuccess(ScioUser user) { result = user; }
            public void onError(int code, String message) { result = code + " " + message; }
        };
    }

    /**
     * create() runs onCreate, which loads the login page; callers take the activity with get().
     */
    private ActivityController<ScioLoginActivity> login(String redirectUri) {
        Intent intent = new Intent(app, ScioLoginActivity.class)
                .putExtra(ScioLoginActivity.INTENT_APPLICATION_ID, "app-1")
                .putExtra(ScioLoginActivity.INTENT_REDIRECT_URI, redirectUri)
                .putExtra(ScioLoginActivity.INTENT_APPLICATION_SCOPE, "sdk");
        return Robolectric.buildActivity(ScioLoginActivity.class, intent).create();
    }

    /** What the web view does with a link: the activity decides whether it loads. */
    private static boolean follow(Activity activity, String url) {
        // Returns what the activity's WebViewClient answers; true means the activity handled the
        // link itself.
        WebView web = activity.findViewById(R.id.scio_sdk_web);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void signingInStoresTheTokenFromTheRedirect() throws Exception {
        ScioLoginActivity activity = login(redirect).get();
        WebView web = activity.findViewById(R.id.scio_sdk_web);
        // The page must ask for an implicit-flow token for app-1.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith(server.base() + "/oauth/login?response_type=token&client_id=app-1"));

        // The page is fetched without following redirects to obtain the 302 Location, which is
        // then handed to the web view as the browser would.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertTrue(follow(activity, connection.getHeaderField("Location")));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(new ScioCloud(app).hasAccessToken());
        // The stored token must be one the server actually issued.
        assertTrue(server.tokens.containsKey(new ScioCloudPreferences(app).getAccessToken()));
    }

    @Test
    public void whatIsNotASignInEndsTheActivityCanceled() throws Exception {
        ScioLoginActivity stolen = login(redirect).get();
        // A token in a link away from the registered redirect is not taken: nothing is stored and
        // the result carries 401 once the activity finishes.
        follow(stolen, server.base() + "/elsewhere#access_token=stolen");
        await(stolen::isFinishing);
        assertFalse(new ScioCloud(app).hasAccessToken());
        assertEquals(401, shadowOf(stolen).getResultIntent().getIntExtra(ScioLoginActivity.ERROR_CODE, 0));

        ScioLoginActivity denied = login(redirect).get();
        // An error on the redirect ends the activity at once, canceled with code -1 and the error
        // text as description.
        follow(denied, redirect + "#error=access_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        assertEquals(-1, shadowOf(denied).getResultIntent().getIntExtra(ScioLoginActivity.ERROR_CODE, 0));
        assertEquals("access_denied", shadowOf(denied).getResultIntent().getStringExtra(ScioLoginActivity.ERROR_DESCRIPTION));

        ScioLoginActivity unregistered = login("https://app.example/other").get();
        // Loading the login page with an unregistered redirect yields the server's 400 message in
        // the result.
        follow(unregistered, shadowOf((WebView) unregistered.findViewById(R.id.scio_sdk_web)).getLastLoadedUrl());
        await(unregistered::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unregistered).getResultCode());
        Intent error = shadowOf(unregistered).getResultIntent();
        assertEquals(400, error.getIntExtra(ScioLoginActivity.ERROR_CODE, 0));
        assertEquals("The redirect URI is not registered for this client.", error.getStringExtra(ScioLoginActivity.ERROR_DESCRIPTION));

        ScioLoginActivity back = login(redirect).get();
        // Backing out leaves RESULT_OK as the result code.
        back.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());

        try {
            // Missing extras make onCreate throw, with this message.
            Robolectric.buildActivity(ScioLoginActivity.class, new Intent(app, ScioLoginActivity.class)).create();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Required intent parameters are missing.", expected.getMessage());
        }
    }

    @Test
    public void withoutATokenEveryCallIsRefused() {
        // No token is stored, so every call fails before any request.
        ScioCloud cloud = new ScioCloud(app);
        final StringBuilder errors = new StringBuilder();
        ScioReading reading = reading(1);
        cloud.getScioUser(new ScioCloudUserCallback() {
            public void onSuccess(ScioUser user) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        });
        cloud.getModels(new ScioCloudModelsCallback() {
            public void onSuccess(List<ScioModel> models) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        });
        cloud.getCPModels(new ScioCloudCPModelsCallback() {
            public void onSuccess(List<ScioCPModel> models) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        });
        cloud.getScioVersion("id", new ScioCloudSCiOVersionCallback() {
            public void onSuccess(String version) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        });
        ScioCloudAnalyzeCallback one = new ScioCloudAnalyzeCallback() {
            public void onSuccess(ScioModel model) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        };
        cloud.analyze(reading, "m-sugar", one);
        cloud.analyze(reading, "m-sugar", new LinkedHashMap<>(), one);
        cloud.analyze(reading, Collections.singletonList("m-sugar"), new ScioCloudAnalyzeManyCallback() {
            public void onSuccess(List<ScioModel> models) { }
            public void onError(int code, String message) { errors.append(code).append(message); }
        });

        // Seven calls each append 1001 and "Not logged in." before this line with no waiting, so
        // the refusal is delivered on the calling thread.
        assertEquals(String.join("", Collections.nCopies(7, "1001Not logged in.")), errors.toString());
    }

    @Test
    public void getScioUserGivesTheSignedInUser() throws Exception {
        signedInCloud().getScioUser(userCallback());
        ScioUser user = (ScioUser) awaitResult();

        // The server fills the last name with the client id and the username with the client id at
        // example.org.
        assertEquals("app-1", user.getLastName());
        assertEquals("app-1@example.org", user.getUsername());
    }

    @Test
    public void aTokenTheCloudDidNotIssueIsRefused() throws Exception {
        // Well-formed for the client, but unknown to the server, which answers 401.
        new ScioCloudPreferences(app).storeAccessToken("forged");
        new ScioCloud(app).getScioUser(userCallback());

        assertTrue(((String) awaitResult()).startsWith("401 "));
    }

    @Test
    public void getModelsSortsThemByCollection() throws Exception {
        signedInCloud().getModels(new ScioCloudModelsCallback() {
            public void onSuccess(List<ScioModel> models) { result = models; }
            public void onError(int code, String message) { result = code; }
        });
        List<?> models = (List<?>) awaitResult();

        // Sorted by collection name: Avocado, Dairy, then Fruit, so Sugar comes last.
        assertEquals("Avocado", ((ScioModel) models.get(0)).getCollectionName());
        assertEquals("Dairy", ((ScioModel) models.get(1)).getCollectionName());
        assertEquals("Sugar", ((ScioModel) models.get(2)).getName());
        assertEquals(ScioModel.Type.CLASSIFICATION, ((ScioModel) models.get(0)).getType());
        assertEquals(2, ((ScioModel) models.get(1)).getRequiredScans());
    }

    @Test
    public void getCPModelsCarriesTheScioVersions() throws Exception {
        signedInCloud().getCPModels(new ScioCloudCPModelsCallback() {
            public void onSuccess(List<ScioCPModel> models) { result = models; }
            public void onError(int code, String message) { result = code; }
        });
        List<?> models = (List<?>) awaitResult();

        // Only m-ripe and m-fat carry version lists, with m-ripe first.
        assertEquals(2, models.size());
        assertEquals(Arrays.asList("1.2", "2.0"), ((ScioCPModel) models.get(0)).getScioVersions());
    }

    @Test
    public void getScioVersionAsksForTheDevice() throws Exception {
        // The id is the form the device id handler prints, keyed to version 2.0.
        server.devices.put("34127856BC9AF0DE", "2.0");
        ScioCloudSCiOVersionCallback callback = new ScioCloudSCiOVersionCallback() {
            public void onSuccess(String version) { result = version; }
            public void onError(int code, String message) { result = code; }
        };
        ScioCloud cloud = signedInCloud();
        cloud.getScioVersion("34127856BC9AF0DE", callback);
        assertEquals("2.0", awaitResult());

        result = null;
        cloud.getScioVersion("unknown", callback);
        // An id the server does not know comes back as code 404.
        assertEquals(404, awaitResult());
    }

    @Test
    public void analyzeAppliesOneModelWithAndWithoutParameters() throws Exception {
        ScioCloud cloud = signedInCloud();
        ScioReading reading = reading(40);
        cloud.analyze(reading, "m-sugar", analyzeCallback());
        ScioModel model = (ScioModel) awaitResult();

        ScioAttribute<?> attribute = model.getAttributes().get(0);
        assertEquals("Sugar", model.getName());
        assertEquals(percent(reading), (Double) attribute.getValue(), 1e-9);
        assertEquals("%", attribute.getUnits());
        // The request body carries the white reference sample unchanged as sample_white.
        assertEquals(reading.getWhiteReference().getSample(), server.lastBody.getString("sample_white"));

        result = null;
        Map<String, Float> parameters = new LinkedHashMap<>();
        // The server scales the value by this parameter, so 0.5 halves the reflectance.
        parameters.put("dilution", 0.5f);
        cloud.analyze(reading, "m-sugar", parameters, analyzeCallback());
        assertEquals(percent(reading) * 0.5, (Double) ((ScioModel) awaitResult()).getAttributes().get(0).getValue(), 1e-9);

        result = null;
        cloud.analyze(reading, "m-ripe", analyzeCallback());
        // The classification model answers with a class name instead of a number.
        assertEquals("ripe", ((ScioModel) awaitResult()).getAttributes().get(0).getValue());
        // a class that the cloud writes as the text "null" is no class, as with units and labels
        assertNull(new ScioStringAttribute("m-ripe-class", new JSONObject("{\"value\":\"null\"}").getString("value")).getValue());
    }

    @Test
    public void analyzeManyCarriesTheStateBetweenScans() throws Exception {
        // A classification model needing two scans, so getModels below now lists four models.
        server.models.put("m-variety", new CloudServer.Model("m-variety", "Variety", "Avocado", true, 2, null));
        ScioCloud cloud = signedInCloud();
        cloud.analyze(reading(20), "m-sugar", analyzeCallback());
        assertEquals(percent(reading(20)), (Double) ((ScioModel) awaitResult()).getAttributes().get(0).getValue(), 1e-9);
        // the list of models carries no state_info
        result = null;
        cloud.getModels(new ScioCloudModelsCallback() {
            public void onSuccess(List<ScioModel> models) { result = models; }
            public void onError(int code, String message) { result = code; }
        });
        assertEquals(4, ((List<?>) awaitResult()).size());

        result = null;
        List<String> ids = Arrays.asList("m-fat", "m-sugar", "m-variety");
        // m-fat and m-variety need two scans, so after one scan each reports one stored scan and
        // no attributes yet.
        cloud.analyze(reading(10), ids, analyzeManyCallback());
        List<?> models = (List<?>) awaitResult();
        ScioModel fat = (ScioModel) models.get(0);
        assertEquals(1, fat.getStoredScans());
        assertTrue(fat.getAttributes().isEmpty());
        assertTrue(((ScioModel) models.get(2)).getAttributes().isEmpty());

        result = null;
        cloud.analyze(reading(30), ids, analyzeManyCallback());
        models = (List<?>) awaitResult();
        fat = (ScioModel) models.get(0);
        assertEquals(2, fat.getStoredScans());
        // The second scan completes m-fat: its value is the mean of the two scans' percents, (p10
        // + p30) / 2, while m-sugar reflects only the latest scan.
        assertEquals((percent(reading(10)) + percent(reading(30))) / 2, (Double) fat.getAttributes().get(0).getValue(), 1e-9);
        assertEquals(percent(reading(30)), (Double) ((ScioModel) models.get(1)).getAttributes().get(0).getValue(), 1e-9);
        ScioModel variety = (ScioModel) models.get(2);
        assertEquals(2, variety.getStoredScans());
        assertEquals("ripe", variety.getAttributes().get(0).getValue());

        // Clearing drops the stored scans, so the next multi-model call counts from one again.
        cloud.clearScans();
        result = null;
        cloud.analyze(reading(30), ids, analyzeManyCallback());
        assertEquals(1, ((ScioModel) ((List<?>) awaitResult()).get(0)).getStoredScans());

        result = null;
        // One unknown id in the list fails the whole call with 404.
        cloud.analyze(reading(30), Collections.singletonList("m-unknown"), analyzeManyCallback());
        assertTrue(((String) awaitResult()).startsWith("404 "));
    }

    @Test
    public void deleteAccessTokenLogsOut() throws Exception {
        ScioCloud cloud = signedInCloud();
        String token = new ScioCloudPreferences(app).getAccessToken();
        new ScioCloudPreferences(app).storeAppId("app-1");

        // The local token is gone at once, but the server drops it only after its own request
        // completes, hence the await.
        cloud.deleteAccessToken();

        assertFalse(cloud.hasAccessToken());
        await(() -> !server.tokens.containsKey(token));
    }

    @Test
    public void staleCalibrationThresholdsAreRefreshedFromTheCloud() throws Exception {
        // Values read as scans, batch, temperature and time; the time of 30 is stored as 30 × 60 ×
        // 1000 ms.
        server.thresholds.put("A1", new int[]{7, 3, 2, 30});
        final ScioDevicePreferences device = new ScioDevicePreferences(app);
        device.storeAptinaId("A1");
        new ScioCloudPreferences(app).storeAccessToken(server.signIn("app-1"));

        // the constructor runs handleUpdateCalibrationThresholds; a second call would race it
        new ScioInternalCloud(app);
        await(() -> device.getCalibrationThresholds().getScans() == 7);
        CalibrationThresholds stored = device.getCalibrationThresholds();
        assertEquals(3, stored.getBatch());
        assertEquals(2f, stored.getTemperature(), 0);
        assertEquals(30 * 60 * 1000, stored.getTime());

        server.thresholds.put("A1", new int[]{9, 3, 2, 30});
        // Thresholds refreshed moments ago are kept: after waiting and idling, scans is still 7
        // even though the server now offers 9.
        new ScioInternalDevice(app, ScioPeripheral.ADDRESS).updateCalibrationLimits(server.signIn("app-1"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, device.getCalibrationThresholds().getScans());

        // With nothing stored, the next update fetches the server's new values.
        device.storeCalibrationThresholds(null);
        new ScioInternalDevice(app, ScioPeripheral.ADDRESS).updateCalibrationLimits(server.signIn("app-1"));
        await(() -> device.getCalibrationThresholds().getScans() == 9);
    }

    @Test
    public void analyzeWithoutAWhiteReferenceIsRefusedBeforeAnyRequest() throws Exception {
        ScioCloud cloud = signedInCloud();
        // A reading flagged as a white reference with no device has no white reference to send.
        ScioReading white = new ScioReading(new ScioInternalReading(null, "s", "d", null, true));
        cloud.analyze(white, "m-sugar", analyzeCallback());
        // The refusal arrives synchronously with 405, and the server never received a body.
        assertEquals("405 Missing Scan reading or Calibration data", result);
        assertNull(server.lastBody);
    }
}
