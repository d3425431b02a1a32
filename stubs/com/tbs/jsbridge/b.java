/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves;
 * its one-letter names are the ones the app calls. See TbsBridgeWebView.
 */
package com.tbs.jsbridge;

/** A handler of the page's messages, registered by name. */
public interface b {
    /** Handles the page's data; the answer, if any, goes back through callback.a. */
    void a(String data, f callback);
}
