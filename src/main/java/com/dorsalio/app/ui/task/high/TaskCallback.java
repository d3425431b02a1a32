package com.dorsalio.app.ui.task.high;

public interface TaskCallback {
    void onStateChanged(int taskState);

    void onMessage(String text);
}
