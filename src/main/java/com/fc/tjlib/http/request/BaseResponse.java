/*
 * Holds the outcome of one HTTP request: a status, an error code and message, and the parsed JSON
 * payload. JsonResponse fills it from a server reply, and Request fills it directly when the
 * transport fails.
 */
package com.fc.tjlib.http.request;

import org.json.JSONObject;

public abstract class BaseResponse  {

    private String rawBody;
    /**
     * 状态标志
     */
    private int status;

    /**
     * 错误码
     */
    private int errorCode;
    /**
     * 错误信息
     */
    private String errorMessage;
    /**
     * json数据
     */
    private JSONObject json;

    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
