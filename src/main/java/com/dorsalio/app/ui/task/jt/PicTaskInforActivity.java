/*
 * Shows the detail of one screenshot task for a downloadable app and takes the user through
 * download, install, launch and picture submission. isDataReady reads the ids from the intent, and
 * initData binds the views and registers this activity for AppLoader and EventManager callbacks.
 * loadData posts the ids to appTaskJtDetail and hands a response that has a download URL and
 * credential id to showTaskDetail. showTaskDetail stores the task in taskInfo, which the click
 * handler and most download callbacks read, then enqueues the download and refreshes its status,
 * so the AppLoader callbacks set the button labels from then on. A saved boolean keyed by IDTask +
 * CredentialID + IDJT, written when startShotTask launches the app, gates the open button that
 * leads to ChoicePicActivity.
 */
package com.dorsalio.app.ui.task.jt;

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
import com.dorsalio.app.ui.task.high.ChoicePicActivity;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives AppLoader download and install callbacks through DownloadListener; the EventListener
 * callback onEvent has an empty body.
 */
public class PicTaskInforActivity extends BaseActivity implements DownloadListener, EventListener {
    private ScrollView scrollContainer;
    private ImageView iconView;
    private TextView nameView, goldView, stepView;
    private TextView exampleView;
    private TextView openView;
    private PicViewer picViewer;
    private TextView downStatusView, openTipView;
    private ProgressBar downProgress;
    /**
     * Null until a detail response passes the checks in loadData; callbacks that can run earlier
     * check it before reading it.
     */
    private tagTaskDetailInfo taskInfo;

    private Handler handler;
    /**
     * Intent extras sent unchanged as IDTask and IDJT in the detail request; either may be empty,
     * but not both.
     */
    private String appId, jtId;
    /**
     * Built in initData with the handler from isDataReady and the status and tip views; it is told
     * about install checks and launches.
     */
    private TaskStatusHelper taskStatusHelper;

    @Override
    protected boolean isDataReady() {
        // Either id alone is enough to continue; only when both extras are empty is the screen
        // treated as not ready. The handler is created here because taskStatusHelper and
        // startShotTask both need it later.
        if (null != getIntent()) {
            appId = getIntent().getStringExtra("appId");
            jtId = getIntent().getStringExtra("jtId");
            if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(jtId)) {
                return false;
            }
            handler = new Handler();
            return true;
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskpic_openapp);
        // Registration must come before loadData enqueues the task, or early AppLoader and
        // download callbacks would not reach this activity; closeScreen undoes both.
        AppLoader.register(this);
        EventManager.getInstance().register(this);

        ((ViewTitle) findViewById(R.id.title)).setup(this, "", "深度任务详情");
        scrollContainer = findViewById(R.id.rootContainer);
        scrollContainer.setVisibility(View.INVISIBLE);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        goldView = findViewById(R.id.rmb);
        stepView = findViewById(R.id.taskStep);
        downStatusView = findViewById(R.id.downStatus);
        openView = findViewById(R.id.open);
        openTipView = findViewById(R.id.openTip);
        openTipView.setVisibility(View.GONE);
        downProgress = findViewById(R.id.downProgress);
        exampleView = findViewById(R.id.example);

        LinearLayout containerLL = findViewById(R.id.containerLL);
        // Only a screenWidth of 480 or less gets 25dp horizontal and 10dp bottom padding; wider
        // screens keep the layout's own padding.
        if (AppConfig.screenWidth <= 480) {
            int containerPaddingHorz = DisplayUtils.dpToPx(25.0F);
            containerLL.setPadding(containerPaddingHorz, 0, containerPaddingHorz, DisplayUtils.dpToPx(10.0F));
        }
        // The 4 is passed as is; the handler here is the one created in isDataReady.
        taskStatusHelper = new TaskStatusHelper(4, getApplicationContext(), handler, downStatusView, openTipView);
    }

    @Override
    protected void onDestroy() {
        // closeScreen unregisters too; repeating it here covers the activity being destroyed
        // without going through closeScreen.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }


    @Override
    protected void loadData() {
        // The tag and 1 match the arguments given to showNetTimeoutDialog on a timeout below.
        startLoadingBar("appTaskJtDetail", 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        params.put("IDJT", jtId);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskJtDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                stopLoadingBar();
                tagTaskDetailInfo info = JsonParser.fromJson(json, tagTaskDetailInfo.class);
                // Both fields are required because the download is enqueued by UrlDownload and
                // install callbacks are matched on CredentialID; on rejection the container stays
                // invisible.
                if (info == null || TextUtils.isEmpty(info.UrlDownload) || TextUtils.isEmpty(info.CredentialID)) {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                    return;
                }

                showTaskDetail(info);
            }

            @Override
            public void onFailure(JsonResponse resp, Request req) {
                stopLoadingBar();
                // Only error code 10 opens the timeout dialog with the failed request; other
                // failures just stop the loading bar.
                if (resp.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PicTaskInforActivity.this, "appTaskJtDetail", 1, req);
                }
            }
        });
    }

    private void showTaskDetail(tagTaskDetailInfo taskInfo) {
        this.taskInfo = taskInfo;
        // These values go into static AppConfig fields, so they are readable outside this activity
        // once a task has loaded.
        AppConfig.timeLimit = this.taskInfo.TimeLimit;
        //截图存放地址
        AppConfig.screenshotDirs = this.taskInfo.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(this.taskInfo.limitList);
        scrollContainer.setVisibility(View.VISIBLE);
        // On success the listener sets the bitmap itself; a failed load leaves the icon view
        // unchanged.
        ImageLoader.display(this.taskInfo.Logo, iconView, new ImageLoadListener() {
            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadFailed(String imageUri, View view, String error) {

            }
        });

        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), this.taskInfo.Title));
        goldView.setText(this.taskInfo.Gold);
        // Content is HTML and is rendered through Html.fromHtml rather than shown as raw text.
        stepView.setText(Html.fromHtml(this.taskInfo.Content));
        ClickListener listener = new ClickListener();
        openView.setOnClickListener(listener);
        downStatusView.setOnClickListener(listener);
        exampleView.setOnClickListener(listener);

        // Hiding the example link when there are no demo pictures means the example click branch
        // only runs with a non-empty list.
        if (this.taskInfo.DemoPicList == null || this.taskInfo.DemoPicList.size() < 1) {
            exampleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.taskInfo.NoticeMsg)) {
            showNoticeDialog(this.taskInfo.NoticeMsg);
        }

        // The UI is reset to the download state first, and refreshStatus then corrects it through
        // callbacks if the app is already downloaded or installed.
        taskStatusHelper.checkInstalled(this.taskInfo.CredentialID);
        downStatusView.setText("下载");
        setDownButtonState(true);
        setOpenButtonState(false);
        // The task carries IDTask and CredentialID; onInstalled later compares the installed
        // task's credential id with taskInfo.CredentialID.
        AppLoader.enqueue(new DownloadTask(this.taskInfo.UrlDownload).setTaskId(this.taskInfo.IDTask).setCredentialId(this.taskInfo.CredentialID));
        AppLoader.refreshStatus(this.taskInfo.UrlDownload);
    }

    /**
     * One instance serves the open, download-status and example views and branches on the clicked
     * view's id.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                // 0 and 5 start the download, 6 installs it, 8 starts the screenshot task
                switch (AppLoader.getStatus(taskInfo.UrlDownload)) {
                    case 0:
                    case 5:
                        AppLoader.start(taskInfo.UrlDownload);
                        // While downloading, the button loses its background and clickability;
                        // onDownloadReset, onDownloadComplete and onAppReady restore both through
                        // setDownButtonState(true).
                        if (downProgress.getVisibility() != View.VISIBLE) {
                            downProgress.setVisibility(View.VISIBLE);
                        }
                        downStatusView.setClickable(false);
                        downStatusView.setBackgroundResource(0);
                        break;
                    case 6:
                        AppLoader.install(taskInfo.UrlDownload);
                        break;
                    case 8:
                        startShotTask();
                        break;
                }
            } else if (v.getId() == R.id.open) {
                if (null != taskInfo) {
                    // The key concatenates three values with no separator, e.g. IDTask 12,
                    // CredentialID a.b and IDJT 3 give "12a.b3"; it is true only after
                    // startShotTask ran for this task.
                    if (AppLoader.getStatus(taskInfo.UrlDownload) == 8 && SharedPrefs.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, false)) {
                        Bundle data = new Bundle();
                        tagChoicePicModel modelData = new tagChoicePicModel();
                        // from and JTNum are fixed at 1; the model travels as a JSON string under
                        // "data", and request code 1 is what onActivityResult checks.
                        modelData.from = 1;
                        modelData.IDTask = taskInfo.IDTask;
                        modelData.IDJT = taskInfo.IDJT;
                        modelData.SubmitTip = taskInfo.SubmitTip;
                        modelData.JTNum = 1;
                        modelData.DemoPicList = taskInfo.DemoPicList;
                        data.putString("data", new Gson().toJson(modelData));
                        ActivityNavigator.startForResult(PicTaskInforActivity.this, ChoicePicActivity.class, 1, data);

                    } else {
                        ToastHelper.getInstance().showText("请先下载安装，且按要求完成任务！", Toast.LENGTH_SHORT);
                    }
                }
            } else if (v.getId() == R.id.example) {
                // The first tap only builds the viewer from all demo pictures, starting at index
                // 0; later taps reuse it and call show(0).
                if (picViewer == null) {
                    List<PicViewerItem> data = new ArrayList<PicViewerItem>();
                    int size = taskInfo.DemoPicList.size();
                    for (int i = 0; i < size; i++) {
                        tagPic demoPic = taskInfo.DemoPicList.get(i);
                        PicViewerItem item = new PicViewerItem();
                        item.url = demoPic.Src;
                        item.height = demoPic.High;
                        item.width = demoPic.Width;
                        data.add(item);
                    }
                    picViewer = new PicViewer(PicTaskInforActivity.this, data, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
            }
        }
    }


    /**
     * Dialog type 1 is used; both its button and the back key just dismiss it, and the message is
     * set through showRefuseSdTip.
     */
    private void showNoticeDialog(String msg) {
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
        dialog.showRefuseSdTip(msg);
        dialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // The picture viewer gets the back key first; only if it returns false is the screen
        // closed.
        if (picViewer != null && picViewer.handleBack()) {

        } else {
            onBack();
        }
    }

    @Override
    public void onBack() {
        closeScreen();
    }

    @Override
    public void closeScreen() {
        // Besides unregistering, leaving stops PicTaskManager, which startShotTask starts, and
        // cancels this task's URL in AppLoader; the cancel needs taskInfo for the URL.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        PicTaskManager.getInstance().stop();
        if (null != taskInfo) {
            AppLoader.cancel(taskInfo.UrlDownload);
        }
        ActivityNavigator.finish(this);
    }


    /**
     * Disabling only swaps in the gray background and leaves clickability as it was; the open
     * branch of ClickListener checks the status and saved flag itself and shows a toast when they
     * fail.
     */
    private void setOpenButtonState(boolean isEnable) {
        if (isEnable) {
            openView.setBackgroundResource(R.drawable.selector_shape_red);
            openView.setClickable(true);
        } else {
            openView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        }
    }

    /**
     * Unlike the open button, both background and clickability change here.
     */
    private void setDownButtonState(boolean isEnable) {
        if (isEnable) {
            downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
            downStatusView.setClickable(true);
        } else {
            downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatusView.setClickable(false);
        }
    }

    /**
     * Installs of other packages are ignored. For a match, the scroll view is moved to show the
     * bottom, e.g. LL 1800 high in a 1200-high scroll view gives scrollTo(0, 600), and then
     * taskStatusHelper is told.
     */
    private void onCredentialChecked(String credentialId) {
        if (credentialId.equals(taskInfo.CredentialID)) {
            LinearLayout ll = findViewById(R.id.LL);
            int totalHeight = ll.getHeight();
            int scrollViewHeight = scrollContainer.getHeight();
            if (totalHeight > scrollViewHeight) {
                scrollContainer.scrollTo(0, totalHeight - scrollViewHeight);
            }
            taskStatusHelper.onInstalled(this, credentialId);
        }
    }

    /**
     * Opens the task app (CredentialID is its package) and, after one second, starts the
     * screenshot monitor; the delay leaves time for the app to go to the background. The saved
     * flag is written right away, not when the delayed task runs.
     */
    public void startShotTask() {
        // Status code 4 is reported before launching; the same status codes are reported as 1 on
        // download start, 2 on completion and 3 on install.
        taskStatusHelper.updateStatus(taskInfo.CredentialID);
        AppUtils.reportTaskStatus(0, 4, taskInfo.IDTask);
        PackageUtils.launchApp(this, taskInfo.CredentialID);
        AppConfig.launchedPackage = taskInfo.CredentialID;
        ZhuanApplication.getInstance().markBackground();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance().showText("请按任务要求截图", Toast.LENGTH_LONG);
                PicTaskManager.getInstance().start(taskInfo.IDTask, taskInfo.AppName, taskInfo.CredentialID, getApplicationContext());
            }
        }, 1000);
        // The same key is read by the open click and by onAppReady, so the open button becomes
        // usable on the next onAppReady.
        SharedPrefs.getInstance().putBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen, for example from the launched app, refreshes the download
        // status so the callbacks bring the buttons back into line; onAppReady may show the tip
        // again.
        if (null != taskInfo) {
            AppLoader.refreshStatus(this.taskInfo.UrlDownload);
            openTipView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the ChoicePicActivity launch; RESULT_OK closes this screen as well,
        // going through closeScreen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onBack();
        }
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // Another download can start before this screen's details have loaded.
        if (taskInfo != null) {
            // The UI does nothing here; only the status report needs taskInfo.
            AppUtils.reportTaskStatus(0, 1, taskInfo.IDTask);
        }
    }

    public void onTaskAdded(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task, long total, long done) {
        // Neither task nor taskInfo is used, so the label and bar update whether or not details
        // have loaded.
        int progress = AppUtils.downloadPermille(done, total);
        downStatusView.setText(AppUtils.downloadProgressText(done, total));
        downProgress.setProgress(progress);
    }

    public void onDownloadPaused(DownloadTask task) {
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
        // Brings the screen back to the state showTaskDetail sets first, with the progress bar
        // also hidden.
        downStatusView.setText("下载");

        downProgress.setVisibility(View.INVISIBLE);
        setDownButtonState(true);
        setOpenButtonState(false);
    }

    @Override
    public void onConnecting(DownloadTask task) {
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        // The report needs taskInfo, but the button switches to install in any case.
        if (taskInfo != null) {
            AppUtils.reportTaskStatus(0, 2, taskInfo.IDTask);
        }
        downProgress.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装");
        setDownButtonState(true);
        setOpenButtonState(false);
    }

    @Override
    public void onInstallRequested(DownloadTask task) {

    }

    @Override
    public void onInstalling(DownloadTask task) {
        // While installing, the button keeps the red background but is not clickable.
        downProgress.setVisibility(View.INVISIBLE);
        downStatusView.setText("安装中");
        downStatusView.setClickable(false);
        downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
        setOpenButtonState(false);
    }


    @Override
    public void onError(DownloadTask task, DownloadError error) {
        // Error display is left entirely to AppUtils.showDownloadResult with the task and error.
        AppUtils.showDownloadResult(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // Another download's install can come before this screen's details have loaded.
        if (taskInfo == null) {
            return;
        }
        // onCredentialChecked acts only on a matching credential id, but status 3 is reported for
        // every install that arrives after details have loaded.
        onCredentialChecked(task.getCredentialId());
        AppUtils.reportTaskStatus(0, 3, taskInfo.IDTask);
    }


    public void onUninstalled(DownloadTask task) {

    }

    @Override
    public void onAppReady(DownloadTask task) {
        // The tip shows only when AppUtils.needsPermissionGuide returns true; onResume hides it
        // again.
        if (AppUtils.needsPermissionGuide()) {
            openTipView.setVisibility(View.VISIBLE);
        }
        downProgress.setVisibility(View.INVISIBLE);
        downStatusView.setText("打开应用");

        setDownButtonState(true);
        // The open button is enabled only once startShotTask has stored the flag for this task.
        if (taskInfo != null && SharedPrefs.getInstance().getBoolean(taskInfo.IDTask + taskInfo.CredentialID + taskInfo.IDJT, false)) {
            setOpenButtonState(true);
        } else {
            setOpenButtonState(false);
        }
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
    }

    public void onAppLaunched(DownloadTask task) {
        // Passes the launched task's credential id to taskStatusHelper, as startShotTask does for
        // this task's own id.
        taskStatusHelper.updateStatus(task.getCredentialId());
    }

}
