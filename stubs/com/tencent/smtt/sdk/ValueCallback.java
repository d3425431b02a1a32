/*
 * Stand-in for the X5 web view SDK's value callback (see WebView): hands a value back to the page,
 * such as the files picked for its file chooser.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
