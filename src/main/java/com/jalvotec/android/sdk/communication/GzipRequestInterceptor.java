/*
 * Wraps every outgoing OkHttp request body in a streaming gzip encoder and sets the gzip
 * Content-Encoding header. The method and content type are kept, and the compressed bytes are
 * produced only while the body is being written.
 */
package com.jalvotec.android.sdk.communication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Compresses each request body with gzip and marks it so; a request without a body, or one
 * already encoded, goes out as it is.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final RequestBody body = request.body();
        // An existing Content-Encoding means the body is already encoded, so compressing it again
        // would double-encode it.
        if (body == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request);
        }

        final Request compressed = request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method(), new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public long contentLength() {
                        // -1 marks the length as unknown, because the compressed size is known
                        // only after writing; OkHttp then streams the body without a
                        // Content-Length.
                        return -1;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                        body.writeTo(gzipSink);
                        // Closing finishes the deflate stream and writes the gzip trailer; without
                        // it the server would receive a truncated body.
                        gzipSink.close();
                    }
                })
                .build();
        return chain.proceed(compressed);
    }
}
