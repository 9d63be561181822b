/*
 * Holds the parts of a server error object: the raw JSON, its type, message and extra info. Each
 * is filled in through its own setter.
 */
package com.jalvotec.android.common.model;

import org.json.JSONObject;

/**
 * A server error object: one that carries "error_type" instead of "_type".
 */
public class BaseErrorModel extends BaseModel {

    /**
     * The whole error object as received, kept beside the fields taken from it.
     */
    private JSONObject errorJson;
    private String errorType;
    private String errorMessage;
    private String extraInfo;

    public void setErrorJson(JSONObject errorJson) {
        this.errorJson = errorJson;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
