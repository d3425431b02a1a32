package com.dorsalio.app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.helper.ShareHelper;
import com.dorsalio.app.helper.WebPicSaver;
import com.dorsalio.app.model.tagLargeTaskDetaileInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.CircleLoading;
import com.dorsalio.app.ui.view.NetLoading;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.util.Logger;
import com.tbs.jsbridge.f;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the app's screens: the start hooks (isDataReady, initData, loadData), back (onBack)
 * and close (closeScreen), the loading bars, the stack of open screens, and the web page's
 * share and picture-saving entries.
 */
public class BaseActivity extends Activity {
    /** The screen last resumed, or null. */
    public static BaseActivity currentActivity;
    private static final List<BaseActivity> activityStack = new ArrayList<>();
    private NetLoading netLoading;
    private CircleLoading circleLoading;
    private boolean loadingShowing;
    private ShareHelper shareHelper;
    private ImageView largeHBView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack.add(this);
        if (!isDataReady()) {
            finish();
            return;
        }
        initData(savedInstanceState);
        loadData();
    }

    /** False ends the screen before it starts (its extras are missing). */
    protected boolean isDataReady() {
        return true;
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void loadData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (shareHelper != null) {
            shareHelper.checkShareResult();
        }
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Back (the back key and the title's back button): closes the screen unless overridden. */
    public void onBack() {
        closeScreen();
    }

    /** Closes the screen. */
    public void closeScreen() {
        finish();
    }

    public void onPageLoaded(boolean loaded, String url) {
    }

    public void onPermissionsGranted() {
    }

    public void recheckPermissionsOnResume() {
    }

    public void setNeedWebRefresh(boolean needWebRefresh) {
    }

    public void onLoginSuccess() {
    }

    public void startWelcomeLoading() {
    }

    public void stopWelcomeLoading() {
    }

    public void onEvent(int type, int arg1, int arg2, Object obj) {
    }

    public void onTitleChanged(String title) {
    }

    public void onTaskDetailLoaded(tagLargeTaskDetaileInfo info) {
    }

    /** The account leaves: the main screen logs out and logs in again (event 10). */
    public void onLogout() {
        EventManager.getInstance().post(10, 0, 0, null);
    }

    /** Closes every other screen. */
    public void finishAllActivities() {
        for (BaseActivity activity : new ArrayList<>(activityStack)) {
            if (activity != this) {
                activity.finish();
            }
        }
    }

    /** True when no screen but this one is open. */
    public boolean isActivityStackEmpty() {
        for (BaseActivity activity : activityStack) {
            if (activity != this && !activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /** Starts the top loading bar for a request; type 1, 2 or 3 blocks touches on that area. */
    public void startLoadingBar(String tag, int type) {
        getNetLoading().start(tag, type);
    }

    /** Ends the loading bar of the request tag, if it is that request's. */
    public void stopLoadingBar(String tag) {
        if (netLoading != null) {
            netLoading.stopByTag(tag);
        }
    }

    /** Shows the page's load progress bar at 0. */
    public void showLoadingBar() {
        getNetLoading().show();
    }

    public void setLoadingBarProgress(int progress) {
        getNetLoading().setProgress(progress);
    }

    public void stopLoadingBar() {
        if (netLoading != null) {
            netLoading.stop();
        }
    }

    private NetLoading getNetLoading() {
        if (netLoading == null) {
            netLoading = new NetLoading(this);
        }
        return netLoading;
    }

    /** The page's loading circle: blocking eats touches, cancellable lets back go on. */
    public void showLoading(boolean blocking, boolean cancellable) {
        if (circleLoading == null) {
            circleLoading = new CircleLoading(this);
        }
        circleLoading.show(blocking, cancellable);
        loadingShowing = true;
    }

    /** Hides the page's loading circle. */
    public void hideLoading() {
        if (circleLoading != null) {
            circleLoading.hide();
        }
        loadingShowing = false;
    }

    /** True while a loading circle that back may not cancel is shown. */
    public boolean isUncancellableLoadingShown() {
        return loadingShowing && !circleLoading.isCancellable();
    }

    /** A long press on the web page: a picture is offered for saving. */
    public boolean handleHitTest(WebView.HitTestResult result) {
        return new WebPicSaver(this).handleLongClick(result);
    }

    public void share(String params, f jsCallback) {
        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
        }
        shareHelper.share(params, jsCallback);
    }

    /**
     * The web page's large red packet (AppConfig.largeHB): true shows its picture over the screen
     * until tapped, false only fetches the picture ahead.
     */
    public void loadLargeHBPic(boolean show) {
        if (AppConfig.largeHB == null || TextUtils.isEmpty(AppConfig.largeHB.pic)) {
            return;
        }
        if (!show) {
            ImageLoader.load(AppConfig.largeHB.pic);
            return;
        }
        if (largeHBView == null) {
            largeHBView = new ImageView(this);
            largeHBView.setBackgroundResource(R.color.dim);
            largeHBView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
            addContentView(largeHBView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        largeHBView.setVisibility(View.VISIBLE);
        ImageLoader.display(AppConfig.largeHB.pic, largeHBView, null);
    }

    /** Whether this phone's model is one of the task's listed models. */
    public boolean isModelVersionSupported(List<String> models) {
        return models != null && models.contains(Build.MODEL);
    }

    /**
     * Back on a task screen: asks whether to give the task up. "放弃" gives it up (discardTask).
     */
    public void confirmDiscardTask(final String appId, final String taskType) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardTask(appId, taskType);
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
            }
        });
        dialog.showTaskInstalledOrLimited(false, false);
        dialog.show();
    }

    /**
     * Sends appTaskDiscard. Success dispatches event 7 and error -1 dispatches event 9, and both
     * then tear down and close. Other errors keep the user here.
     */
    protected void discardTask(final String appId, String taskType) {
        startLoadingBar("appTaskDiscard", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback(){
            @Override
            public void onSuccess(JSONObject json) {
                stopLoadingBar("appTaskDiscard");
                EventManager.getInstance().post(7, 3, 0, appId);
                closeScreen();
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar("appTaskDiscard");
                if(response.getErrorCode() == 10){
                    AppUtils.showNetTimeoutDialog(BaseActivity.this, "appTaskDiscard", 1, request);
                } else if (response.getErrorCode() == -1) {
                    EventManager.getInstance().post(9, 3, 0, appId);
                    closeScreen();
                }
            }
        });
    }

    public void logHttpError(String url, String message, int code) {
        Logger.warn(getClass().getSimpleName(), "api:" + url + ", code:" + code + ", " + message);
    }
}
