/*
 * Builds and runs one JSON HTTP call over OkHttp. A request is configured with chained setters,
 * then execute turns it into an OkHttp Request with method, body and a fixed header set, and runs
 * it on a freshly built client. It returns an HttpCodeAndStream carrying the status code, the
 * response headers and a body stream that is gunzipped when the server says so. A socket timeout
 * becomes code TIMEOUT. Other failures while running the call give null, and failures while
 * building it give a default-constructed result.
 */
package com.jalvotec.android.serverconnection;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.sdk.communication.GzipRequestInterceptor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpRequest {

    private static final Logger log = Logger.getLogger(HttpRequest.class);
    public static final String X_REQUEST_ID = "X-Request-ID";
    protected static final String X_SCIO_CLIENT_VERSION = "X-SCiO-Client-Version";
    protected static final String X_SCIO_CLIENT_DEVICE_INFO = "X-SCiO-Client-DeviceInfo";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String APPLICATION_JSON = "application/json";
    private static final String X_SCIO_TIMESTAMP = "X-CP-Client-Request-Upload-Start-Time";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String GZIP_ENCODING = "gzip";
    /**
     * Exposed mutable through getExtraHeaders; entries must be added before execute, since they
     * are copied into the request only when headers are built.
     */
    private Map<String, String> extraHeaders = new HashMap<String, String>();

    public enum Method {
        POST,
        GET, PATCH, DELETE
    };

    private Method method;
    private String uri;
    private String data;
    /**
     * When left null, no Authorization header is sent.
     */
    private String token = null;
    private boolean isDebug = false;
    /**
     * When true, OkHttp does not follow redirects, and the inner execute follows a Location header
     * itself with a single GET.
     */
    private boolean isIgnoreRedirects;
    private Context context;

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public HttpRequest(Context context, Method method, String uri) {
        this.context = context;
        this.method = method;
        this.uri = uri;
    }

    public static HttpRequest create(Context context, Method method, String uri) {
        return new HttpRequest(context, method, uri);
    }

    public HttpRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public HttpRequest setDebugEnabled(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public HttpRequest setData(JSONObject data) {
        // The object is serialized right away, so later changes to it do not reach the request; a
        // null argument throws NullPointerException here.
        this.data = data.toString();
        return this;
    }

    public HttpRequest setData(String data) {
        this.data = data;
        return this;
    }

    public HttpRequest setIgnoreRedirects(boolean val) {
        isIgnoreRedirects = val;
        return this;
    }

    public HttpCodeAndStream execute() {
        return execute(Config.DEFAULT_HTTP_CONNECTION_TIMEOUT, Config.DEFAULT_HTTP_SOCKET_TIMEOUT);
    }

    /**
     * Any exception while building, including a null method reaching the switch, is logged and
     * leaves the default result. A null from the inner execute is passed through, so callers must
     * check for both.
     */
    public HttpCodeAndStream execute(int connectionTimeout, int socketTimeout) {
        HttpCodeAndStream result = new HttpCodeAndStream();
        try {
            String url = uri;
            if (isDebug) {
                log.d("url: " + url);
                if (data != null) {
                    // The byte count uses the platform default charset.
                    log.d("data size: " + data.getBytes().length + " Bytes");
                }
                log.dl("data: " + data);
            }

            Request.Builder builder = new Request.Builder().url(url);
            switch (method) {
                case POST:
                    // POST and PATCH send the data string as an application/json body; GET and
                    // DELETE send no body.
                    RequestBody requestBody = RequestBody.create(MediaType.parse(APPLICATION_JSON), data);
                    builder.post(requestBody);
                    break;

                case PATCH:
                    requestBody = RequestBody.create(MediaType.parse(APPLICATION_JSON), data);
                    builder.patch(requestBody);
                    break;

                case DELETE:
                    builder.delete();
                    break;

                case GET:
                    builder.get();
                    break;

                default:
                    throw new RuntimeException("method not supported: " + method);
            }
            addStandardHeaders(builder);
            result = execute(builder.build(), connectionTimeout, socketTimeout);
        } catch (Exception e) {
            log.e("exception in post: " + e.getMessage(), e);
        }

        return result;
    }


    private void addStandardHeaders(Request.Builder builder) {
        // Extra headers go in first, and addHeader appends rather than replaces. An extra header
        // with a standard name such as Content-Type is therefore sent twice.
        if (!extraHeaders.isEmpty()) {
            Iterator it = extraHeaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry) it.next();
                builder.addHeader(pair.getKey(), pair.getValue());
            }
        }
        builder.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        builder.addHeader(ACCEPT, APPLICATION_JSON);
        builder.addHeader(ACCEPT_ENCODING, GZIP_ENCODING);

        String versionName = AppUtils.getPackageInfo(context).versionName;
        builder.addHeader(X_SCIO_CLIENT_VERSION, "Android " + versionName);
        // The timestamp is taken when the headers are built, just before the call, in UTC.
        builder.addHeader(X_SCIO_TIMESTAMP, asISODate(new Date()));
        builder.addHeader(X_SCIO_CLIENT_DEVICE_INFO, getDeviceInfo());
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        } else {
            if (isDebug) {
                log.d("will not add token to header - no token");
            }
        }
    }

    @NonNull
    private String getDeviceInfo() {
        // Produces "release;manufacturer device model " with a trailing space.
        StringBuilder sb = new StringBuilder();
        sb.append(Build.VERSION.RELEASE);
        sb.append(';');
        sb.append(Build.MANUFACTURER);
        sb.append(' ');
        sb.append(Build.DEVICE);
        sb.append(' ');
        sb.append(Build.MODEL);
        sb.append(' ');
        return sb.toString();
    }

    private HttpCodeAndStream execute(Request request, int connectionTimeout, int socketTimeout) {
        try {
            if (isDebug) {
                // In debug mode every header is logged, with the Authorization value masked.
                Headers headers = request.headers();
                if (headers != null) {
                    for (String h : headers.names()) {
                        // keep the bearer token out of the log
                        if ("Authorization".equalsIgnoreCase(h)) {
                            log.d("header: " + h + ": ***");
                        } else {
                            log.d("header: " + h + ": " + headers.get(h));
                        }
                    }
                }
                log.d("execute: " + request.method() + ", url: " + request.url().toString());
            }
            // A new client is built per call. The connect timeout uses connectionTimeout, and both
            // read and write use socketTimeout, all in milliseconds.
            OkHttpClient client = new OkHttpClient.Builder().followRedirects(!isIgnoreRedirects)
                    .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(new GzipRequestInterceptor())
                    .build();

            HttpCodeAndStream result = new HttpCodeAndStream();

            Response response = client.newCall(request).execute();
            // Response.header returns a single value per name, so a header repeated in the
            // response keeps only one entry here.
            for (String name : response.headers().names()) {
                result.headers.put(name, response.header(name));
            }

            // Any response with a Location header triggers this, not only 3xx codes. It is
            // followed once, with GET, so a second redirect is returned as is.
            if (isIgnoreRedirects && result.headers.get("Location") != null) {
                String location = result.headers.get("Location");
                // Only spaces are escaped; other characters in the location are used unchanged.
                location = location.replaceAll(" ", "%20");
                request = request.newBuilder().url(location).get().build();
                // The first response is closed before the second call so its connection is
                // released.
                response.close();
                response = client.newCall(request).execute();
                // The result then reflects only the second response's headers and code.
                result.headers.clear();
                for (String name : response.headers().names()) {
                    result.headers.put(name, response.header(name));
                }
            }
            result.code = response.code();
            // The response is not closed here; the caller owns the returned stream and must close
            // it to release the connection.
            InputStream instream = response.body().byteStream();
            String contentEncoding = response.header(CONTENT_ENCODING);
            // Decompresses only when Content-Encoding is exactly gzip, compared
            // case-insensitively; any other encoding is passed through buffered but undecoded.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase(GZIP_ENCODING)) {
                instream = new BufferedInputStream(new GZIPInputStream(instream));
            } else {
                instream = new BufferedInputStream(instream);
            }
            result.inputStream = instream;
            return result;
        } catch (SocketTimeoutException s) {
            HttpCodeAndStream result = new HttpCodeAndStream();
            result.code = BaseServerResponse.TIMEOUT;
            return result;
        } catch (Exception e) {
            log.e("failed to execute request", e);
            // Callers get null for every other failure, including I/O errors and a malformed
            // redirect location.
            return null;
        }
    }

    /**
     * Applies form encoding, so spaces become '+', and returns the input unchanged if encoding
     * throws.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "utf8");
        } catch (Exception e) {
            log.w("url encode failed to encode:" + url + ":  return un-encoded");
        }
        return url;
    }

    /**
     * Formats as year-month-day, 'T', then hours, minutes, seconds and milliseconds, in UTC with
     * US digits and no zone suffix; a new formatter is made per call.
     */
    private String asISODate(Date date) {
        DateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowAsISO = df.format(date);
        return nowAsISO;
    }
}
