/*
 * Unchecked exception that carries the request text as its message.
 */
package com.jalvotec.android.common.serverapi;

@SuppressWarnings("serial")
public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String request) {
        super(request);
    }
}
