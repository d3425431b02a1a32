/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves;
 * its one-letter names are the ones the app calls. See TbsBridgeWebView.
 */
package com.tbs.jsbridge;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/** Listener of the page's title, progress and file chooser, told by the platform's chrome client. */
public class k {
    /** The page's title arrived. */
    public void a(WebView view, String title) {
    }

    /** The page's loading progress, 0 to 100. */
    public void a(WebView view, int progress) {
    }

    /** The file chooser of web views before Android 5; the platform no longer calls it. */
    public void a(ValueCallback<Uri> callback, String acceptType, String capture) {
    }

    /** The page opens its file chooser; true when the app answers through callback. */
    public boolean a(WebView view, ValueCallback<Uri[]> callback,
                     WebChromeClient.FileChooserParams params) {
        return false;
    }
}
