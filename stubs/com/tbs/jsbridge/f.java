/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves;
 * its one-letter names are the ones the app calls. See TbsBridgeWebView.
 */
package com.tbs.jsbridge;

/** An answer callback: a handler's answer to the page, or the page's answer to the app. */
public interface f {
    void a(String data);
}
