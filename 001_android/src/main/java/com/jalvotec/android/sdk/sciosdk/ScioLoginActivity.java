package com.jalvotec.android.sdk.sciosdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.R;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.CloudTokenStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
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

    /** @ScioApi intent extra - ID of your application */
    @ScioApi public static final String INTENT_APPLICATION_ID = "Application ID";

    /** @ScioApi intent extra - redirect URI of your application */
    @ScioApi public static final String INTENT_REDIRECT_URI = "Redirect URI";

    /** @ScioApi intent extra - the scope of your application */
    @ScioApi public static final String INTENT_APPLICATION_SCOPE = "Application Scope";

    /** @ScioApi returned result bundle key - represents an error code when login has failed */
    @ScioApi public static final String ERROR_CODE = "errorCode";

    /** @ScioApi returned result bundle key - represents an error message when login has failed */
    @ScioApi public static final String ERROR_DESCRIPTION = "errorDescription";

    private String clientId;
    private String redirectUri;
    private String applicationScope;

    private WebView webView;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ScioLoginActivity::onCreate");
        setContentView(R.layout.activity_scio_login);

        // Order matters: the views must exist before setUpWebView uses webView, and the extras
        // must be read before loadLoginPage builds the URL from them.
        initViews();
        readIntentExtras();
        setUpWebView();
        loadLoginPage();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initViews() {
        loadingView = findView(R.id.lytLoading);
        webView = findView(R.id.scio_sdk_web);
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            clientId = extras.getString(INTENT_APPLICATION_ID);
            redirectUri = extras.getString(INTENT_REDIRECT_URI);
            applicationScope = extras.getString(INTENT_APPLICATION_SCOPE);
        }

        // clientId and redirectUri are required, but the scope extra may be absent. Throwing here
        // aborts the activity in onCreate.
        if(extras == null || clientId == null || redirectUri == null) {
            Log.e(TAG, "Required intent parameters are missing.");
            throw new RuntimeException("Required intent parameters are missing.");
        }
    }

    private void loadLoginPage() {
        try {
            String loginUrl = "https://auth.login.example/oauth/login";
            // The redirect URI is itself a URL, so it is percent-encoded to keep its own '?', '&'
            // and '#' out of this query string.
            String urlParams = "?response_type=token"
                    + "&client_id=" + clientId
                    + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                    + "&scope=" + "user_profile+sdk+user_device";

            webView.loadUrl(loginUrl + urlParams);
        } catch (UnsupportedEncodingException exc) {

        }
    }

    private void setUpWebView() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                /**
                 * @ScioApi RESULT_CANCELED result - webView has failed and user is not authenticated.
                 * Result bundle contains error code and error description.
                 */
                Intent result = new Intent();
                result.putExtra(ERROR_CODE, errorCode);
                result.putExtra(ERROR_DESCRIPTION, description);
                setResult(RESULT_CANCELED, result);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String urlConnection) {

                // The implicit-grant response carries its values in the URL fragment. Replacing
                // '#' with '?' lets getQueryParameter read them, so ".../cb#access_token=abc"
                // becomes ".../cb?access_token=abc".
                Uri uri = Uri.parse(urlConnection.replace('#','?'));

                // A token is accepted only on a URL whose scheme, authority and path match the
                // redirect URI from the intent. A token on any other URL is ignored here and falls
                // through to the fetch below.
                final String accessToken = uri.getQueryParameter("access_token");
                final String error = uri.getQueryParameter("error");

                // IF ACCESS TOKEN PRESENT ON THE REDIRECT URI THAN USER IS AUTHENTICATED
                if(accessToken != null && matchesRedirectUri(uri)) {
                    // STORE ACCESS TOKEN AND WE'R NOT INTERESTED ANYMORE ON THIS URL
                    CloudTokenStore accessTokenStore = new CloudTokenStore(ScioLoginActivity.this);
                    accessTokenStore.saveAccessToken(accessToken);

                    /**
                     * @ScioApi RESULT_OK result - user is authenticated and access token was stored.
                     */
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }

                // IF ERROR PRESENT SOMETHING IN LOGIN METHOD WENT WRONG
                if(error != null) {
                    Intent result = new Intent();
                    // -1 marks an error that the login flow reported through the redirect URL
                    // rather than through an HTTP status.
                    result.putExtra(ERROR_CODE, -1);
                    result.putExtra(ERROR_DESCRIPTION, error);
                    setResult(RESULT_CANCELED, result);
                    finish();
                    return true;
                }

                // FETCH THE URL DIRECTLY TO SEE THE CONNECTION STATUS CODE AND ERROR MESSAGE
                // BEFORE LOADING IT IN THE WEB VIEW
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Network I/O cannot run on the UI thread. Anything that touches the
                            // WebView or finishes the activity goes back through runOnUiThread.
                            final DefaultHttpClient client = new DefaultHttpClient();
                            HttpResponse response = client.execute(new HttpGet(urlConnection));
                            int statusCode = response.getStatusLine().getStatusCode();
                            String string = EntityUtils.toString(response.getEntity());

                            /* CHEKCK IF ERROR REPORT IS LEGIT */
                            if(statusCode == HttpURLConnection.HTTP_OK) {
                                // WEB PAGE FETCHED SUCCESSFULLY - LOAD IT IN THE WEB VIEW
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl(urlConnection);
                                    }
                                });

                            } else if (string.contains("error_type")) {
                                try {
                                    // This takes the text from the first '{' to the first '}', so
                                    // only a flat JSON object parses. With nested braces the cut
                                    // ends at the inner '}', and the JSONException branch reports
                                    // 500.
                                    String jsonString = string.substring(string.indexOf("{"),string.indexOf("}") + 1);
                                    JSONObject jsonError = new JSONObject(jsonString);

                                    if(jsonError.has("error_type")) {
                                        Intent result = new Intent();
                                        // A missing "http_status" or "message" throws a
                                        // JSONException, and the catch below reports 500.
                                        result.putExtra(ERROR_CODE, jsonError.getInt("http_status"));
                                        result.putExtra(ERROR_DESCRIPTION, jsonError.getString("message"));
                                        setResult(RESULT_CANCELED, result);
                                        finishOnUiThread();
                                    }
                                } catch (JSONException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent result = new Intent();
                                            result.putExtra(ERROR_CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
                                            setResult(RESULT_CANCELED, result);
                                            finishOnUiThread();
                                        }
                                    });
                                }
                            } else {
                                Intent result = new Intent();
                                result.putExtra(ERROR_CODE, statusCode);
                                setResult(RESULT_CANCELED, result);
                                finishOnUiThread();
                            }
                        } catch (IOException e) {
                            /**
                             * @ScioApi RESULT_CANCELED result - webView has failed and user is not authenticated.
                             * Result bundle contains error code.
                             */
                            Intent result = new Intent();
                            // The real status is unknown when the request fails, so 500 is
                            // reported instead.
                            result.putExtra(ERROR_CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
                            setResult(RESULT_CANCELED, result);
                            finishOnUiThread();
                        }
                    }
                }).start();

                // Returning true means the WebView never loads the URL by itself. It is loaded
                // only from the HTTP 200 branch below, after one extra GET on a background thread.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading overlay is shown on each page start and hidden again in
                // onPageFinished.
                setLoadingVisible(true);
                super.onPageStarted(view, url, favicon);
           }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setLoadingVisible(false);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
    }

    private boolean matchesRedirectUri(Uri uri) {
        Uri expected = Uri.parse(redirectUri);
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

    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private <T extends View> T findView(int resId) {
        return (T) findViewById(resId);
    }

}
