package com.dorsalio.app.ui.task.high;

public interface TaskCallback {
    void onStateChanged(int position);

    void onMessage(String url);
}
