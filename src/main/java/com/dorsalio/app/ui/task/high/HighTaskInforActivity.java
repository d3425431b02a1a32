/*
 * Shows the detail screen of an app-install task and drives it through download, install, launch,
 * screenshots and submission. The intent extras read in isDataReady feed loadData, which posts
 * appId and taskType to the appTaskDetail endpoint. bindTaskDetail then stores the parsed result
 * in mTagTaskDetailInfo, which stays null until that request succeeds. AppLoader reports download
 * and install progress through the DownloadListener callbacks, which relabel the download button.
 * TaskClickListener dispatches taps on the download, open and example views by the loader's
 * current status. Launching the task app sets a SharedPrefs flag and starts PicTaskManager, and
 * the open button later opens ChoicePicActivity, whose OK result closes the screen.
 */
package com.dorsalio.app.ui.task.high;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.google.gson.Gson;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.picture.PicTaskManager;
import com.dorsalio.app.ui.TaskStatusHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves as both the download listener and the event listener, so every loader
 * callback below works on this screen's views and fields.
 */
public class HighTaskInforActivity extends BaseActivity implements DownloadListener, EventListener {

    /**
     * All three come from intent extras. An autoDown of exactly "1" asks for one automatic tap on
     * the download button, after which it is set to "0".
     */
    private String appId, taskType, autoDown;

    /**
     * Stays null until the detail request succeeds. Click listeners are attached only in
     * bindTaskDetail, so TaskClickListener reads it after it has been set.
     */
    private tagTaskDetailInfo mTagTaskDetailInfo;

    private ScrollView sv;
    private RelativeLayout extraTipRL;
    private TextView extraTipTV, nameTV, rmbTV, taskStepTV, downStatusTV, openTV, openTipTV;
    private ImageView iconIV;
    private ProgressBar pb;
    /**
     * Runs the delayed screenshot prompt and the delayed auto-download tap, and is also handed to
     * TaskStatusHelper.
     */
    private Handler handler;
    TaskStatusHelper statusManager;

    private TextView exampleTV;
    /**
     * Built on the first tap of the example view. onBackPressed offers the back key to it first.
     */
    private PicViewer picViewer;

    @Override
    protected boolean isDataReady() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            taskType = getIntent().getStringExtra("taskType");
            autoDown = getIntent().getStringExtra("autoDown");
            // The screen is rejected when appId or taskType is missing (taskType is parsed for every
            // status report).
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskType)) {
                return false;
            }
            // Created only once both required extras are present, so every later use of the
            // handler follows a successful check.
            handler = new Handler();
            return true;
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_hightask_openapp);

        // Both registrations are undone in closeScreen, which also closes the screen, or else
        // in onDestroy.
        EventManager.getInstance().register(this);
        AppLoader.register(this);
        ((ViewTitle)findViewById(R.id.title)).setup(this,"放弃","应用任务详情");

        sv = findViewById(R.id.rootContainer);
        // The content stays invisible until bindTaskDetail has data, so an empty task layout is
        // never shown.
        sv.setVisibility(View.INVISIBLE);
        extraTipRL = findViewById(R.id.paRL);
        extraTipTV = findViewById(R.id.signAward);
        iconIV = findViewById(R.id.icon);
        nameTV = findViewById(R.id.name);
        rmbTV = findViewById(R.id.rmb);
        taskStepTV = findViewById(R.id.taskStep);
        downStatusTV = findViewById(R.id.downStatus);
        openTV = findViewById(R.id.open);
        openTipTV = findViewById(R.id.openTip);
        openTipTV.setVisibility(View.GONE);
        pb = findViewById(R.id.downProgress);
        exampleTV = findViewById(R.id.example);
        LinearLayout llContainer = findViewById(R.id.containerLL);
        // Screens whose AppConfig.screenWidth is 480 or less get 25dp side padding and 10dp bottom
        // padding on the content column.
        if (AppConfig.screenWidth <= 480) {
            int padding = DisplayUtils.dpToPx(25.0F);
            llContainer.setPadding(padding, 0, padding, DisplayUtils.dpToPx(10.0F));
        }

        // Must come after downStatusTV and openTipTV are bound, because the helper receives those
        // two views.
        statusManager = new TaskStatusHelper(3, getApplicationContext(), handler,
                downStatusTV, openTipTV);
    }

    /**
     * Acts only when the installed credential equals the loaded task's CredentialID, so installs
     * of other packages are ignored. It scrolls to the bottom, then passes the install to
     * statusManager. Example: content 1500 px tall in a 1000 px scroll view gives scrollTo(0,
     * 500); content of 800 px is not scrolled.
     */
    private void scrollToCredential(String credential) {
        if (mTagTaskDetailInfo == null || !credential.equals(mTagTaskDetailInfo.CredentialID)) {
            return;
        }
        int childHeight = findViewById(R.id.ll).getHeight();
        int parentHeight = sv.getHeight();
        if (childHeight > parentHeight) {
            sv.scrollTo(0, childHeight - parentHeight);
        }
        statusManager.onInstalled(this, credential);
    }

    @Override
    protected void loadData() {
        if (TextUtils.isEmpty(appId)) {
            ActivityNavigator.finish(this);
            return;
        }
        // The tag "appTaskDetail" and the value 1 match the arguments later passed to
        // showNetTimeoutDialog on a timeout.
        startLoadingBar("appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback(){
            @Override
            public void onSuccess(JSONObject rawJsonObject) {
                stopLoadingBar();
                // A response that JsonParser cannot turn into tagTaskDetailInfo yields null and
                // ends in the same toast as a failed request.
                tagTaskDetailInfo info = JsonParser.fromJson(rawJsonObject, tagTaskDetailInfo.class);
                if (info != null) {
                    bindTaskDetail(info);
                } else {
                    // loading-error
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                // Error code 10 hands the original request to AppUtils.showNetTimeoutDialog, which
                // receives it again. Every other error only shows a toast.
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(HighTaskInforActivity.this, "appTaskDetail", 1, request);
                } else {
                    // loading-error
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * First publishes TimeLimit, ScreenshotsDir and the limitList check into the global AppConfig,
     * where other code reads them, then fills the views and registers the download. The buttons
     * are reset to the download state before enqueue and refreshStatus, so a status delivered
     * through the listener afterwards is not overwritten by the reset.
     */
    private void bindTaskDetail(tagTaskDetailInfo info) {
        mTagTaskDetailInfo = info;
        AppConfig.timeLimit = mTagTaskDetailInfo.TimeLimit;
        AppConfig.screenshotDirs = mTagTaskDetailInfo.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(info.limitList);

        sv.setVisibility(View.VISIBLE);
        // A blank tip hides the whole tip container, not just its text.
        if (!TextUtils.isEmpty(info.extraTaskTip)) {
            extraTipTV.setText(Html.fromHtml(info.extraTaskTip));
        } else {

            extraTipRL.setVisibility(View.GONE);
        }
        //应用图标显示
        ImageLoader.display(info.Logo, iconIV, new ImageLoadListener() {
            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                iconIV.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadFailed(String imageUri, View view, String message) {

            }
        });
        // The task title is inserted into the pictask_taskname format string.
        nameTV.setText(String.format(getResources().getString(R.string.pictask_taskname),
                info.Title));
        rmbTV.setText(info.Gold);
        taskStepTV.setText(Html.fromHtml(info.Content));
        // One listener instance serves all three views and tells them apart by view id.
        TaskClickListener listener = new TaskClickListener();

        openTV.setOnClickListener(listener);
        downStatusTV.setOnClickListener(listener);
        exampleTV.setOnClickListener(listener);

        // With no demo pictures the example view is hidden, so the example branch never iterates a
        // null or empty list.
        if (mTagTaskDetailInfo.DemoPicList == null || mTagTaskDetailInfo.DemoPicList.size() < 1) {
            exampleTV.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(info.NoticeMsg)) {
            showNoticeDialog(info.NoticeMsg);
        }
        statusManager.checkInstalled(info.CredentialID);
        downStatusTV.setText("下载");
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);

        // The task carries IDTask and CredentialID so that later callbacks can report stages by
        // task id and match installs by credential.
        AppLoader.enqueue(new DownloadTask(info.UrlDownload).setTaskId(info.IDTask).setCredentialId(info.CredentialID).setAutoStart(true));
        AppLoader.refreshStatus(info.UrlDownload);

        int status = AppLoader.getStatus(info.UrlDownload);
        // These are the same two statuses the download click branch acts on, so the synthetic tap
        // from autoTriggerDownload starts the download.
        if ((status == 0) || (status == 5)) {
            autoTriggerDownload();
        }
    }


    /**
     * Both the dialog button and the back key simply dismiss the dialog; the notice has no other
     * effect.
     */
    private void showNoticeDialog(String message) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showRefusePicTip(message);
        dialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Any pending download is cancelled before the task is given up (BaseActivity.discardTask).
     */
    private void discardTask() {
        if (mTagTaskDetailInfo != null) {
            AppLoader.cancel(mTagTaskDetailInfo.UrlDownload);
        }
        discardTask(appId, taskType);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picture viewer; the give-up dialog appears only when the
        // viewer does not consume the key.
        if (picViewer != null && picViewer.handleBack()) {
            return;
        }
        onBack();
    }

    @Override
    public void onBack() {
        // In the confirmation dialog, the left button gives up the task through discardTask and
        // the right button only dismisses.
        final DialogHelper dialog = new DialogHelper(HighTaskInforActivity.this);
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardTask();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
            }
        };
        dialog.createDialog(2, callback);

        if (mTagTaskDetailInfo != null) {
            // The dialog variant depends on whether a credential is already saved (installed) or
            // its download runs (status 2).
            if (PackageUtils.isInstalled(mTagTaskDetailInfo.CredentialID)) {
                dialog.showTaskInstalledOrLimited(true, false);
            } else if (AppLoader.getStatus(mTagTaskDetailInfo.UrlDownload) == 2) {
                dialog.showTaskInstalledOrLimited(false, true);
            } else {
                dialog.showTaskInstalledOrLimited(false, false);
            }
        } else {
            // Before the detail has loaded there is neither a credential nor a download URL, so
            // the plain variant is shown.
            dialog.showTaskInstalledOrLimited(false, false);
        }

        dialog.show();
    }

    @Override
    public void closeScreen() {
        // This unregisters listeners, stops the screenshot monitor, cancels the download and closes
        // the screen. It is used after discard and after a successful submit.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        PicTaskManager.getInstance().stop();

        if (mTagTaskDetailInfo != null) {
            AppLoader.cancel(mTagTaskDetailInfo.UrlDownload);
        }
        ActivityNavigator.finish(HighTaskInforActivity.this);
    }

    @Override
    protected void onDestroy() {
        // A screen closed otherwise (the logout closes every screen) stops listening as well.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Background and clickability are set together, so a gray open button also ignores taps.
     */
    private void setOpenButtonEnabled(boolean enabled) {
        if (enabled) {
            openTV.setBackgroundResource(R.drawable.selector_shape_red);
            openTV.setClickable(true);
        } else {
            openTV.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            openTV.setClickable(false);
        }
    }

    /**
     * Same pairing for the download button. onInstalling instead keeps the red background while
     * making the button unclickable.
     */
    private void setDownButtonEnabled(boolean enabled) {
        if (enabled) {
            downStatusTV.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusTV.setClickable(true);
        } else {
            downStatusTV.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusTV.setClickable(false);
        }
    }

    /* DownloadListener implementation */
    @Override
    public void onConnecting(DownloadTask task) {
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // taskType must be a numeric string here, or Integer.valueOf throws. The same applies to
        // every reportTaskStatus call; stages 1 to 4 are download start, complete, installed and
        // launched.
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long totalSize, long currentPos) {
        // The bar value and the label text are both derived by AppUtils from the same currentPos
        // and totalSize pair.
        int progress = AppUtils.downloadPermille(currentPos, totalSize);
        downStatusTV.setText(AppUtils.downloadProgressText(currentPos, totalSize));
        pb.setProgress(progress);
    }

    /**
     * Returns the buttons to the state bindTaskDetail sets before enqueueing, and hides the
     * progress bar.
     */
    @Override
    public void onDownloadReset(DownloadTask task) {
        downStatusTV.setText("下载");
        pb.setVisibility(View.INVISIBLE);
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);
    }

    public void onTaskCancelled(DownloadTask task) {
    }

    public void onTaskPaused(DownloadTask task) {
    }

    public void onTaskRemoved(DownloadTask task) {
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        // Reports stage 2 with the task's id, then offers the install label. Tapping that label
        // acts on whatever status the loader then reports.
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 2, task.getTaskId());
        pb.setVisibility(View.INVISIBLE);
        downStatusTV.setText("安装");
        setDownButtonEnabled(true);
        setOpenButtonEnabled(false);
    }

    /**
     * Uses the same hold-install check as the download button's install branch: when a
     * hold-install bitmap exists, the dialog shows it instead of installing directly.
     */
    @Override
    public void onInstallRequested(DownloadTask task) {
        Bitmap holdInstallBitmap = AppUtils.getHoldInstallBitmap();
        if (holdInstallBitmap != null) {
            AppUtils.showHoldInstallDialog(HighTaskInforActivity.this, holdInstallBitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        pb.setVisibility(View.INVISIBLE);
        downStatusTV.setText("安装中");
        downStatusTV.setClickable(false);
        downStatusTV.setBackgroundResource(R.drawable.selector_shape_red);
        setOpenButtonEnabled(false);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.showDownloadResult(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String credentialId) {
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 3, task.getTaskId());
        scrollToCredential(task.getCredentialId());
    }

    @Override
    public void onAppReady(DownloadTask task) {
        // The permission tip stays visible until onResume hides it again.
        if (AppUtils.needsPermissionGuide()) {
            openTipTV.setVisibility(View.VISIBLE);
        }

        pb.setVisibility(View.INVISIBLE);
        downStatusTV.setText("打开应用");
        setDownButtonEnabled(true);
        //如果点击过，按钮变亮
        if (mTagTaskDetailInfo != null && SharedPrefs.getInstance().
                getBoolean(mTagTaskDetailInfo.IDTask + mTagTaskDetailInfo.CredentialID + mTagTaskDetailInfo.IDJT, false)) {
            setOpenButtonEnabled(true);
        } else {
            setOpenButtonEnabled(false);
        }
    }

    public void onTaskUpdated(DownloadTask task) {
        // The helper's pending status for this credential is dropped. No loader event calls this;
        // launchTask drops it itself.
        statusManager.updateStatus(task.getCredentialId());
    }

    @Override
    public void onEvent(int type, int taskType, int arg2, Object obj) {
    }

    /**
     * Inner class that reads the activity's fields directly, including mTagTaskDetailInfo, which
     * bindTaskDetail has set before attaching it.
     */
    class TaskClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                // The download button acts on the loader status. 0 and 5 take the download/progress
                // branch, 6 starts the install (or shows the hold-install dialog), and 8 launches
                // the task. Any other status does nothing on click.
                int status = AppLoader.getStatus(mTagTaskDetailInfo.UrlDownload);
                if (status == 0 || status == 5) {
                    AppLoader.start(mTagTaskDetailInfo.UrlDownload);
                    if (pb.getVisibility() != View.VISIBLE) {
                        pb.setVisibility(View.VISIBLE);
                    }
                    // While the download runs, the button can't be tapped and has no background.
                    // onDownloadComplete or onDownloadReset restore it.
                    downStatusTV.setClickable(false);
                    downStatusTV.setBackgroundResource(0);
                } else if (status == 6) {
                    Bitmap holdInstallBitmap = AppUtils.getHoldInstallBitmap();
                    if (holdInstallBitmap != null) {
                        AppUtils.showHoldInstallDialog(HighTaskInforActivity.this, holdInstallBitmap);
                    } else {
                        AppLoader.install(mTagTaskDetailInfo.UrlDownload);
                    }
                } else if (status == 8) {
                    startTaskFlow();
                }
            } else if (v.getId() == R.id.open) {
                // Fast repeated taps are dropped, as are taps before the detail has loaded.
                if (AppUtils.isFastRepeatClick() || mTagTaskDetailInfo == null) {
                    return;
                }
                // Submitting needs both loader status 8 and the launch flag written by
                // startTaskFlow; otherwise a toast explains the requirement.
                if ((AppLoader.getStatus(mTagTaskDetailInfo.UrlDownload) != 8)
                        || !SharedPrefs.getInstance().getBoolean(mTagTaskDetailInfo.IDTask + mTagTaskDetailInfo.CredentialID
                                + mTagTaskDetailInfo.IDJT, false)) {
                    ToastHelper.getInstance().showText("请先下载安装，且按要求完成任务！", Toast.LENGTH_SHORT);
                    return;
                }

                // The server-supplied Toast text is shown when fewer screenshots than OpenTime
                // have been counted.
                if (!isScreenshotEnough()) {
                    ToastHelper.getInstance().showText(mTagTaskDetailInfo.Toast,
                            Toast.LENGTH_SHORT);
                    return;
                }
                tagChoicePicModel data = new tagChoicePicModel();
                data.from = 2;
                data.IDTask = mTagTaskDetailInfo.IDTask;
                data.IDJT = mTagTaskDetailInfo.IDJT;
                data.SubmitTip = mTagTaskDetailInfo.SubmitTip;
                data.JTNum = 1;
                data.DemoPicList = mTagTaskDetailInfo.DemoPicList;
                // The payload travels as Gson JSON in the "data" extra. Request code 1 matches the
                // check in onActivityResult, where RESULT_OK closes this screen.
                String jsonString = new Gson().toJson(data);
                Bundle bundle = new Bundle();
                bundle.putString("data", jsonString);
                ActivityNavigator.startForResult(HighTaskInforActivity.this, ChoicePicActivity.class, 1, bundle);

            } else if (v.getId() == R.id.example) {
                // The first tap builds the viewer from DemoPicList, copying Src, High and Width
                // into each item. Later taps reuse it with show(0).
                if (picViewer == null) {
                    List<PicViewerItem> picViewerItems = new ArrayList<>();
                    int total = mTagTaskDetailInfo.DemoPicList.size();
                    for (int i = 0; i < total; i++) {
                        tagPic pic = mTagTaskDetailInfo.DemoPicList.get(i);
                        PicViewerItem item = new PicViewerItem();
                        item.url = pic.Src;
                        item.height = pic.High;
                        item.width = pic.Width;
                        picViewerItems.add(item);
                    }
                    picViewer = new PicViewer(HighTaskInforActivity.this, picViewerItems, 0,
                            AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
            }
        }
    }

    /**
     * Reached from the download button when the loader status is 8.
     */
    public void startTaskFlow() {
        launchTask();
        // The flag is written after launchTask posts its delayed runnable. Its key must stay
        // identical to the reads in onAppReady and the open button, or the open button never
        // lights up.
        SharedPrefs.getInstance().putBoolean(mTagTaskDetailInfo.IDTask + mTagTaskDetailInfo.CredentialID + mTagTaskDetailInfo.IDJT, true);
    }

    /**
     * Order of steps: drop the helper's pending status, report stage 4, launch the package, record
     * it in AppConfig.launchedPackage, then mark the application as backgrounded before scheduling
     * the prompt.
     */
    private void launchTask() {
        statusManager.updateStatus(mTagTaskDetailInfo.CredentialID);
        AppUtils.reportTaskStatus(Integer.valueOf(taskType), 4, mTagTaskDetailInfo.IDTask);
        PackageUtils.launchApp(HighTaskInforActivity.this, mTagTaskDetailInfo.CredentialID);
        AppConfig.launchedPackage = mTagTaskDetailInfo.CredentialID;
        ZhuanApplication.getInstance().markBackground();
        // The one-second delay comes after markBackground. The screenshot prompt and
        // PicTaskManager.start then run while the launched task app is taking focus, not on this
        // screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance().showText("请按任务要求截图", Toast.LENGTH_LONG);
                PicTaskManager.getInstance().start(mTagTaskDetailInfo.IDTask, mTagTaskDetailInfo.AppName,
                        mTagTaskDetailInfo.CredentialID, getApplicationContext());
            }
        }, 1000);
    }

    /**
     * A one-shot action: autoDown is set to "0" before posting, so a second bindTaskDetail call
     * does not tap again. The delayed performClick goes through TaskClickListener like a real tap.
     */
    private void autoTriggerDownload() {
        if (!TextUtils.isEmpty(autoDown) && autoDown.equals("1")) {
            autoDown = "0";
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downStatusTV.performClick();
                }
            }, 200);
        }
    }

    // 判定截图是否达标
    private boolean isScreenshotEnough() {
        // Compares the count saved under "picmonitor_" plus the CredentialID with OpenTime.
        // Example: with OpenTime 3, a count of 2 fails and 3 passes. A missing key reads as 0, so
        // an OpenTime of 0 always passes.
        boolean pictureEnough = false;
        if (mTagTaskDetailInfo == null) {
            return false;
        }
        int currentCount = SharedPrefs.getInstance().getInt("picmonitor_" + mTagTaskDetailInfo.CredentialID, 0);
        if (currentCount >= mTagTaskDetailInfo.OpenTime) {
            pictureEnough = true;
        }
        return pictureEnough;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("tag", "aty onResume");
        if (mTagTaskDetailInfo != null) {
            // Each resume after the detail has loaded asks the loader to re-report its status, so
            // the buttons reflect installs or launches that happened elsewhere, and the permission
            // tip is hidden.
            AppLoader.refreshStatus(mTagTaskDetailInfo.UrlDownload);
            openTipTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLogout() {
        super.onLogout();
        if (mTagTaskDetailInfo != null) {
            int status = AppLoader.getStatus(mTagTaskDetailInfo.UrlDownload);
            // After the base logout handling, a download whose loader status is 6 is handed to the
            // installer.
            if (status == 6) {
                AppLoader.install(mTagTaskDetailInfo.UrlDownload);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the ChoicePicActivity request with an OK result closes the screen; any other result
        // leaves it open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            closeScreen();
        }
    }
}
