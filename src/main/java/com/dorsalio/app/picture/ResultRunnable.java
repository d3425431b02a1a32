/*
 * Carries one request outcome to a ResultCallback, so it can be posted to a Handler and delivered
 * on that handler's thread. The payload constructor sets mode 0, which calls onData with the
 * payload. The error constructor sets mode 1, which calls onFailure with the code and message.
 */
package com.dorsalio.app.picture;

public class ResultRunnable implements Runnable {

    private int tag;

    private int index;

    private int mode;

    private ResultCallback callback;

    private Object payload;

    private int errorCode;

    private String errorMessage;

    private int status;

    public ResultRunnable(int tag, int index, ResultCallback callback, Object payload) {
        mode = 0;
        this.tag = tag;
        this.index = index;
        this.callback = callback;
        this.payload = payload;
    }

    public ResultRunnable(int tag, int index, ResultCallback callback, int errorCode, String errorMessage) {
        mode = 1;
        this.tag = tag;
        this.index = index;
        this.callback = callback;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }


    @Override
    public void run() {
        switch (mode) {
            case 0:
                callback.onData(tag, index, payload);
                break;
            case 1:
                callback.onFailure(tag, index, errorCode, errorMessage);
                break;
            case 2:
                callback.onResult(tag, index, status);
                break;
        }
    }
}
