/*
 * Runs one HTTP request on an AsyncTask background thread and routes the outcome to an HttpHandler
 * callback in onPostExecute. doInBackground builds an OkHttp client with one shared timeout and a
 * gzip interceptor, then runs the handler's request and records the status code and message in
 * fields. When redirects are not followed automatically, handleLogin makes one manual hop on a
 * 302. onPostExecute then reads the recorded code to pick the callback. An AsyncTask instance
 * executes only once, so HttpHandler.execute builds a new task for each request.
 */
package com.jalvotec.android.sdk.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvotec.android.common.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncHttpTask extends AsyncTask<String, Void, String> {

    private static final Logger log = Logger.getLogger(AsyncHttpTask.class);
    private Context context;
    private HttpHandler httpHandler;
    private Response httpResponse;
    private Integer resCode;
    private String resReason;
    /**
     * Used for the connect, write and read timeouts alike, in milliseconds; since it is public and
     * non-final, a change applies to every client built afterwards.
     */
    public static int QUICK_HTTP_CONNECTION_TIMEOUT = 10000;

    private boolean isFollowRedirect = false;

    public AsyncHttpTask(Context context, HttpHandler httpHandler, boolean isFollowRedirect) {
        this.httpHandler = httpHandler;
        this.context = context;
        this.isFollowRedirect = isFollowRedirect;
    }

    @Override
    protected String doInBackground(String... params) {
        String result="";
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(isFollowRedirect)
                    .connectTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(new GzipRequestInterceptor())
                    .build();
            httpResponse = client.newCall(httpHandler.getRequest()).execute();
            resCode = httpResponse.code();
            resReason = httpResponse.message();
            // The body is read before the redirect check, so after a manual 302 hop this first
            // body is replaced by the second response's Location header.
            result = httpResponse.body().string();
            result = handleLogin(result, client);
        } catch (SocketTimeoutException s) {
            resReason = "timeout";
            // 666 is an in-band marker that onPostExecute checks before the HTTP status ranges, so
            // the exception text goes to onTimeout.
            resCode = 666;
            result = s.getClass() + ": " + s.getMessage();
        }
        catch (Exception e)		{
            // Any other failure, before a response arrives or while its body is read, leaves
            // resCode null, and onPostExecute reports error 999.
            log.d("----> EXCEPTION <----- e=" + e.toString());
            resCode = null;
            result = e.getClass() + ": " + e.getMessage();
        }
        return result;
    }

    /**
     * Acts only on a 302 when automatic redirects are off. It sends a GET to the Location URL with
     * spaces encoded, so "a b" becomes "a%20b". It then overwrites the code, message and result
     * with the second response's values, so a second 302 reaches onRedirect carrying its own
     * Location. In every other case the body passed in is returned unchanged.
     */
    private String handleLogin(String result,OkHttpClient client) throws IOException {
        if (resCode == 302){
            String redirect_url = httpResponse.header("Location");
            if(!isFollowRedirect && redirect_url != null){
                redirect_url = redirect_url.replaceAll(" ","%20");
                Request request = new Request.Builder()
                        .url(redirect_url)
                        .get()
                        .build();
                httpResponse = client.newCall(request).execute();
                resCode = httpResponse.code();
                resReason = httpResponse.message();
                // The result becomes the second hop's Location header, which is null if that
                // response has none. The response is closed because its body is never read.
                result = httpResponse.header("Location");
                httpResponse.close();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The checks run in a fixed order: null first, then the 666 marker, then 2xx to onResponse
        // and 302 to onRedirect. Any other code, such as 404 or 301, goes to onError with the
        // server's reason.
        if (resCode==null)
            httpHandler.onError(999, "", result);
        else if (resCode == 666)
            httpHandler.onTimeout(result);
        else if (resCode>=200 && resCode<300)
            httpHandler.onResponse(result);
        else if(resCode == 302)
            httpHandler.onRedirect(result);
        else
            httpHandler.onError(resCode, resReason, result);
    }
}
