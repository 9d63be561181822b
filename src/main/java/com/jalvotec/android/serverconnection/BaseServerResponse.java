/*
 * Holds the outcome of one server call: a status code, a parsed model, and request details such as
 * URL, payload and request id. Subclasses set the code and model through the protected setters.
 * Callers then classify the result with the is* checks, which read only the code, except isError,
 * which checks the model's type.
 */
package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;

public abstract class BaseServerResponse {

    protected static final int CONNECTION_ERROR = -1;
    protected static final int PARSE_SERVER_DATA_ERROR = 399;
    protected static final int TIMEOUT = 608;

    private static final int UNAUTHORIZED = 401;
    private static final int SUCCESS = 200;

    /**
     * Starts as CONNECTION_ERROR, so a response whose code is never set reports a connection error
     * and counts as a failure.
     */
    private int code = CONNECTION_ERROR;
    private BaseModel model = null;
    private String hcasString;
    private String xRequestId;
    private String url;
    private String data;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getxRequestId() {
        return xRequestId;
    }

    public void setxRequestId(String xRequestId) {
        this.xRequestId = xRequestId;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setModel(BaseModel model) {
        this.model = model;
    }

    /**
     * The cast is unchecked: asking for the wrong subtype fails with ClassCastException where the
     * value is assigned, not here.
     */
    public <T extends BaseModel> T getModel() {
        return (T)model;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code from 200 to 299 counts as success; -1, 399, 401 and 608 all fall outside, so each
     * of those is also a failure.
     */
    public boolean isSuccess() {
        return code >= SUCCESS && code < 300;
    }

    public boolean isFail() {
        return !isSuccess();
    }

    public boolean isError() {
        return model != null && model instanceof BaseErrorModel;
    }

    public boolean isConnectionError() {
        return code == CONNECTION_ERROR;
    }

    public boolean isUnAuthorized() {
        return code == UNAUTHORIZED;
    }

    public boolean isParseServerDataError() {
        return code == PARSE_SERVER_DATA_ERROR;
    }

    public boolean isTimeOut() {
        return code == TIMEOUT;
    }

    public void setHcasString(String s) {
        hcasString = s;
    }

    public String getHcasString() {
        return hcasString;
    }
}
