/*
 * Wraps the cause of a failed parse so callers catch a single checked type.
 */
package com.jalvotec.android.exception;

/**
 * Thrown when a server object cannot be parsed into a model.
 */
public class ModelParserException extends Exception {

    public ModelParserException(Throwable throwable) {
        super(throwable);
    }
}
