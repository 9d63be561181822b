/*
 * Unchecked error the response parser raises when an incoming packet breaks the framing, such as a
 * wrong packet number, a missing protocol constant or more than 20 bytes.
 */
package com.jalvotec.android.scioconnection.protocol;

public class ParseResponseCommandException extends RuntimeException {

    public ParseResponseCommandException() {
        super();
    }

    public ParseResponseCommandException(String detailMessage) {
        super(detailMessage);
    }

    public ParseResponseCommandException(Throwable throwable) {
        super(throwable);
    }

    public ParseResponseCommandException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
