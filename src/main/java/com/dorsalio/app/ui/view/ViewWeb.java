/*
 * Hosts a bridged web view inside a RelativeLayout, configures it, and connects its page events,
 * file choosers, downloads and named JavaScript handlers to the owning BaseActivity. Callers must
 * call load() first: it stores the activity and open mode that the page, title, progress and
 * handler callbacks dereference, loads the URL joined to ApiConfig.baseUrl, then registers the
 * handlers. reloadPage() reloads and registers them again. Page callbacks keep loadFailed, which
 * decides at page finish whether the page or the reload layout shows, and chooser requests are
 * answered through PicSelectHelper on the callback picked by chooserMode.
 */
package com.dorsalio.app.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.event.EventManager;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.Gson;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.UpdateManager;
import com.dorsalio.app.model.tagJsDialog;
import com.dorsalio.app.model.tagJsJump;
import com.dorsalio.app.model.tagLargeHB;
import com.dorsalio.app.model.tagLargeTaskDetaileInfo;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.MainActivity;
import com.dorsalio.app.ui.PicTaskListActivity;
import com.dorsalio.app.ui.SetActivity;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.crop.CropCallback;
import com.dorsalio.app.ui.crop.CropResult;
import com.dorsalio.app.ui.crop.ImageOption;
import com.dorsalio.app.ui.crop.PicSelectHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.task.LargeTaskDetailActivity;
import com.tbs.jsbridge.TbsBridgeWebView;
import com.tbs.jsbridge.b;
import com.tbs.jsbridge.f;
import com.tbs.jsbridge.g;
import com.tbs.jsbridge.j;
import com.tbs.jsbridge.k;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewWeb extends RelativeLayout {

    /**
     * Found in the inflated view_web layout by initView; every page load, setting, listener and
     * bridge call in this class goes through it.
     */
    private TbsBridgeWebView webView;
    /**
     * Null until load() sets it; the page, title, progress, long-press and handler callbacks all
     * dereference it, so nothing may reach them before load().
     */
    private BaseActivity activity;
    /**
     * Set true by the error callback and cleared by page start and by the refresh button; read at
     * page finish to choose which view is visible, and exposed through hasNoLoadError().
     */
    private boolean loadFailed;
    private LinearLayout reloadLayout;
    /**
     * Pending chooser callbacks; only the one selected by chooserMode is answered by the picker
     * result or by onPickerResult.
     */
    private ValueCallback<Uri> uriCallback;
    private ValueCallback<Uri[]> uriArrayCallback;
    /**
     * Created lazily by pickImage and reused for later picks; onPickerResult forwards OK results
     * to it.
     */
    public PicSelectHelper photoPicker;
    private CropResult cropResult;
    /**
     * 1 selects uriCallback, any other value selects uriArrayCallback; it starts at 0 and is set
     * just before each pick.
     */
    private int chooserMode;

    /**
     * Set by load(); values 1 and 3 suppress the loading bar, and 4 enables the %jumpbrowser%
     * marker in URL handling.
     */
    private int openMode;

    /**
     * Each of the three constructors calls initView after super, so the layout is inflated whether
     * the view is built in code or from XML.
     */
    public ViewWeb(Context context) {
        super(context);
        initView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Only configures the view and installs listeners; activity is still null here, so the
     * listeners read it only when their callbacks fire later.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initView(Context context) {
        View parentView = inflate(context, R.layout.view_web, this);

        webView = parentView.findViewById(R.id.webView);

        TextView refreshTV = parentView.findViewById(R.id.refresh);
        reloadLayout = parentView.findViewById(R.id.web_reload);
        // Clearing loadFailed before reload means the next page finish shows the page again unless
        // a fresh error arrives first.
        refreshTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                reloadLayout.setVisibility(View.INVISIBLE);
                webView.reload();
            }
        });

        webView.requestFocus();

        // JavaScript must be on for the bridge handlers registered in registerJsHandlers to be
        // reached from the page.
        webView.getSettings().setJavaScriptEnabled(true);

        // 设置可以访问文件
        webView.getSettings().setAllowFileAccess(true);
        // 设置缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Keeps the default agent string and appends ";dorsalioApp", a marker the loaded pages can
        // read from the user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ";dorsalioApp");
        Logger.debug("tag", "UA:" + webView.getSettings().getUserAgentString());

        //让https的资源都可以正常加载
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode: an https page's http pictures load but its http scripts don't
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Page lifecycle callbacks: the overloads log page start, page finish, a load error, and
        // decide URL overrides.
        webView.setBridgeWebViewClientListener(new j() {
            @Override
            public void a(WebView view, String url, Bitmap favicon) {
                super.a(view, url, favicon);
                Logger.debug("tag", "web onPageStarted url==" + url);
                // Cleared at every page start so an error from an earlier load does not mark the
                // new page as failed.
                loadFailed = false;
            }

            @Override
            public void a(WebView view, final String url) {
                super.a(view, url);
                Logger.debug("tag", "web onPageFinished url==" + url);
                // Only this callback changes visibility; for example an error followed by finish
                // calls onPageLoaded(false, url), shows reloadLayout and hides the web view.
                activity.stopLoadingBar();
                if (loadFailed) {
                    // html load fail
                    activity.onPageLoaded(false, url);

                    reloadLayout.setVisibility(VISIBLE);
                    webView.setVisibility(INVISIBLE);
                } else {
                    // html load success
                    activity.onPageLoaded(true, url);

                    reloadLayout.setVisibility(GONE);
                    webView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void a(WebView webView, int errorCode, String description, String failingUrl) {
                super.a(webView, errorCode, description, failingUrl);
                Logger.debug("tag", "errorCode：" + errorCode + ",onReceivedError：" + description);
                // Only records the failure; the visible switch waits for the finish callback,
                // which reads this flag.
                loadFailed = true;
            }


            @Override
            public boolean b(WebView webView, String url) {
                // Returning true means the URL was handled natively; "http" as a prefix matches
                // https too, so only other schemes turn into intents here.
                if (!url.startsWith("http")) {
                    try {
                        Intent intent = null;
                        // The lowercase copy is used only for the scheme tests; parseUri receives
                        // the original string so its case is kept.
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if(lowerUrl.startsWith("android-app://")) {
                            // Intent.URI_ANDROID_APP_SCHEME exists only from API 22, so older
                            // devices parse with the intent-scheme flag instead.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent = Intent.parseUri(url,Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                            }
                            // Adding BROWSABLE and clearing component and selector leaves only an
                            // implicit intent, which resolves to activities that accept browsable
                            // intents.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else if(lowerUrl.startsWith("intent")) {
                            intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else {
                            // Any other scheme, for example tel: or mailto:, becomes a plain VIEW
                            // intent on the parsed URI.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }

                        // NEW_TASK is required because the start goes through the application
                        // context rather than an activity; an intent without a scheme is not
                        // started.
                        if(!TextUtils.isEmpty(intent.getScheme())) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getApplication().startActivity(intent);
                            return true;
                        }

                    } catch (Exception e) {
                        // Parse errors or a missing target activity are only logged, and the
                        // method falls through to false so the web view keeps the URL.
                        Logger.debug("tag", "shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    return false;
                } else {
                    boolean openByBrowser = false;
                    if (openMode == 4) {
                        if (url.contains("%jumpbrowser%")) {
                            openByBrowser = true;
                            url = url.replace("%jumpbrowser%", "");
                        } else if (url.contains("%25jumpbrowser%25")) {
                            openByBrowser = true;
                            url = url.replace("%25jumpbrowser%25", "");
                        }
                        if (openByBrowser) {
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns true even when the external start failed, so the web view
                            // does not load the marked URL either.
                            return true;
                        }
                    }
                    return false;
                }
            }

        });
        webView.setDefaultHandler(new g());
        // Chrome-side callbacks: title, both file-chooser forms, and load progress.
        webView.setWebChromeClientListener(new k() {
            @Override
            public void a(WebView webView, String title) {
                super.a(webView, title);
                Logger.debug("tag", "web onReceivedTitle==" + title);
                activity.onTitleChanged(title);
            }

            @Override
            public void a(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                super.a(valueCallback, acceptType, capture);
                // The single-URI chooser form stores its callback and starts the image picker
                // right away.
                setUriCallback(valueCallback);
            }

            @Override
            public boolean a(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true keeps the request open; the stored array callback is answered
                // later by pickImage's result or by onPickerResult.
                setUriArrayCallback(valueCallback);
                return true;
            }

            @Override
            public void a(WebView webView, int progress) {
                super.a(webView, progress);
                Logger.debug("tag", "web progress==" + progress);
                // Every progress step re-shows the bar; at 100 the bar is stopped after 1000 ms,
                // while modes 1 and 3 never show it.
                if (openMode != 1 && openMode != 3) {
                    activity.showLoadingBar();
                    activity.setLoadingBarProgress(progress);
                    if (progress == 100) {
                        ViewWeb.this.webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.stopLoadingBar();
                            }
                        }, 1000);
                    }
                }
            }
        });
        // Downloads are not saved in-app; each is handed to an external VIEW intent for its URL.
        webView.setDownloadListener(new ExternalDownloadListener());


        // The hit-test result of a long press goes to the activity, whose return value decides
        // whether the press is consumed.
        webView.getView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                return activity.handleHitTest(hitTestResult);

            }
        });

    }

    /**
     * Ignores user agent, disposition, mime type and length and passes only the URL to a VIEW
     * intent.
     */
    private class ExternalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Reflects the latest load attempt only, and is true before any page has loaded.
     */
    public boolean hasNoLoadError() {
        return !loadFailed;
    }

    /**
     * Each webView.a(name, handler) call binds a name the page can call; handlers receive the
     * page's message string, and those that answer do so through callback.a with a string.
     */
    private void registerJsHandlers() {

        // update trigger
        webView.a("onVersionUpdate", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onVersionUpdate()");
                try {
                    // A null result or any parse error skips the update check; the page gets no
                    // reply either way.
                    tagLoginInfor.tagUpdate update = JsonParser.fromJson(msg, tagLoginInfor.tagUpdate.class);
                    if (update != null) {
                        UpdateManager.getInstance().checkUpdate(activity, update, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // exit app
        webView.a("onExitApp", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onExitApp()");
                // Both onExitApp and onExit close the screen the same way.
                activity.closeScreen();
            }
        });

        webView.a("onExit", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onExit()");
                activity.closeScreen();
            }
        });

        // js dialog trigger
        webView.a("onShowDialog", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShowDialog()");
                showJsDialog(msg, callback);
            }
        });

        // open wechat
        webView.a("onOpenWechat", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onOpenWechat()");
                // Replies "1" before launching the fixed package, or "0" when it is not installed.
                if (PackageUtils.isInstalled("com.tencent.mm")) {
                    // installed
                    callback.a("1");
                    PackageUtils.launchApp(activity, "com.tencent.mm");
                } else {
                    callback.a("0");
                }
            }
        });

        // open QQ
        webView.a("onOpenQQ", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onOpenQQ() data:" + msg);
                if (PackageUtils.isInstalled("com.tencent.mobileqq")) {
                    // The "1" reply is sent before the "url" field is read, so a missing URL or
                    // failed start is not reported back; a missing field yields "" from optString.
                    callback.a("1");
                    try {
                        JSONObject jo = new JSONObject(msg);
                        String url = jo.optString("url");
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.a("0");
                }
            }
        });

        // 跳转
        webView.a("onJump", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onJump():" + msg);
                try {
                    // Only malformed JSON stops here; a null parse result is tolerated by
                    // handleJump.
                    JSONObject jo = new JSONObject(msg);
                    tagJsJump jsJump = JsonParser.fromJson(jo, tagJsJump.class);
                    handleJump(jsJump);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.a("onShowToast", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShowToast(" + msg + ")");
                try {
                    JSONObject jo = new JSONObject(msg);
                    String toastContent = jo.optString("msg");
                    // Missing "time" gives 0, which is passed on as the duration; an empty or
                    // missing "msg" shows nothing.
                    int toastDuration = jo.optInt("time");
                    if (!TextUtils.isEmpty(toastContent)) {
                        ToastHelper.getInstance().showText(toastContent, toastDuration);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.a("onRestoreSuccess", new b() {
            @Override
            public void a(String msg, f callback) {
                // Posts event 10 with zero arguments and null payload, and never replies to the
                // page.
                EventManager.getInstance().post(10, 0, 0, null);
            }
        });

        // copy text
        webView.a("onTextCopy", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onTextCopy(" + msg + ")");
                // Replies "1" when text was copied and "0" otherwise.
                int res = copyText(msg);
                callback.a("" + res);
            }
        });

        // share
        webView.a("onShare", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShare(" + msg + ")");
                activity.share(msg, callback);
            }
        });

        // show download button
        webView.a("onShowDownloadBtn", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShowDownloadBtn()");
                try {
                    // The parsed detail info goes to the activity; parse failures are printed and
                    // ignored.
                    tagLargeTaskDetaileInfo detailinfo = JsonParser.fromJson(msg, tagLargeTaskDetaileInfo.class);
                    activity.onTaskDetailLoaded(detailinfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.a("onWebReload", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onWebReload()");
                // Goes through reloadPage, so the handlers are registered again after the reload.
                reloadPage();
            }
        });

        webView.a("onGetConfig", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onGetConfig() data==" + msg);
                try {
                    JSONObject jo = new JSONObject(msg);
                    String key = jo.optString("key");
                    if (!TextUtils.isEmpty(key)) {
                        // Keys get a "web_" prefix, so "theme" reads "web_theme"; an unset key or
                        // an empty key replies "", while malformed JSON sends no reply.
                        String result = SharedPrefs.getInstance().getString("web_" + key, "");
                        callback.a(result);
                    } else {
                        callback.a("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.a("onSetConfig", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onSetConfig() data==" + msg);
                try {
                    JSONObject jo = new JSONObject(msg);
                    String key = jo.optString("key");
                    String value = jo.optString("value");
                    // An empty key or an empty value stores nothing, so the page cannot save an
                    // empty string; no reply is sent.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        SharedPrefs.getInstance().putString("web_" + key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        webView.a("onIsX5", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onIsX5()");
                // Replies "1" only when the web view exists and reports a non-null X5 extension.
                if (webView != null) {
                    if (webView.getX5WebViewExtension() != null) {
                        callback.a("1");
                    } else {
                        callback.a("0");
                    }
                } else {
                    callback.a("0");
                }
            }
        });

        webView.a("onShowLoading", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShowLoading()");
                // Defaults apply when a field is missing or the message is not JSON; e.g.
                // {"interceptLoading":1} yields showLoading(true, true).
                int interceptPage = 1;
                int interceptLoading = 0;
                try {
                    JSONObject jo = new JSONObject(msg);
                    interceptPage = jo.optInt("interceptPage", 1);
                    interceptLoading = jo.optInt("interceptLoading", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.showLoading(interceptPage == 1, interceptLoading == 1);
            }
        });
        webView.a("onHideLoading", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onHideLoading()");
                activity.hideLoading();
            }
        });
        webView.a("onShowLargeHB", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onShowLargeHB()");
                // Passes true, while onLoadLargeHB below passes false after storing new data.
                activity.loadLargeHBPic(true);
            }
        });
        webView.a("onLoadLargeHB", new b() {
            @Override
            public void a(String msg, f callback) {
                Logger.debug("tag", "js onLoadLargeHB():" + msg);
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject jo = new JSONObject(msg);
                        // Stores the parsed data in the shared AppConfig.largeHB before the
                        // activity loads the picture from it; empty or malformed messages leave it
                        // unchanged.
                        AppConfig.largeHB = JsonParser.fromJson(jo, tagLargeHB.class);
                        activity.loadLargeHBPic(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Handlers are registered after the reload call, matching the order in load().
     */
    public void reloadPage() {
        webView.reload();
        registerJsHandlers();
    }

    // @param data -> {"msg":"需要复制的字符串"}
    private int copyText(String data) {
        try {
            JSONObject jo = new JSONObject(data);
            String msg = jo.optString("msg");
            // Returns 1 only when a non-empty "msg" was copied; a missing field, empty text or
            // malformed JSON returns 0.
            if (!TextUtils.isEmpty(msg)) {
                // Devices below API 11 lack ClipData, so they use the older text-only clipboard
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);// 获取剪贴板管理器
                    ClipData clipData = ClipData.newPlainText("url", msg);
                    clip.setPrimaryClip(clipData);
                } else {
                    android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setText(msg);
                    }
                }
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void showJsDialog(String content, final f callback) {
        // Builds a dialog from tagJsDialog; the right button replies "1", the left and single
        // buttons reply "0", and back dismisses without reply only when backEnable is 1.
        try {
            JSONObject jo = new JSONObject(content);
            final tagJsDialog jsDialog = JsonParser.fromJson(jo, tagJsDialog.class);
            if (jsDialog != null) {
                final DialogHelper dialogHelper = new DialogHelper(activity);
                dialogHelper.createDialog(jsDialog.type, new DialogCallback() {
                    @Override
                    public void onLeftClick() {
                        dialogHelper.dismiss();
                        callback.a("0");
                    }

                    @Override
                    public void onRightClick() {
                        dialogHelper.dismiss();
                        callback.a("1");
                    }

                    @Override
                    public void onButtonClick() {
                        dialogHelper.dismiss();
                        callback.a("0");
                    }

                    @Override
                    public void onBackPressed() {
                        if (jsDialog.backEnable == 1) {
                            dialogHelper.dismiss();
                        }
                    }
                });
                // Cancelability follows backEnable, while outside touches never cancel, so the
                // page normally hears back through a button.
                if (jsDialog.backEnable == 1) {
                    dialogHelper.setCancelable(true);
                } else {
                    dialogHelper.setCancelable(false);
                }
                dialogHelper.setCanceledOnTouchOutside(false);

                if (jsDialog.title != null) {
                    // textType 0 sets plain text and any other value HTML; gravity 1 aligns left
                    // and any other value centers. A missing title becomes an empty one.
                    if (jsDialog.title.textType == 0) {
                        dialogHelper.setTitle(jsDialog.title.text);
                    } else {
                        dialogHelper.setTitleHtml(jsDialog.title.text);
                    }
                    if (jsDialog.title.gravity == 1) {
                        dialogHelper.setTitleGravity(Gravity.LEFT);
                    } else {
                        dialogHelper.setTitleGravity(Gravity.CENTER);
                    }

                } else {
                    dialogHelper.setTitle("");
                }

                // The content block applies the same textType and gravity rules as the title;
                // missing content becomes empty.
                if (jsDialog.content != null) {
                    if (jsDialog.content.textType == 0) {
                        dialogHelper.setContent(jsDialog.content.text);
                    } else {
                        dialogHelper.setContentHtml(jsDialog.content.text);
                    }
                    if (jsDialog.content.gravity == 1) {
                        dialogHelper.setContentGravity(Gravity.LEFT);
                    } else {
                        dialogHelper.setContentGravity(Gravity.CENTER);
                    }

                } else {
                    dialogHelper.setContent("");
                }

                // Type 1 uses oneBtn and type 2 uses leftBtn and rightBtn; other types set no
                // button text. Colors go through Color.parseColor, e.g. "#FF0000".
                switch (jsDialog.type) {
                    case 1:
                        dialogHelper.setButtonText(jsDialog.oneBtn.btnText);
                        if (!TextUtils.isEmpty(jsDialog.oneBtn.btnTextColor)) {
                            dialogHelper.setButtonTextColor(Color.parseColor(jsDialog.oneBtn.btnTextColor));
                        }
                        break;
                    case 2:
                        dialogHelper.setLeftButtonText(jsDialog.leftBtn.btnText);
                        if (!TextUtils.isEmpty(jsDialog.leftBtn.btnTextColor)) {
                            dialogHelper.setLeftButtonTextColor(Color.parseColor(jsDialog.leftBtn.btnTextColor));
                        }
                        dialogHelper.setRightButtonText(jsDialog.rightBtn.btnText);
                        if (!TextUtils.isEmpty(jsDialog.rightBtn.btnTextColor)) {
                            dialogHelper.setRightButtonTextColor(Color.parseColor(jsDialog.rightBtn.btnTextColor));
                        }
                        break;
                }
                dialogHelper.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker is created once and reconfigured for each request with a crop step and a fresh
     * temporary file name.
     */
    private void pickImage() {
        if (photoPicker == null) {
            photoPicker = new PicSelectHelper(activity);
        }

        ImageOption option = new ImageOption();
        option.requestCode = 0;
        option.maxSize = 200;
        option.fileName = PicSelectHelper.generateTempName();
        option.crop = true;

        photoPicker.setConfig(option, new CropCallback() {
            @Override
            public void onResult(CropResult result) {
                cropResult = result;
                // saved == 1 sends the cropped file's URI to the callback chosen by chooserMode;
                // otherwise a toast shows and the request is still completed with null or an empty
                // array.
                if (cropResult.saved == 1) {
                    Uri uri = Uri.fromFile(new File(cropResult.path));
                    if (chooserMode == 1) {
                        uriCallback.onReceiveValue(uri);
                    } else {
                        uriArrayCallback.onReceiveValue(new Uri[]{uri});
                    }
                } else {
                    showPickFailedToast();
                    if (chooserMode == 1) {
                        uriCallback.onReceiveValue(null);
                    } else {
                        uriArrayCallback.onReceiveValue(new Uri[0]);
                    }
                }
            }
        });
        photoPicker.startPick();
    }

    private void showPickFailedToast() {
        ToastHelper.getInstance().showText("选择图片失败", Toast.LENGTH_SHORT);
    }

    private void setUriCallback(ValueCallback<Uri> callback) {
        this.uriCallback = callback;
        // chooserMode must be set before pickImage, because the result callback and onPickerResult
        // read it to pick the callback.
        chooserMode = 1;
        pickImage();
    }

    private void setUriArrayCallback(ValueCallback<Uri[]> callback) {
        this.uriArrayCallback = callback;
        // Same order as setUriCallback, with mode 2 selecting the array callback.
        chooserMode = 2;
        pickImage();
    }

    /**
     * activity and openMode are stored before loadUrl so the callbacks it triggers find them; the
     * URL is joined to ApiConfig.baseUrl by DisplayUtils.buildUrl.
     */
    public void load(BaseActivity activity, String url, int openMode) {
        this.openMode = openMode;
        this.activity = activity;
        if (openMode != 1 && openMode != 3) {
            this.activity.showLoadingBar();
        }
        Logger.debug("tag", "loadUrl==" + url);
        webView.loadUrl(DisplayUtils.buildUrl(ApiConfig.baseUrl, url));
        registerJsHandlers();
    }

    /**
     * Returns false when there is no history, so the caller can run its own back handling instead.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void release() {

    }

    /**
     * Calls the page function "isZKWeb" with empty data; any reply, whatever it contains, marks
     * MainActivity as web-ready, and other activities ignore it.
     */
    public void checkZkWeb() {
        if (webView != null) {
            Logger.debug("viewWeb", "java call isZKWeb()");
            webView.a("isZKWeb", "", new f() {
                @Override
                public void a(String data) {
                    Logger.debug("viewWeb", "isZKWeb() onCallBack data:" + data);
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setWebReady();
                    }
                }
            });
        }
    }

    public void userBack() {
        if (webView != null) {
            Logger.debug("viewWeb", "java call userBack()");
            // Calls the page's "userBack" function and ignores its reply.
            webView.a("userBack", "", new f() {
                @Override
                public void a(String data) {

                }
            });
        }
    }

    public void pushJump(String url) {
        if (webView != null) {
            Logger.debug("viewWeb", "java call pushJump() data:" + url);
            // Sends the given URL as the data of the page's "userPushJump" function; the reply is
            // ignored.
            webView.a("userPushJump", url, new f() {
                @Override
                public void a(String data) {

                }
            });
        }
    }

    public void webRefresh() {
        if (webView != null) {
            Logger.debug("viewWeb", "java call webRefresh()");
            // Asks the page's "refresh" function to refresh itself rather than reloading the web
            // view.
            webView.a("refresh", "", new f() {
                @Override
                public void a(String data) {

                }
            });
        }
    }

    public void onPickerResult(int requestCode, int resultCode, Intent data) {
        // picker request codes carry 0xF in bits 16-19
        if ((requestCode & 0x000F0000) == 0x000F0000) {
            // For example 0x000F0001 masks to 0x000F0000 and is handled, while 0x00010000 is not;
            // a non-OK result answers the pending callback with null or an empty array.
            if (resultCode == Activity.RESULT_OK) {
                if (photoPicker != null) {
                    // OK results go to the picker, which later reports through the CropCallback
                    // set in pickImage.
                    photoPicker.onActivityResult(requestCode, data);
                }
            } else {
                Logger.debug("tag", "未选择图片");
                if (chooserMode == 1) {
                    uriCallback.onReceiveValue(null);
                } else {
                    uriArrayCallback.onReceiveValue(new Uri[0]);
                }
            }
        }
    }

    public void handleJump(tagJsJump jsJump) {
        if (jsJump != null) {
            // The title color is stored globally before the target opens and cleared when absent,
            // so a color from an earlier jump does not carry over.
            if (jsJump.data != null && !TextUtils.isEmpty(jsJump.data.titleBgColor)) {
                AppConfig.titleBgColor = jsJump.data.titleBgColor;
            } else {
                AppConfig.titleBgColor = null;
            }
            // Types 4 and 5 pass the whole jump as Gson JSON under "data"; an unlisted type opens
            // nothing but still applies the close or refresh flags below.
            switch (jsJump.type) {
                case 1:
                    ActivityNavigator.open(activity, AppTaskListActivity.class, null);
                    break;
                case 2:
                    ActivityNavigator.open(activity, PicTaskListActivity.class, null);
                    break;
                case 3:
                    ActivityNavigator.open(activity, SignTaskListActivity.class, null);
                    break;
                case 4: {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", new Gson().toJson(jsJump));
                    ActivityNavigator.open(activity, LargeTaskDetailActivity.class, bundle);
                    break;
                }
                case 5: {
                    Bundle bundle = new Bundle();
                    bundle.putString("data", new Gson().toJson(jsJump));
                    ActivityNavigator.open(activity, WebActivity.class, bundle);
                    break;
                }
                case 6:
                    ActivityNavigator.open(activity, SetActivity.class, null);
                    break;
                case 7:
                    try {
                        // Opens data.url outside the app; a null data or a failed start is caught
                        // and printed.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(jsJump.data.url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            if (jsJump.data != null) {
                // isCloseSelf takes precedence, so refreshFlag is only applied when the current
                // screen stays open.
                if (jsJump.data.isCloseSelf == 1) {
                    ActivityNavigator.finish(activity);
                } else if (jsJump.data.refreshFlag == 1) {
                    activity.setNeedWebRefresh(true);
                }
            }
        }
    }

    /**
     * The same X5 test that answers the page's onIsX5 handler, exposed as a boolean for native
     * callers.
     */
    public boolean hasX5Extension() {
        return (webView != null && webView.getX5WebViewExtension() != null);
    }
}
