/*
 * A screen for a download-and-open task: loadData posts appId and taskType to appTaskDetail, and
 * showTaskDetail fills the views and enqueues the download with AppLoader, keyed by its download
 * URL. The user copies a keyword, which enables the start button; a click then branches on the
 * AppLoader status to start the download, install it or open the app, and opening records the task
 * in MonitorManager. The page is both a DownloadListener and an EventListener, and AppLoader
 * callbacks and monitor events drive the button, the progress bar and checkPendingReward, which
 * shows the reward dialog at most once per page through rewardShown. Leaving goes through a
 * confirm dialog, a server discard and closeScreen, which unregisters both listeners, cancels the
 * download and resets the monitor.
 */
package com.dorsalio.app.ui.task.high;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformDownAty extends BaseActivity implements DownloadListener, EventListener {
    /**
     * Both values come from the intent in isDataReady; taskType is also matched against event
     * arguments and the monitor's current task.
     */
    private String appId;
    private int taskType;

    private ScrollView rootContainer;
    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView tipView;
    private ImageView lineView;
    private TextView stepView;
    private TextView copyKeywordsView;
    private TextView startButton;
    private ImageView arrow1View;
    private ImageView arrow2View;
    private ProgressBar progressBar;

    /**
     * Null until appTaskDetail succeeds; closeScreen, discardTask and onPackageEvent check it,
     * while the click listener relies on being attached only in showTaskDetail.
     */
    private tagTaskDetailInfo taskInfo;

    /**
     * One animation instance is shared by both arrows; arrow1 is cleared before arrow2 starts it.
     */
    private TranslateAnimation arrowAnimation;

    private Handler handler;

    /**
     * 用户是否点击【开始任务】
     */
    private boolean startClicked;

    /**
     * 任务完成对话框是否已弹出，避免执行太多次checkPendingReward造成重复弹窗
     */
    private boolean rewardShown;

    @Override
    protected boolean isDataReady() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            String taskTypeStr = getIntent().getStringExtra("taskType");
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskTypeStr)) {
                return false;
            }
            // Integer.valueOf throws NumberFormatException when "taskType" is not numeric; a
            // missing appId or taskTypeStr ends the screen above.
            taskType = Integer.valueOf(taskTypeStr);
            // The Handler is created only once the extras are valid, and it binds to the looper of
            // the thread running isDataReady; openAppForTask uses it for the delayed toast.
            handler = new Handler();
            return true;
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_platform_down);

        // 注册事件分发器
        EventManager.getInstance().register(this);
        // 注册下载控制器
        AppLoader.register(this);

        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "放弃", "应用任务详情");

        rootContainer = findViewById(R.id.rootContainer);
        // Kept hidden until showTaskDetail, so the unfilled layout is never seen; a failed or
        // unparsable detail request leaves it hidden.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        rmbView = findViewById(R.id.rmb);
        tipView = findViewById(R.id.taskTip);
        lineView = findViewById(R.id.line);
        stepView = findViewById(R.id.taskStep);
        copyKeywordsView = findViewById(R.id.copyKeywords);
        startButton = findViewById(R.id.taskStart);

        arrow1View = findViewById(R.id.arrow1);
        arrow2View = findViewById(R.id.arrow2);
        // Shown only after the keyword is copied, pointing at the start button.
        arrow2View.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.downProgress);
        // The cast needs translateh to load as a TranslateAnimation; a resource that loads as
        // another Animation type would throw ClassCastException here.
        arrowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
    }

    @Override
    protected void loadData() {
        // 获取任务详情
        startLoadingBar("appTaskDetail", 1);
        Map<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        // The int is sent as its decimal string, e.g. 3 becomes "3".
        params.put("ForAppTaskType", "" + taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The loading bar is stopped before parsing, so it closes on both the parsed and
                // the unparsable path.
                stopLoadingBar();
                tagTaskDetailInfo taskDetailInfo = JsonParser.fromJson(json, tagTaskDetailInfo.class);
                if (taskDetailInfo != null) {
                    showTaskDetail(taskDetailInfo);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                // Only error code 10 offers the timeout dialog with the request; any other failure
                // just stops the bar.
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PlatformDownAty.this, "appTaskDetail", 1, request);
                }
            }
        });
    }

    private void showTaskDetail(tagTaskDetailInfo taskDetail) {
        this.taskInfo = taskDetail;

        // These are process-wide fields on AppConfig, so loading a task detail changes them for
        // any other code that reads them.
        AppConfig.screenshotDirs = taskInfo.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(taskInfo.limitList);

        // logo,名称,奖励,任务提示,任务步骤,复制关键字说明,复制关键字箭头显示状态
        rootContainer.setVisibility(View.VISIBLE);
        // The failure callback is empty, so on a failed load the icon keeps whatever drawable the
        // layout gave it.
        ImageLoader.display(taskInfo.Logo, iconView, new ImageLoadListener() {
            @Override
            public void onLoadComplete(String url, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadFailed(String url, View view, String failReason) {
            }
        });
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        rmbView.setText(taskInfo.Gold);
        // The tip text and its divider line are hidden together when there is no tip.
        if (!TextUtils.isEmpty(taskInfo.Tips)) {
            tipView.setText(taskInfo.Tips);
        } else {
            tipView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        // Content is rendered as HTML, so markup from the server shows as styled text.
        stepView.setText(Html.fromHtml(taskInfo.Content));

        /*
          设置本页面任务属性
         */
        copyKeywordsView.setText(String.format("复制关键字：%s", taskInfo.SearchKey));
        startButton.setText("开始任务");
        progressBar.setProgress(0); // 文件下载进度
        progressBar.setVisibility(View.INVISIBLE); // 默认隐藏

        // The download URL is the task's identity in AppLoader: resume, getStatus, start, install
        // and cancel later all pass the same URL.
        AppLoader.enqueue(new DownloadTask(taskInfo.MarketInfo.DownloadUrl)
                .setPackageName(taskInfo.MarketInfo.PackageName)
                .setCredentialId(taskInfo.CredentialID)
                .setTaskId(taskInfo.IDTask)
                .setAutoStart(true));

        // 为【复制关键字】和【开始任务】添加点击事件
        CopyOrStartClickListener listener = new CopyOrStartClickListener();
        // One listener serves both views and tells them apart by view id.
        copyKeywordsView.setOnClickListener(listener);
        startButton.setOnClickListener(listener);

        arrow1View.startAnimation(arrowAnimation);

        // 默认灰色【开始任务】按钮不可执行
        setStartButtonState(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // 回到本页面时，更改【开始任务】状态为【继续任务】
        if (startClicked) {
            startButton.setText("继续任务");
            startButton.setClickable(true);
            // 继续下载
            if (taskInfo != null && taskInfo.MarketInfo != null) {
                AppLoader.resume(taskInfo.MarketInfo.DownloadUrl);
            }
        }
        // 检查当前任务是否已完成
        checkPendingReward();
    }

    /**
     * Background and clickability are switched together here; other paths such as onProgress and
     * onInstalling set them separately.
     */
    private void setStartButtonState(boolean clickable) {
        if (clickable) {
            startButton.setBackgroundResource(R.drawable.selector_shape_red);
            startButton.setClickable(true);
        } else {
            startButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            startButton.setClickable(false);
        }
    }

    class CopyOrStartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.copyKeywords) {
                arrow1View.clearAnimation();
                arrow1View.setVisibility(View.INVISIBLE);
                // Copying is what first makes the start button clickable and moves the pointer
                // arrow from arrow1 to arrow2.
                AppUtils.copyToClipboard(taskInfo.SearchKey, "复制关键字成功，点击【开始任务】");
                setStartButtonState(true);
                arrow2View.setVisibility(View.VISIBLE);
                arrow2View.startAnimation(arrowAnimation);
            } else if (v.getId() == R.id.taskStart) {
                // The flag is set before any branch, so even the old-version dialog path counts as
                // started for onRestart and the download callbacks.
                startClicked = true;
                if (PackageUtils.isInstalled(taskInfo.CredentialID)) {
                    // The key is written in onPackageEvent when the credential package is added;
                    // with no record the value reads as 0L.
                    long installTime = SharedPrefs.getInstance().getLong("firstTime_" + taskInfo.CredentialID, 0L);
                    long lastTime = AppUtils.getAppInstallTime(getApplicationContext(), taskInfo.CredentialID);
                    // The stored and current install times must be equal, e.g. 1000 and 1000
                    // continue, while 1000 and 2000 mean a reinstall elsewhere and lead to the
                    // uninstall dialog.
                    if (installTime == lastTime) {
                        startOrContinueDownload();
                    } else {
                        // 版本有变化，需要卸载重新安装
                        showOldVersionDialog();
                    }
                } else {
                    startOrContinueDownload();
                }
            }
        }
    }

    private void startOrContinueDownload() {
        // Only statuses 0, 5, 6 and 8 lead anywhere; any other value makes the click do nothing.
        int state = AppLoader.getStatus(taskInfo.MarketInfo.DownloadUrl);
        Logger.debug("tag", "state===" + state);
        if (state == 0 || state == 5) {
            // 开始下载并显示进度
            AppLoader.start(taskInfo.MarketInfo.DownloadUrl);
            if (progressBar.getVisibility() == View.INVISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The button is disabled and its background cleared while downloading; onDownloadStart
            // may enable it again and onProgress disables clicks on every update.
            startButton.setClickable(false);
            startButton.setBackgroundResource(0);
        } else if (state == 6) {
            // 执行安装流程
            Bitmap bitmap = AppUtils.getHoldInstallBitmap();
            // When a hold-install image exists, a guide dialog is shown instead of starting the
            // install directly; the same choice is made in onInstallRequested.
            if (bitmap != null) {
                AppUtils.showHoldInstallDialog(this, bitmap);
            } else {
                AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
            }
        } else if (state == 8) {
            // 打开应用开始任务
            openAppForTask();
        }
    }

    private void openAppForTask() {
        // Status 4 is reported before the task record is written and the app is opened.
        AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
        recordTaskStart();
        // When JumpDetail is 0 openMarket is not called at all; otherwise launchApp runs only if
        // openMarket returns false.
        if (taskInfo.MarketInfo.JumpDetail == 0 || !AppUtils.openMarket(this, taskInfo.MarketInfo.PackageName, taskInfo.CredentialID)) {
            PackageUtils.launchApp(PlatformDownAty.this, taskInfo.MarketInfo.PackageName);
        }
        // 延时一秒显示toast
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance().showText("请按任务要求截图", Toast.LENGTH_LONG);
            }
        }, 1000L);
    }

    /**
     * 构建TaskInfo并启动监听器
     */
    private void recordTaskStart() {
        // 沿用同一未完成任务已记录的耗时，否则置为0
        TaskInfo currentTask = MonitorManager.getInstance().getCurrentTask();
        int usedTime = 0;
        // Elapsed time carries over only for the same task id and type while still unfinished,
        // e.g. a record with experienceTime 120 and status 0 makes the new record start at 120.
        if (currentTask != null
                && currentTask.taskId.equals(taskInfo.IDTask)
                && currentTask.taskType == taskType
                && currentTask.status == 0) { // 只有未完成
            usedTime = currentTask.experienceTime;
        }

        // 存储任务信息
        TaskInfo task = new TaskInfo();
        task.taskId = this.taskInfo.IDTask;
        task.experienceTime = usedTime; // 耗时
        task.taskName = this.taskInfo.AppName;
        task.gold = this.taskInfo.Gold;
        task.taskType = taskType;
        // openTime is reset on every open, even when elapsed time is carried over, so
        // experienceTime and openTime together describe the time spent.
        task.openTime = System.currentTimeMillis();
        // requiredTime comes from the detail's OpenTime and extraPackageName from CredentialID, so
        // the monitor tracks both packages.
        task.requiredTime = this.taskInfo.OpenTime;
        task.extraPackageName = this.taskInfo.CredentialID;
        task.status = 0;
        task.packageName = this.taskInfo.MarketInfo.PackageName;
        // The new record replaces any current task before the monitor is enabled, so monitoring
        // starts with this task.
        MonitorManager.getInstance().setCurrentTask(task);

        // 启动监听
        MonitorManager.getInstance().enableMonitor();
    }

    private void showOldVersionDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        // Here the right button uninstalls the credential package and the left only dismisses; the
        // task itself stays open.
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                PackageUtils.uninstallApp(PlatformDownAty.this, taskInfo.CredentialID);
            }
        });
        dialog.setTitle("任务提示");
        dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
        dialog.setLeftButtonRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonText("立即卸载");
        dialog.setRightButtonTextColor(getResources().getColor(R.color.purple_42a5f5));
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Discarding cancels the download first, then asks the server; on success the page closes
     * through closeScreen.
     */
    private void discardTask() {
        // 取消下载
        if (taskInfo != null) {
            // The download is cancelled before the request, so it stays cancelled even when the
            // discard request fails.
            AppLoader.cancel(taskInfo.MarketInfo.DownloadUrl);
        }
        startLoadingBar("appTaskDiscard", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", "" + taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                stopLoadingBar("appTaskDiscard");
                // Success posts event 7 and error code -1 posts event 9, each with appId, and both
                // close the page; other failures leave it open.
                EventManager.getInstance().post(7, 3, 0, appId);
                closeScreen();
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar("appTaskDiscard");
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PlatformDownAty.this, "appTaskDiscard", 1, request);
                } else if (response.getErrorCode() == -1) {
                    // 通知其它相关页面
                    EventManager.getInstance().post(9, 3, 0, appId);
                    closeScreen();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the same confirm dialog as onBack.
        onBack();
    }

    @Override
    public void onBack() {
        final DialogHelper dialog = new DialogHelper(this);
        // Unlike the uninstall dialog, the left button here is the one that acts: it discards the
        // task.
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardTask();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
            }
        });
        dialog.showTaskInstalledOrLimited(false, false);
        dialog.show();
    }

    @Override
    public void closeScreen() {
        // 释放监听事件
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        // 取消下载
        if (taskInfo != null) {
            AppLoader.cancel(taskInfo.MarketInfo.DownloadUrl);
        }
        // 重置当前任务
        MonitorManager.getInstance().reset();
        ActivityNavigator.finish(this);
    }

    @Override
    protected void onDestroy() {
        // A screen closed otherwise (the logout closes every screen) stops listening as well.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(int type, int taskType, int arg2, Object obj) {
        // The parameter taskType shadows the field, so this.taskType is the page's own task type;
        // only type 2 events for it are handled.
        if (type == 2 && taskType == this.taskType) {
            // 检查是否显示任务完成对话框
            checkPendingReward();
        }
    }

    /**
     * 检查当前任务是否已完成，已完成时弹出奖励对话框
     */
    private synchronized void checkPendingReward() {
        if (rewardShown) return;
        if (!TextUtils.isEmpty(appId)) {
            TaskInfo currentTask = MonitorManager.getInstance().getCurrentTask();
            // Only the monitor's record of this task counts.
            if (currentTask != null && appId.equals(currentTask.taskId) && currentTask.taskType == taskType) {
                // Status 1 shows the reward; any other status of this task only shows the
                // continue-task toast.
                if (currentTask.status == 1) {
                    showRewardDialog(currentTask);
                    // The flag is set only after the dialog is built and shown, so it never blocks
                    // the first showing.
                    rewardShown = true;
                } else {
                    Logger.debug("tag", "show toast");
                    ToastHelper.getInstance().showText("任务正在进行中，请点击【继续任务】", Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onLogout() {
        super.onLogout();
        // On logout a task whose download has status 6 is handed to AppLoader.install.
        if (taskInfo != null && AppLoader.getStatus(taskInfo.MarketInfo.DownloadUrl) == 6) {
            AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
        }
    }

    private void showRewardDialog(TaskInfo task) {
        DialogHelper dialog = new DialogHelper(this);
        // Dialog type 10 has a single button, which resets the monitor and closes the page.
        dialog.createDialog(10, new DialogCallback() {
            @Override
            public void onButtonClick() {
                MonitorManager.getInstance().reset();
                // reset is also called inside closeScreen, so the task is cleared twice here;
                // both calls are on the same manager.
                closeScreen();
            }
        });
        // The first argument is a fixed label; name and gold come from the monitor's record, not
        // from taskInfo.
        dialog.showFinishTask("高额", task.taskName, task.gold);
        dialog.show();
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // Every installed package is passed by name to onPackageEvent, which decides whether it
        // belongs to this task.
        onPackageEvent(packageName);
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
    }

    @Override
    public void onConnecting(DownloadTask task) {
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // The button is re-enabled only after the user has tapped start; status 1 is reported
        // either way, with the id carried by the DownloadTask.
        if (startClicked) {
            setStartButtonState(true);
        }
        AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long totalLength, long currentPosition) {
        startButton.setClickable(false);
        // Progress is computed as a permille of currentPosition over totalLength and fed to the
        // progress bar.
        int progress = AppUtils.downloadPermille(currentPosition, totalLength);
        if (startClicked) {
            // The progress text replaces the button label only once start was tapped; before that
            // the label stays unchanged.
            startButton.setText(AppUtils.downloadProgressText(currentPosition, totalLength));
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
        // A reset after start offers to continue and hides the bar; in every case the button
        // becomes clickable again.
        if (startClicked) {
            startButton.setText("继续任务");
            progressBar.setVisibility(View.INVISIBLE);
        }
        setStartButtonState(true);
    }

    public void onDelete(DownloadTask task) {
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        // On completion the bar hides, the button is enabled for the next click and status 2 is
        // reported.
        progressBar.setVisibility(View.INVISIBLE);
        setStartButtonState(true);
        AppUtils.reportTaskStatus(taskType, 2, task.getTaskId());
    }

    @Override
    public void onInstallRequested(DownloadTask task) {
        // Mirrors the status 6 branch of startOrContinueDownload, but takes the URL from the
        // callback's task.
        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
        if (bitmap != null) {
            AppUtils.showHoldInstallDialog(this, bitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        // While installing the button is red but not clickable, with its text set to installing.
        progressBar.setVisibility(View.INVISIBLE);
        startButton.setText("安装中");
        startButton.setBackgroundResource(R.drawable.selector_shape_red);
        startButton.setClickable(false);
    }

    public void onStop(DownloadTask task) {
        // A stopped download hides the bar and leaves the button clickable so the next click can
        // start it again.
        progressBar.setVisibility(View.INVISIBLE);
        setStartButtonState(true);
    }

    public void onInstallSuccess(DownloadTask task) {
    }

    public void onUninstalled(DownloadTask task) {
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        // Error display is left to AppUtils, which gets this page, the task and the error.
        AppUtils.showDownloadResult(this, task, error);
    }

    @Override
    public void onAppReady(DownloadTask task) {
    }

    private void onPackageEvent(String packageName) {
        // The task package being added opens it for the task; the credential package being added
        // records its install time for the version check and reports status 3. Before the task
        // detail has loaded there is no task to match.
        if (taskInfo == null) {
            return;
        }
        // The task package is checked first, so a name equal to both packages only opens the app.
        if (packageName.equals(taskInfo.MarketInfo.PackageName)) {
            openAppForTask();
        } else if (packageName.equals(taskInfo.CredentialID)) { // 安装应用
            // 记录安装时间，开始任务时用于判断是否为旧版本
            SharedPrefs.getInstance().putLong("firstTime_" + taskInfo.CredentialID,
                    AppUtils.getAppInstallTime(getApplicationContext(), packageName));
            AppUtils.reportTaskStatus(taskType, 3, taskInfo.IDTask);
        }
    }
}
