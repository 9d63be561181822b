/*
 * Runs an HttpRequest's Apache request on a background thread and hands the outcome to the
 * request's callbacks on the UI thread. fetch executes the request, records the status code and
 * reason phrase, and reads the body, unzipping it when the response says gzip. deliverResult then
 * maps the stored status to onSuccess, onRedirect or onFailure. When an auth prefix is given,
 * redirects whose location starts with it are not followed, so that a 302 reaches the callback as
 * a redirect. Fields set in fetch are read in onPostExecute, so each task object serves one
 * execution.
 */
package com.jalvotec.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class HttpRequestTask extends AsyncTask<String, Void, String> {
    private static final Logger logger = Logger.forClass(HttpRequestTask.class);
    private HttpRequest callback;
    private Integer statusCode;
    private String reasonPhrase;
    private String authPrefix;
    private org.apache.http.HttpResponse response;

    public HttpRequestTask(HttpRequest callback, String authPrefix) {
        this.callback = callback;
        this.authPrefix = authPrefix;
    }

    protected String fetch(String... params) {
        // Any exception leaves the result as "" and statusCode null, even when it came after the
        // response arrived, so it is delivered as failure 999.
        String results = "";

        try {
            DefaultHttpClient client = new DefaultHttpClient();

            if (authPrefix != null) {
                // Follows only 301, 302, 303 and 307, and none of these whose location header
                // starts with authPrefix. With no location header it still asks to follow, and
                // getLocationURI then throws, which fetch reports as failure 999.
                client.setRedirectHandler(new DefaultRedirectHandler() {
                    @Override
                    public boolean isRedirectRequested(org.apache.http.HttpResponse response, HttpContext context) {
                        switch(response.getStatusLine().getStatusCode()) {
                            case HttpStatus.SC_MOVED_PERMANENTLY:
                            case HttpStatus.SC_MOVED_TEMPORARILY:
                            case HttpStatus.SC_SEE_OTHER:
                            case HttpStatus.SC_TEMPORARY_REDIRECT:
                                Header header = response.getFirstHeader("location");
                                if (header != null) {
                                    String location = header.getValue();
                                    if(location.startsWith(authPrefix)) {
                                        logger.debug("ignoring redirect auth link");
                                        return false;
                                    }
                                }
                                return true;
                            default:
                                return false;
                        }
                    }
                    @Override
                    public URI getLocationURI(org.apache.http.HttpResponse response, HttpContext context) throws ProtocolException {
                        if (response == null) {
                            throw new IllegalArgumentException("HTTP response may not be null");
                        }

                        Header locationHeader = response.getFirstHeader("location");
                        if (locationHeader == null) {
                            throw new ProtocolException(
                                    "Received redirect response " + response.getStatusLine()
                                            + " but no location header");
                        }
                        String location = locationHeader.getValue();
                        // Spaces in the location are escaped so that new URI accepts it; for
                        // example "a/b c" becomes "a/b%20c". Other illegal characters still end in
                        // a ProtocolException.
                        location = location.replaceAll(" ", "%20");
                        try {
                            return new URI(location);

                        } catch (URISyntaxException ex) {
                            throw new ProtocolException("Invalid redirect URI: "+location, ex);
                        }
                    }

                });
            }
            // The request comes from the callback, so the same HttpRequest object supplies the
            // request and receives the result.
            this.response = client.execute(callback.getRequest());
            statusCode = response.getStatusLine().getStatusCode();
            reasonPhrase = response.getStatusLine().getReasonPhrase();

            // Get the response
            InputStream in = response.getEntity().getContent();

            // Gzip?
            FilterInputStream bin;
            // Only a Content-Encoding of gzip, in any letter case, is unzipped; other encodings
            // are read raw.
            Header enc = response.getFirstHeader("Content-Encoding");
            if (enc != null && enc.getValue().equalsIgnoreCase("gzip")) {
                bin = new GZIPInputStream(new BufferedInputStream(in));
            } else {
                bin = new BufferedInputStream(in);
            }

            results = readStream(bin);

        } catch (Exception e) {
            logger.debug("----> EXCEPTION <----- e=" + e.toString());
            statusCode = null;
        }

        return results;
    }

    public String readStream(InputStream in) {
        // The \A delimiter matches only the start of input, so a single next() returns the whole
        // stream, and an empty stream gives the empty string. Errors on close are ignored.
        Scanner scanner = new Scanner(in).useDelimiter("\\A");
        String r = scanner.hasNext() ? scanner.next() : "";
        try {
            in.close();
        } catch (Exception e){}
        return r;
    }

    @Override
    protected void onPostExecute(String results) {
        deliverResult(results);
    }

    protected void deliverResult(String results) {
        // A null statusCode means fetch threw; 999 marks that case, and the body passed along is
        // the empty string.
        if (statusCode == null) {
            callback.onFailure(999, "", results);
        } else if (statusCode >= 200 && statusCode < 300) {
            callback.onSuccess(results);
        } else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            Header header = response.getFirstHeader("Location");
            String location = header.getValue();
            callback.onRedirect(location);
        } else {
            callback.onFailure(statusCode, reasonPhrase, results);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs on the worker thread; params are passed on, but fetch does not use them.
        return fetch(params);
    }
}
