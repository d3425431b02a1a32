/*
 * Stand-in for the X5 web view SDK's download listener (see WebView): told when the page starts a
 * download; WebView.setDownloadListener hands it to the platform's web view.
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                         long contentLength);
}
