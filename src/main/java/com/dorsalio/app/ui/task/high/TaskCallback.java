/*
 * Callback for picking a picture by position and showing an example.
 */
package com.dorsalio.app.ui.task.high;

public interface TaskCallback {
    void onPickPicture(int position);

    void onShowExample(String url);
}
