/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves;
 * its one-letter names are the ones the app calls. See TbsBridgeWebView.
 */
package com.tbs.jsbridge;

/** The default handler, given the messages whose name has no handler: it leaves them unanswered. */
public class g implements b {
    @Override
    public void a(String data, f callback) {
    }
}
