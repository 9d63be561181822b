/*
 * Wraps an Apache HTTP request with success, failure and redirect callbacks. execute2 runs it on
 * an HttpRequestTask and passes the url field, which the constructor sets to null, as the task's
 * auth prefix.
 */
package com.jalvotec.android;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpRequest {
    private HttpUriRequest request;
    private String url;

    public HttpRequest(HttpUriRequest request) {
        this.request = request;
        this.url = null;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public abstract void onSuccess(String data);

    public abstract void onFailure(Integer status, String error, String data);
    public void onRedirect(String location) {

    }

    public void execute2() {
        new HttpRequestTask(this, url).execute();
    }
}
