/*
 * Runs a sign-in flow in a web view against one of the configured auth servers and hands the
 * outcome back as the activity result. onCreate reads the required extras, builds the login URL
 * and loads it. Every navigation the page starts is intercepted: a token on the redirect URI is
 * stored and ends the activity with RESULT_OK, an error parameter ends it with RESULT_CANCELED,
 * and any other URL is first fetched with OkHttp on a worker thread and loaded into the web view
 * only on HTTP 200. A 10 second timer armed on each page start reloads the login from the next
 * server in rotation, sharing serverIndex with getServerUrl.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.R;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity facilitates the procedure of signing in to the SCiO Cloud service. The procedure
 * is simply opening a web view, loading the login page and returning the result.
 *
 * When the user is successfully signed-in, the access token is stored
 * and the activity is then closed and returns its result.
 **/
@ScioApi
public class ScioLoginActivity extends Activity {

    private static final String TAG = ScioLoginActivity.class.getSimpleName();

    private static final Logger log = Logger.getLogger(ScioLoginActivity.class, "sdk");

    /** @ScioApi intent extra - ID of your application */
    @ScioApi
    public static final String INTENT_APPLICATION_ID = "Application ID";

    /** @ScioApi intent extra - redirect URI of your application */
    @ScioApi
    public static final String INTENT_REDIRECT_URI = "Redirect URI";

    /** @ScioApi intent extra - the scope of your application */
    @ScioApi
    public static final String INTENT_APPLICATION_SCOPE = "Application Scope";

    /** @ScioApi returned result bundle key - represents an error code when login has failed */
    @ScioApi
    public static final String ERROR_CODE = "errorCode";

    /** @ScioApi returned result bundle key - represents an error message when login has failed */
    @ScioApi
    public static final String ERROR_DESCRIPTION = "errorDescription";

    /**
     * Appended to the login URL unencoded, so the plus signs reach the server literally.
     */
    private static final String SCOPES = "user_profile+sdk+user_device";

    /**
     * Filled by handleIntentData; appId and redirectUrl are non-null once it returns.
     */
    private String appId;
    private String redirectUrl;
    private String scope;

    private WebView web;

    private View loading;

    /**
     * Holds the pending page timeout; onPageFinished and onDestroy clear everything posted to it.
     */
    private Handler timeoutHandler;

    /**
     * Index into Config.BASE_AUTH_URL for the next login attempt, advanced by getServerUrl on
     * every loadLogin.
     */
    private int serverIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "ScioLoginActivity::onCreate");

        setContentView(R.layout.activity_scio_login);

        // initUI must run before initWebView, which uses web, and handleIntentData before
        // loadLogin, whose URL needs appId and redirectUrl.
        initUI();
        handleIntentData();
        initWebView();
        loadLogin();
    }

    @Override
    protected void onDestroy() {
        // a page still loading leaves its reload timeout behind
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Backing out reports RESULT_OK with no extras and stores no token.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initUI(){
        // A Handler built without a looper binds to the calling thread's looper, here the main
        // thread, so timeouts run on the UI thread.
        timeoutHandler = new Handler();

        loading = viewById(R.id.lytLoading);

        web = viewById(R.id.scio_sdk_web);
    }


    private void handleIntentData(){
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (data != null){
            appId = data.getString(INTENT_APPLICATION_ID);
            redirectUrl = data.getString(INTENT_REDIRECT_URI);
            scope = data.getString(INTENT_APPLICATION_SCOPE);
        }

        // scope is not checked; a missing appId or redirectUrl throws and stops the activity
        // during onCreate.
        if (data == null || appId == null || redirectUrl == null) {     // fail if the data is not complete
            Log.e(TAG, "Required intent parameters are missing.");
            throw new RuntimeException("Required intent parameters are missing.");
        }
    }

    private void loadLogin(){
        try {
            String baseUrl = getServerUrl();
            String parameters = "?response_type=token&client_id=" +
                    appId + "&redirect_uri=" +
                    URLEncoder.encode(redirectUrl, "UTF-8") +
                    "&scope=" + SCOPES;

            // Each call picks a fresh server through getServerUrl, so a timeout-driven retry goes
            // to the next configured server.
            web.loadUrl(baseUrl + "/login" + parameters);
        } catch (UnsupportedEncodingException e) {

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){


        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // These literal keys equal ERROR_CODE and ERROR_DESCRIPTION, and errorCode is the
                // WebViewClient error constant.
                Intent data = new Intent();
                data.putExtra("errorCode", errorCode);
                data.putExtra("errorDescription", description);

                setResult(RESULT_CANCELED, data);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String redirectUrlFromClient) {



                String urlConnection = redirectUrlFromClient;


                Uri uri = Uri.parse(urlConnection.replace('#', '?'));
                final String token = uri.getQueryParameter("access_token");
                String error = uri.getQueryParameter("error");

                // A final copy is needed so the worker thread's Runnable can capture the URL.
                final String urlConnectionReal = urlConnection;

                // A token is accepted only on a URL whose scheme, authority and path match the
                // redirect URI from the intent. A token on any other URL is ignored here and falls
                // through to the fetch below.
                if (token != null && matchesRedirectUri(uri)){

                    // store and exit
                    ScioCloudPreferences preferences = new ScioCloudPreferences(ScioLoginActivity.this);
                    preferences.storeAccessToken(token);
                    preferences.storeAppId(appId);
                    setResult(RESULT_OK);
                    finish();

                    return true;
                }

                // The error parameter is honoured on any URL, not only the redirect URI, and
                // reported with code -1.
                if (error != null){
                    Intent data = new Intent();
                    data.putExtra(ERROR_CODE, -1);
                    data.putExtra(ERROR_DESCRIPTION, error);
                    setResult(RESULT_CANCELED, data);
                    finish();

                    return true;
                }

                // OkHttp's execute blocks, so the fetch runs off the UI thread; returning true
                // stops the web view loading the URL itself until the fetch returns 200.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(true);
                            }
                        });

                        OkHttpClient client = new OkHttpClient();

                        try {
                            Response response = client.newCall(new Request.Builder().url(urlConnectionReal).get().build()).execute();
                            int responseCode = response.code();
                            // The whole body is read into memory before the status is checked, so
                            // it can be scanned for an error object.
                            String responseText = response.body().string();

                            if (responseCode != HttpURLConnection.HTTP_OK) {

                                if (responseText.contains("error_type")){

                                    try {
                                        // The text from the first '{' to the first '}' inclusive
                                        // is parsed, so a body like
                                        // 'x{"error_type":"a","http_status":401,"message":"m"}'
                                        // yields code 401 and description "m"; a missing
                                        // http_status or message raises JSONException and takes
                                        // the 500 path.
                                        JSONObject json = new JSONObject(responseText.substring(responseText.indexOf("{"), responseText.indexOf("}")+1));
                                        if (json.has("error_type")){
                                            Intent data = new Intent();
                                            data.putExtra(ERROR_CODE, json.getInt("http_status"));
                                            data.putExtra(ERROR_DESCRIPTION, json.getString("message"));
                                            setResult(RESULT_CANCELED, data);
                                            // Called on the worker thread, so finish is posted to
                                            // the UI thread.
                                            finishActivity();
                                        }
                                    } catch (JSONException e1) {


                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent data = new Intent();
                                                data.putExtra(ERROR_CODE, 500);
                                                setResult(RESULT_CANCELED, data);
                                                finishActivity();
                                            }
                                        });
                                    }
                                } else {
                                    // A non-200 reply with no "error_type" text reports the raw
                                    // HTTP status and no description.
                                    Intent data = new Intent();
                                    data.putExtra(ERROR_CODE, responseCode);
                                    setResult(RESULT_CANCELED, data);
                                    finishActivity();
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoading(false);
                                        // The web view requests the URL again itself, so a 200
                                        // reply is fetched twice.
                                        web.loadUrl(urlConnectionReal);
                                    }
                                });
                            }

                        } catch (IOException e) {

                            // Any network failure is reported as code 500 with no description.
                            Intent data = new Intent();
                            data.putExtra(ERROR_CODE, 500);
                            setResult(RESULT_CANCELED, data);
                            finishActivity();
                        }
                    }
                }).start();

                return true;
            }



            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading(true);
                super.onPageStarted(view, url, favicon);
                // Every page start posts another timer, and onPageFinished removes all of them at
                // once.
                timeoutHandler.postDelayed(new Runnable() {
                    public void run() {
                        // page load timed out: stop and reload

                        onNoConnection();

                    }
                }, 10000);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                timeoutHandler.removeCallbacksAndMessages(null);
                super.onPageFinished(view, url);
                showLoading(false);
            }
        });

        // JavaScript is needed by the login page loaded here.
        web.getSettings().setJavaScriptEnabled(true);
    }

    private boolean matchesRedirectUri(Uri uri) {
        Uri expected = Uri.parse(redirectUrl);
        return sameIgnoreCase(expected.getScheme(), uri.getScheme())
                && sameIgnoreCase(expected.getEncodedAuthority(), uri.getEncodedAuthority())
                && trimTrailingSlashes(expected.getPath()).equals(trimTrailingSlashes(uri.getPath()));
    }

    private static boolean sameIgnoreCase(String a, String b) {
        // Two nulls count as equal. A null compared with a non-null never does.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String trimTrailingSlashes(String path) {
        if (path == null) {
            return "";
        }
        // Every trailing slash is removed, so "/cb///" becomes "/cb" and "/" becomes "", the same
        // value a null path gives.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Runs on the UI thread from the timeout Runnable; stopping first prevents the stalled page
     * from finishing over the new load.
     */
    private void onNoConnection() {
        log.d("scio login: connection timeout!");
        web.stopLoading();
        loadLogin();
    }

    /**
     * Callable from the worker thread, since it only posts finish to the UI thread.
     */
    private void finishActivity(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScioLoginActivity.this.finish();
            }
        });
    }

    private void showLoading(boolean isShow) {
        // GONE removes the overlay from the layout rather than only hiding it.
        loading.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T viewById(int resId) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller.
        return (T) findViewById(resId);
    }

    private String getServerUrl() {

        String baseUrl = Config.BASE_AUTH_URL[serverIndex];
        log.d("SCiO Login: current server: " + baseUrl);

        ScioCloudPreferences preferences = new ScioCloudPreferences(this);
        // The index of the server being used is saved before advancing, so preferences record the
        // server this login goes to.
        preferences.setServerIndex(serverIndex);

        serverIndex++;
        // Wraps around the list, so with three URLs successive calls use indices 0, 1, 2, 0.
        serverIndex %= Config.BASE_AUTH_URL.length;;
        return baseUrl;
    }
}
