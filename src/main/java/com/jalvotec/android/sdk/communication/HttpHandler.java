package com.jalvotec.android.sdk.communication;

import android.content.Context;

import okhttp3.Request;

/**
 * Describes one request and receives its outcome; AsyncTask delivers the callbacks on the main
 * thread.
 */
public abstract class HttpHandler {

    private Context context;
    private Request httpUriRequest;
    boolean isFollowRedirect ;


    /**
     * Redirects are followed automatically unless disabled.
     */
    public HttpHandler(Context context, Request httpUriRequest) {
        this(context, httpUriRequest, true);
    }

    public HttpHandler(Context context, Request httpUriRequest, boolean enableFollowRedirect) {
        this.httpUriRequest = httpUriRequest;
        this.context = context;
        this.isFollowRedirect = enableFollowRedirect;
    }

    public Request getRequest() {
        return httpUriRequest;
    }

    public abstract void onResponse(String result);

    public abstract void onError(Integer code, String reason, String result);

    public abstract void onTimeout(String result);

    /**
     * Called for a final status of 302; does nothing by default.
     */
    public void onRedirect(String result){

    };

    /**
     * Each call starts a new task and sends the request again.
     */
    public void execute() {
        new AsyncHttpTask(context, this, isFollowRedirect).execute();
    }
}
