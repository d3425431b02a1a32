/*
 * Reports a tagged request's status, failure or data to its caller.
 */
package com.dorsalio.app.picture;

public interface ResultCallback {
    void onResult(int tag, int index, int status);

    void onFailure(int tag, int index, int errorCode, String errorMessage);

    void onData(int tag, int index, Object data);
}
