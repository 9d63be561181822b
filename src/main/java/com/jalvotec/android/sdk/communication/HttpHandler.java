/*
 * Base class that a caller extends to describe one HTTP request and receive its outcome. execute
 * starts a fresh AsyncHttpTask, which calls back onResponse, onError, onTimeout or onRedirect.
 */
package com.jalvotec.android.sdk.communication;

import android.content.Context;

import okhttp3.Request;

public abstract class HttpHandler {

    private Context context;
    private Request request;
    boolean isFollowRedirect ;


    public HttpHandler(Context context, Request request) {
        // OkHttp follows redirects unless the three-argument constructor turns this off.
        this(context, request, true);
    }

    public HttpHandler(Context context, Request request, boolean enableFollowRedirect) {
        this.request = request;
        this.context = context;
        this.isFollowRedirect = enableFollowRedirect;
    }

    public Request getRequest() {
        return request;
    }

    public abstract void onResponse(String result);

    public abstract void onError(Integer code, String reason, String result);

    public abstract void onTimeout(String result);

    /**
     * Empty by default, so a 302 is silently dropped unless a subclass overrides this.
     */
    public void onRedirect(String result){

    };

    public void execute() {
        new AsyncHttpTask(context, this, isFollowRedirect).execute();
    }
}
