/*
 * Stand-in for the X5 web view SDK's chrome client (see WebView). The app only names its file
 * chooser parameters, which it receives and passes by; the platform's chrome client does the work
 * (see com.tbs.jsbridge.TbsBridgeWebView).
 */
package com.tencent.smtt.sdk;

public class WebChromeClient {

    /** The parameters of a page's file chooser; the app reads none of them. */
    public static class FileChooserParams {
    }
}
