/*
 * Shows the detail screen for one sign-in task: the app id and task type come from the launching
 * Intent, the task detail is fetched from the appTaskDetail endpoint, and the result fills the
 * icon, name, reward, steps and a list of sign rows. One button drives the task app through
 * download, install and launch, choosing its action from AppLoader's status for the task's
 * download URL. AppLoader callbacks on this activity change that button's label, background and
 * the progress bar as the download advances. Launching the app hands a TaskInfo to MonitorManager,
 * which checkTaskState reads back on restart or on an EventManager event. Backing out offers to
 * discard the task through appTaskDiscard, and closeScreen cancels the download and resets the
 * monitor.
 */
package com.dorsalio.app.ui.task;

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

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.TaskStatusHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewSignItem;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to both AppLoader download callbacks and EventManager events. It registers for both in
 * initData and unregisters in onDestroy and in closeScreen, so a screen closed through closeScreen
 * unregisters twice.
 */
public class SignTaskInforActivity extends BaseActivity implements DownloadListener, EventListener {

    private ScrollView rootContainer;
    private ImageView icon;
    private TextView name, rmb, taskStep;
    private TextView downStatus;
    private TextView openTip;
    private ProgressBar downProgress;

    /**
     * Null until bindTaskDetail runs. Most callbacks check for null, but the button listener and
     * signNow do not, because the listener is attached only after this is set.
     */
    private tagTaskDetailInfo taskInfo;

    private String appId;

    private int taskType;

    private TaskStatusHelper taskStatusHelper;

    /**
     * Set once the finish dialog has been shown and never cleared, so later checks return at once.
     */
    private boolean finishDialogShown;

    private LinearLayout signList;
    private RelativeLayout expandRL;
    /**
     * Despite its name, this holds the last index whose State is 1, as the loop in bindTaskDetail
     * shows. It stays 0 when no row has State 1.
     */
    private int firstUnsignedIndex;

    /**
     * Created in isDataReady and shared with TaskStatusHelper and the delayed toast in signNow.
     */
    private Handler handler;

    /**
     * Attached in bindTaskDetail, so taskInfo is set whenever it runs. Status 6 installs, or shows
     * the hold-install dialog when AppUtils supplies a bitmap. Status 8 launches through signNow,
     * and status 0 or 5 starts the download. Any other status is ignored.
     */
    class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.downStatus) {
                int status = AppLoader.getStatus(taskInfo.UrlDownload);
                switch (status) {
                    case 6:
                        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
                        if (bitmap != null) {
                            AppUtils.showHoldInstallDialog(SignTaskInforActivity.this, bitmap);
                        } else {
                            AppLoader.install(taskInfo.UrlDownload);
                        }
                        break;
                    case 8:
                        signNow();
                        break;
                    case 0:
                    case 5:
                        AppLoader.start(taskInfo.UrlDownload);
                        if (downProgress.getVisibility() != View.VISIBLE) {
                            downProgress.setVisibility(View.VISIBLE);
                        }
                        // The button stays unclickable with no background until a later download
                        // callback re-enables it through setDownloadButtonEnabled.
                        downStatus.setClickable(false);
                        downStatus.setBackgroundResource(0);
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDataReady() {
        Intent intent = getIntent();
        if (intent != null) {
            appId = intent.getStringExtra("appId");
            String taskTypeStr = intent.getStringExtra("taskType");
            // The intent is accepted when both extras are present. taskTypeStr is parsed as an int here,
            // and the Handler is created before initData uses it.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(taskTypeStr)) {
                taskType = Integer.valueOf(taskTypeStr);

                handler = new Handler();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tasksigninfor);
        EventManager.getInstance().register(this);
        AppLoader.register(this);
        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "放弃", "签到任务详情");

        rootContainer = findViewById(R.id.rootContainer);
        // Kept invisible until bindTaskDetail has data, so empty fields are never shown. It stays
        // hidden if the load fails or parsing returns null.
        rootContainer.setVisibility(View.INVISIBLE);
        icon = findViewById(R.id.icon);
        name = findViewById(R.id.name);
        rmb = findViewById(R.id.rmb);
        taskStep = findViewById(R.id.taskStep);
        downStatus = findViewById(R.id.downStatus);
        downProgress = findViewById(R.id.downProgress);

        signList = findViewById(R.id.signList);

        LinearLayout containerLL = findViewById(R.id.containerLL);
        // On screens no wider than 480 px by AppConfig, the content gets 25 dp of padding on each
        // side.
        if (AppConfig.screenWidth <= 480) {
            int paddingLR = DisplayUtils.dpToPx(25.0F);
            containerLL.setPadding(paddingLR, 0, paddingLR, 0);
        }

        expandRL = findViewById(R.id.expandRL);
        expandRL.setVisibility(View.GONE);

        openTip = findViewById(R.id.openTip);
        openTip.setVisibility(View.GONE);

        // The helper is given the same button and tip view that this activity's callbacks update,
        // so both write the button's state.
        taskStatusHelper = new TaskStatusHelper(2, getApplicationContext(), handler, downStatus, openTip);

        downProgress.setVisibility(View.VISIBLE);
        downStatus.setText("下载");
        setDownloadButtonEnabled(true);
    }

    @Override
    protected void loadData() {
        // The same tag and the failed request are handed to the timeout dialog when a failure has
        // error code 10.
        startLoadingBar("appTaskDetail", 1);

        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType + "");
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopLoadingBar();
                // A null parse result only shows a toast, and the screen stays invisible.
                tagTaskDetailInfo data = JsonParser.fromJson(jsonObject, tagTaskDetailInfo.class);
                if (data != null) {
                    bindTaskDetail(data);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                // Only error code 10 gets a dialog. Any other failure just stops the loading bar.
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(SignTaskInforActivity.this, "appTaskDetail", 1, request);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("tag", "SignTaskInforActivity onRestart()");
        // Passing false re-checks the monitor's task without recording a new one.
        checkTaskState(false);
    }

    /**
     * finishDialogShown makes this one-shot: once the finish dialog has been shown, later restarts
     * and events do nothing. The method is synchronized because it runs both from onRestart and
     * from EventManager callbacks.
     */
    private synchronized void checkTaskState(boolean showContinueToast) {
        if (finishDialogShown) {
            return;
        }
        if (!TextUtils.isEmpty(appId)) {
            TaskInfo task = MonitorManager.getInstance().getCurrentTask();
            if (task != null) {
                // Status 1 shows the finish dialog. Any other status of an existing task gets the
                // reminder toast.
                if (task.status == 1) {
                    showFinishTaskDialog(task);
                    finishDialogShown = true;
                } else {
                    ToastHelper.getInstance().showText("任务正在进行中，请点击“签到应用”继续完成！", Toast.LENGTH_LONG);
                }
            } else {
                // With no current task, a new task is recorded only when the flag is true. Both
                // calls in this class pass false.
                if (showContinueToast) {
                    ToastHelper.getInstance().showText("任务正在进行中，请点击“签到应用”继续完成！", Toast.LENGTH_LONG);
                    recordTask();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskInfo != null) {
            // Each time the screen resumes, a paused download resumes and the permission tip is
            // hidden again.
            AppLoader.resume(taskInfo.UrlDownload);
            openTip.setVisibility(View.GONE);
        }
    }

    private void recordTask() {
        // The local currentTask here is the monitor's current task. The this.taskInfo reads below
        // refer to the server detail.
        TaskInfo currentTask = MonitorManager.getInstance().getCurrentTask();
        // Time already spent carries over only when the monitor's task has the same taskType and
        // status 0. For example, a same-type task at status 0 with experienceTime 30 gives the new
        // record 30, and any other case starts at 0.
        int elapsedTime = 0;
        if (currentTask != null) {
            if (currentTask.taskType == taskType && currentTask.status == 0) {
                elapsedTime = currentTask.experienceTime;
            }
        }

        TaskInfo info = new TaskInfo();
        info.taskId = this.taskInfo.IDTask;
        info.experienceTime = elapsedTime;
        info.taskName = this.taskInfo.AppName;
        info.gold = this.taskInfo.Gold;
        info.taskType = taskType;
        info.openTime = System.currentTimeMillis();
        info.requiredTime = this.taskInfo.RequestTime;
        // The monitor gets the app's package name from CredentialID.
        info.packageName = this.taskInfo.CredentialID;
        info.status = 0;
        // Replaces whatever task the monitor held, then switches monitoring on.
        MonitorManager.getInstance().setCurrentTask(info);
        MonitorManager.getInstance().enableMonitor();
    }

    private void showFinishTaskDialog(final TaskInfo task) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(10, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
                // closeScreen also cancels the download, resets the monitor and finishes the
                // activity.
                closeScreen();
            }
        });
        // The label is chosen from task type 1 or 2; any other type gives an empty label.
        String typeLabel = task.taskType == 1 ? "试玩" : (task.taskType == 2 ? "签到" : "");
        dialog.showFinishTask(typeLabel, task.taskName, task.gold);
        dialog.show();
    }

    private void bindTaskDetail(final tagTaskDetailInfo data) {
        taskInfo = data;

        rootContainer.setVisibility(View.VISIBLE);
        // A failed icon load does nothing, so the layout's own image stays.
        ImageLoader.display(taskInfo.Logo, icon, new ImageLoadListener() {
            @Override
            public void onLoadFailed(String imageUri, View view, String reason) {

            }

            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                icon.setImageBitmap(loadedImage);
            }
        });
        name.setText(String.format(getResources().getString(R.string.signtask_appname), taskInfo.AppName));
        rmb.setText(taskInfo.Gold);
        // An empty finishStep shows an error text; otherwise the step text is rendered as HTML.
        if (TextUtils.isEmpty(taskInfo.finishStep)) {
            taskStep.setText("数据错误");
        } else {
            taskStep.setText(Html.fromHtml(taskInfo.finishStep));
        }

        // The download is enqueued with auto-install, then resumed right away. The click listener
        // is attached only after that, so taps before the detail loads do nothing.
        AppLoader.enqueue(new DownloadTask(taskInfo.UrlDownload).setTaskId(taskInfo.IDTask).setCredentialId(taskInfo.CredentialID).setAutoInstall(true));
        AppLoader.resume(taskInfo.UrlDownload);
        downStatus.setOnClickListener(new DownloadClickListener());

        // Clearing first keeps a repeated bind from adding the rows twice.
        signList.removeAllViews();
        if (taskInfo.SignDetail != null && taskInfo.SignDetail.size() > 0) {
            int size = taskInfo.SignDetail.size();
            //记录最后一个State为1的位置
            for (int i = 0; i < size; i++) {
                if (taskInfo.SignDetail.get(i).State == 1) {
                    this.firstUnsignedIndex = i;
                }
            }

            // When that index is 2 or more, the earlier rows are folded behind the expand bar. For
            // example, with 5 rows and the last State 1 at index 3, rows 2 to 4 are shown. With
            // the index at 0 or 1, every row is shown.
            if (this.firstUnsignedIndex >= 2) {
                expandRL.setVisibility(View.VISIBLE);
                expandRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandSignList();
                    }
                });
                for (int i = this.firstUnsignedIndex - 1; i < size; i++) {
                    ViewSignItem item = new ViewSignItem(getApplicationContext());
                    // Only the final row gets true as its second argument.
                    if (size == (i + 1)) {
                        item.setData(taskInfo.SignDetail.get(i), true);
                    } else {
                        item.setData(taskInfo.SignDetail.get(i), false);
                    }
                    signList.addView(item);
                }

            } else {
                for (int i = 0; i < size; i++) {
                    ViewSignItem item = new ViewSignItem(getApplicationContext());
                    if (size == (i + 1)) {
                        item.setData(taskInfo.SignDetail.get(i), true);
                    } else {
                        item.setData(taskInfo.SignDetail.get(i), false);
                    }
                    signList.addView(item);
                }
            }
        } else {
            signList.setVisibility(View.GONE);
        }

        // Lets the helper set the button for an app that is already installed.
        taskStatusHelper.checkInstalled(taskInfo.CredentialID);
    }

    /**
     * Inserts rows 0 to index minus 2, each at its own position, ahead of the rows already shown,
     * which restores the full order. With index 3, rows 0 and 1 go in front of 2, 3 and 4. Hiding
     * the bar first means this runs only once.
     */
    private void expandSignList() {
        expandRL.setVisibility(View.GONE);
        for (int i = 0; i < this.firstUnsignedIndex - 1; i++) {
            ViewSignItem item = new ViewSignItem(getApplicationContext());
            item.setData(taskInfo.SignDetail.get(i), false);
            signList.addView(item, i);
        }
    }

    private void discardTask() {
        if (taskInfo != null) {
            // The download is cancelled before the server call, whatever the call's outcome.
            AppLoader.cancel(taskInfo.UrlDownload);
        }

        startLoadingBar("appTaskDiscard", 1);

        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType + "");
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopLoadingBar("appTaskDiscard");
                // On success an event of type 7 carrying appId is posted before the screen closes.
                EventManager.getInstance().post(7, 2, 0, appId);
                closeScreen();
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar("appTaskDiscard");
                // Code 10 offers a retry dialog, and -1 posts event 9 and closes. Other failures
                // leave the screen open.
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(SignTaskInforActivity.this, "appTaskDiscard", 1, request);
                } else if (response.getErrorCode() == -1) {
                    EventManager.getInstance().post(9, 2, 0, appId);
                    closeScreen();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * The left button discards the task and the right button only dismisses. showGiveUpTask gets
     * true only when the download status is 2.
     */
    @Override
    public void onBack() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onRightClick() {
                dialog.dismiss();
            }

            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardTask();
            }
        });
        if (taskInfo != null) {
            int status = AppLoader.getStatus(taskInfo.UrlDownload);
            if (status == 2) {
                dialog.showGiveUpTask(true);
            } else {
                dialog.showGiveUpTask(false);
            }
        } else {
            dialog.showGiveUpTask(false);
        }

        dialog.show();
    }

    @Override
    protected void onDestroy() {
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void closeScreen() {
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        if (taskInfo != null) {
            AppLoader.cancel(taskInfo.UrlDownload);
        }
        MonitorManager.getInstance().reset();
        ActivityNavigator.finish(this);
    }

    /**
     * Besides the background, this switches clickability, which is what actually gates the
     * button's listener.
     */
    private void setDownloadButtonEnabled(boolean enabled) {
        if (enabled) {
            downStatus.setBackgroundResource(R.drawable.selector_shape_red);
            downStatus.setClickable(true);
        } else {
            downStatus.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            downStatus.setClickable(false);
        }
    }

    /**
     * First the helper status is updated, status 4 is reported and the task is recorded for the
     * monitor. Then the app is launched and its package stored in AppConfig. A second later, a
     * toast asks the user to use the app for RequestTime seconds.
     */
    public void signNow() {
        taskStatusHelper.updateStatus(taskInfo.CredentialID);
        AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
        recordTask();
        PackageUtils.launchApp(this, taskInfo.CredentialID);
        AppConfig.launchedPackage = taskInfo.CredentialID;
        // Marks the application as in the background once the other app has been launched.
        ZhuanApplication.getInstance().markBackground();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance().showText("请深度体验任务" + taskInfo.RequestTime + "秒！", Toast.LENGTH_LONG);
            }
        }, 1000L);
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        // Reacts only to events of type 2 whose arg1 matches this screen's taskType.
        if (type == 2 && arg1 == taskType) {
            checkTaskState(false);
        }
    }

    private void onPackageInstalled(String packageName) {
        if (taskInfo != null) {
            if (!TextUtils.isEmpty(taskInfo.CredentialID)) {
                Logger.debug("tag", "packageName===" + packageName + ",data.CredentialID==" + taskInfo.CredentialID);
                // Only a match with this task's CredentialID passes the install on to the helper.
                if (packageName.equals(taskInfo.CredentialID)) {
                    taskStatusHelper.onInstalled(this, packageName);
                }
            }
        }
    }

    @Override
    public void onLogout() {
        super.onLogout();

        if (taskInfo != null) {
            // On logout, a download with status 6 is installed.
            if (AppLoader.getStatus(taskInfo.UrlDownload) == 6) {
                AppLoader.install(taskInfo.UrlDownload);
            }
        }
    }

    @Override
    public void onConnecting(DownloadTask task) {
    }

    public void onRemoved(DownloadTask task) {
        // The helper refreshes the button for the removed task's package.
        taskStatusHelper.updateStatus(task.getCredentialId());
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // Reports status 1 for this task type and the download task's id.
        AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long total, long done) {
        //下载进度
        int progress = AppUtils.downloadPermille(done, total);
        // The progress text replaces the button label while the download runs.
        String text = AppUtils.downloadProgressText(done, total);
        downStatus.setText(text);
        downProgress.setProgress(progress);
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
        // A reset puts the button back to its first download label and enabled style, and hides
        // the progress bar.
        downStatus.setText("下载");
        setDownloadButtonEnabled(true);
        downProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        //下载完成
        if (taskInfo != null) {
            // Status 2 is reported only when the detail has loaded. The button then turns into an
            // enabled install button.
            AppUtils.reportTaskStatus(taskType, 2, taskInfo.IDTask);
        }
        downProgress.setVisibility(View.INVISIBLE);
        downStatus.setText("安装");
        setDownloadButtonEnabled(true);
    }

    @Override
    public void onInstallRequested(DownloadTask task) {
        // Uses the same hold-install check as status 6 in the click listener.
        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
        if (bitmap != null) {
            AppUtils.showHoldInstallDialog(this, bitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        //安装中
        downProgress.setVisibility(View.INVISIBLE);
        downStatus.setText("安装中");
        // Clicks are blocked while installing, but the red background stays.
        downStatus.setClickable(false);
        downStatus.setBackgroundResource(R.drawable.selector_shape_red);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        AppUtils.reportTaskStatus(taskType, 3, task.getTaskId());
        // The task's credential id is passed on, not the packageName argument.
        onPackageInstalled(task.getCredentialId());
    }

    public void onCancelled(DownloadTask task) {
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        // Error display is left entirely to AppUtils.
        AppUtils.showDownloadResult(this, task, error);
    }

    public void onPaused(DownloadTask task) {
    }

    public void onResumed(DownloadTask task) {
    }

    @Override
    public void onAppReady(DownloadTask task) {
        // The tip is shown only when AppUtils says a permission guide is needed. The button label
        // matches the one the reminder toast tells the user to tap.
        if (AppUtils.needsPermissionGuide()) {
            openTip.setVisibility(View.VISIBLE);
        }
        downProgress.setVisibility(View.INVISIBLE);
        downStatus.setText("签到应用");
        setDownloadButtonEnabled(true);
    }
}
