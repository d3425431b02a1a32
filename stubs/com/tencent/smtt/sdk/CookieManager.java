/*
 * Stand-in for the X5 web view SDK's cookie store (see WebView): hands on to the platform's
 * android.webkit.CookieManager, which keeps the web view's cookies here.
 */
package com.tencent.smtt.sdk;

public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void removeAllCookie() {
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }
}
