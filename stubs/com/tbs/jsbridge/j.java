/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves;
 * its one-letter names are the ones the app calls. See TbsBridgeWebView.
 */
package com.tbs.jsbridge;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;

/** Listener of the page's loading, told by the platform's web view client. */
public class j {
    /** The page started loading. */
    public void a(WebView view, String url, Bitmap favicon) {
    }

    /** The page finished loading. */
    public void a(WebView view, String url) {
    }

    /** The page failed to load. */
    public void a(WebView view, int errorCode, String description, String failingUrl) {
    }

    /** Whether the app takes over loading url (true) or the web view loads it (false). */
    public boolean b(WebView view, String url) {
        return false;
    }
}
