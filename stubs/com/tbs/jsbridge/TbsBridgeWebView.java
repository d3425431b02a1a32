/*
 * Stand-in for the JS bridge SDK of the X5 web view (com.tbs.jsbridge), which no registry serves:
 * the bridge between the page and the app, on the X5 web view stand-in. Only the members the app
 * calls are here, under the SDK's one-letter names.
 *
 * The page calls the app with a message (handler name, data, callback id): dispatch hands it to
 * the handler registered under that name, and the handler's answer goes back to the page as
 * {"responseId", "responseData"}. The app calls the page with a(name, data, callback): the message
 * {"handlerName", "data", "callbackId"} goes to the page, whose answer comes in through
 * dispatchResponse. Every message to the page is evaluated as TbsBridge.receive(message) in the
 * web view and kept in getSentMessages, as no page script runs under Robolectric.
 */
package com.tbs.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TbsBridgeWebView extends WebView {
    private final Map<String, b> handlers = new HashMap<>();
    private final Map<String, f> responseCallbacks = new HashMap<>();
    private final List<JSONObject> sentMessages = new ArrayList<>();
    private b defaultHandler = new g();
    private j clientListener = new j();
    private k chromeListener = new k();
    private int lastCallbackId;

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                clientListener.a(TbsBridgeWebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                clientListener.a(TbsBridgeWebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode,
                                        String description, String failingUrl) {
                clientListener.a(TbsBridgeWebView.this, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return clientListener.b(TbsBridgeWebView.this, url);
            }
        });
        getView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                chromeListener.a(TbsBridgeWebView.this, title);
            }

            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress) {
                chromeListener.a(TbsBridgeWebView.this, progress);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view,
                                             android.webkit.ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return chromeListener.a(TbsBridgeWebView.this, callback::onReceiveValue,
                        new com.tencent.smtt.sdk.WebChromeClient.FileChooserParams());
            }
        });
    }

    public void setBridgeWebViewClientListener(j listener) {
        clientListener = listener;
    }

    public void setWebChromeClientListener(k listener) {
        chromeListener = listener;
    }

    /** The handler of messages whose name has no handler registered. */
    public void setDefaultHandler(b handler) {
        defaultHandler = handler;
    }

    /** Registers handler for the page's messages named name (replacing an earlier one). */
    public void a(String name, b handler) {
        handlers.put(name, handler);
    }

    /** Calls the page's handler named name with data; the page's answer goes to callback. */
    public void a(String name, String data, f callback) {
        String callbackId = "app_" + (++lastCallbackId);
        responseCallbacks.put(callbackId, callback);
        send(message("handlerName", name, "data", data, "callbackId", callbackId));
    }

    /**
     * A message from the page: hands data to the handler registered as handlerName (else to the
     * default handler). The handler's answer goes back to the page under callbackId; with no
     * callbackId the page wants no answer and it is dropped.
     */
    public void dispatch(String handlerName, String data, final String callbackId) {
        b handler = handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.a(data, new f() {
            @Override
            public void a(String answer) {
                if (callbackId != null && !callbackId.isEmpty()) {
                    send(message("responseId", callbackId, "responseData", answer));
                }
            }
        });
    }

    /** The page's answer to the app's call whose callback id is responseId. */
    public void dispatchResponse(String responseId, String responseData) {
        f callback = responseCallbacks.remove(responseId);
        if (callback != null) {
            callback.a(responseData);
        }
    }

    /** Every message sent to the page so far, oldest first. */
    public List<JSONObject> getSentMessages() {
        return sentMessages;
    }

    private void send(JSONObject message) {
        sentMessages.add(message);
        getView().evaluateJavascript("TbsBridge.receive(" + message + ");", null);
    }

    /** A message of the given keys and values, in turn. */
    private static JSONObject message(String... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }
}
