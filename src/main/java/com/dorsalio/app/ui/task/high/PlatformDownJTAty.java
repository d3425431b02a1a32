/*
 * Runs one app download task: it loads the task's details from the server, downloads and installs
 * the target package through AppLoader, opens it, and then leads the user to submit screenshots.
 * isDataReady reads appId and taskType from the intent, initData binds the views and registers the
 * screen for download and app events, loadData posts appTaskDetail, and showTaskDetail fills the
 * screen and queues the download. Download callbacks then drive the start button and the progress
 * bar, and the taskStarted flag decides whether they rewrite the button text. MonitorManager's
 * current task links this screen to the usage record: isTaskReady reads it, saveTaskRecord
 * replaces it when the app is opened, and an event of type 2 enables the screenshot button.
 * Leaving needs a confirm dialog and a discard request, after which closeScreen unregisters the
 * screen, cancels the download and resets the monitor.
 */
package com.dorsalio.app.ui.task.high;

import android.content.Intent;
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
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.Gson;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlatformDownJTAty extends BaseActivity implements DownloadListener, EventListener {

    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView tipView;
    private ImageView lineView;
    private TextView copyKeywordsView;
    private TextView exampleView;
    private TextView startButton;
    private TextView choicePicView;
    private ImageView arrow1View;
    private ImageView arrow2View;
    private ImageView arrow3View;
    private ProgressBar progressBar;
    private ScrollView rootContainer;
    private TextView stepView;
    private String appId;
    private int taskType;
    private Handler handler;
    /**
     * Set by showChoicePicButton once the screenshot button is enabled; while it is true, copying
     * the keywords no longer shows arrow2.
     */
    private boolean choicePicReady;
    /**
     * Set on the first start click and never cleared here; onRestart, onDownloadStart, onProgress
     * and onDownloadReset only update the start button while it is true.
     */
    private boolean taskStarted;
    /**
     * One animation instance is shared by all three arrows, so each arrow is cleared before the
     * next one is animated.
     */
    private TranslateAnimation arrowAnimation;
    private tagTaskDetailInfo taskInfo;
    /**
     * Holds only the demo pictures that have a source and a positive size; it is rebuilt each time
     * showTaskDetail runs.
     */
    private List<PicViewerItem> picList;
    /**
     * Created lazily on the first example click; onBackPressed gives it the first chance to
     * consume back.
     */
    private PicViewer picViewer;

    @Override
    protected boolean isDataReady() {
        if (getIntent() != null) {
            appId = getIntent().getStringExtra("appId");
            String taskTypeStr = getIntent().getStringExtra("taskType");
            // Both extras must be non-empty or the screen is not ready. Integer.valueOf turns "3"
            // into 3 and throws NumberFormatException on any text that is not a number.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(taskTypeStr)) {
                taskType = Integer.valueOf(taskTypeStr);
                // The handler is created here, and openTargetApp later uses it for its delayed
                // toast.
                handler = new Handler();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_platform_down_jt);
        // Both registrations are undone in closeScreen and again in onDestroy.
        EventManager.getInstance().register(this);
        AppLoader.register(this);

        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "放弃", "应用任务详情");

        rootContainer = findViewById(R.id.rootContainer);
        // The content stays hidden until showTaskDetail makes it visible, so an empty layout never
        // shows while the request runs.
        rootContainer.setVisibility(View.INVISIBLE);
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        rmbView = findViewById(R.id.rmb);
        tipView = findViewById(R.id.taskTip);
        lineView = findViewById(R.id.line);
        stepView = findViewById(R.id.taskStep);
        exampleView = findViewById(R.id.example);
        copyKeywordsView = findViewById(R.id.copyKeywords);
        startButton = findViewById(R.id.taskStart);
        choicePicView = findViewById(R.id.choicePic);
        arrow1View = findViewById(R.id.arrow1);
        arrow2View = findViewById(R.id.arrow2);
        arrow3View = findViewById(R.id.arrow3);
        progressBar = findViewById(R.id.downProgress);

        // The cast assumes the root element of this animation resource is a translate.
        arrowAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
    }

    @Override
    protected void loadData() {
        // The same tag and count are passed to showNetTimeoutDialog when the request times out.
        startLoadingBar("appTaskDetail", 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        // The task type is sent as a decimal string, for example 2 becomes "2".
        params.put("ForAppTaskType", "" + taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                stopLoadingBar();
                tagTaskDetailInfo taskDetailInfo = JsonParser.fromJson(response, tagTaskDetailInfo.class);
                // When parsing gives null, only a toast appears and the content stays invisible.
                if (taskDetailInfo != null) {
                    showTaskDetail(taskDetailInfo);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                // Only error code 10 gives feedback; any other failure leaves the screen invisible
                // with the loading bar stopped.
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PlatformDownJTAty.this, "appTaskDetail", 1, request);
                }
            }
        });
    }

    private void showTaskDetail(tagTaskDetailInfo data) {
        taskInfo = data;
        rootContainer.setVisibility(View.VISIBLE);
        // The listener sets the bitmap on success; a failed load leaves the view's current image.
        ImageLoader.display(taskInfo.Logo, iconView, new ImageLoadListener() {
            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadFailed(String imageUri, View view, String message) {

            }
        });
        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        rmbView.setText(taskInfo.Gold);
        // Empty tips hide both the tip text and its divider line.
        if (!TextUtils.isEmpty(taskInfo.Tips)) {
            tipView.setText(taskInfo.Tips);
        } else {
            tipView.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        // The task content is rendered from HTML markup.
        stepView.setText(Html.fromHtml(taskInfo.Content));

        boolean hasPic = false;
        picList = new ArrayList<>();
        if (taskInfo.DemoPicList != null && taskInfo.DemoPicList.size() > 0) {
            int count = taskInfo.DemoPicList.size();
            Logger.debug("tag", "data.DemoPicList size==" + count);
            for (int i = 0; i < count; i++) {
                tagPic demoPic = taskInfo.DemoPicList.get(i);
                // A picture is kept only with a non-empty Src and a positive height and width.
                // With three pictures, one of them with High 0, picList gets two items and hasPic
                // is true.
                if (demoPic != null && !TextUtils.isEmpty(demoPic.Src) && demoPic.High > 0 && demoPic.Width > 0) {
                    PicViewerItem pic = new PicViewerItem();
                    pic.url = demoPic.Src;
                    pic.height = demoPic.High;
                    pic.width = demoPic.Width;
                    picList.add(pic);
                    hasPic = true;
                }
            }
        }
        Logger.debug("tag", "hasPic==" + hasPic);

        // The example button appears only when at least one picture passed the filter.
        if (hasPic) {
            exampleView.setVisibility(View.VISIBLE);
        } else {
            exampleView.setVisibility(View.GONE);
        }

        copyKeywordsView.setText(String.format("复制关键字：%s", taskInfo.SearchKey));
        startButton.setText("开始任务");
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);

        // The download is only queued here; handleDownloadState calls AppLoader.start when the
        // status is 0 or 5. MarketInfo must be non-null at this point.
        AppLoader.enqueue(new DownloadTask(taskInfo.MarketInfo.DownloadUrl).
                setPackageName(taskInfo.MarketInfo.PackageName).setCredentialId(taskInfo.CredentialID).
                setTaskId(taskInfo.IDTask).setAutoInstall(true));

        // The listeners are attached only after taskInfo is set, so no click handler can run with
        // a null taskInfo.
        ButtonClickListener clickListener = new ButtonClickListener();
        exampleView.setOnClickListener(clickListener);
        copyKeywordsView.setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);
        choicePicView.setOnClickListener(clickListener);

        // These values go into the global AppConfig, where code outside this screen can read them;
        // allowLargerShot comes from checking limitList.
        AppConfig.timeLimit = taskInfo.TimeLimit;
        if(!TextUtils.isEmpty(taskInfo.NoticeMsg)){
            showNoticeDialog(taskInfo.NoticeMsg);
        }
        AppConfig.screenshotDirs = taskInfo.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(taskInfo.limitList);

        // Arrow1 animates until the keywords are copied, arrow2 appears after copying unless the
        // screenshot button is already ready, and arrow3 marks the enabled screenshot button.
        arrow2View.setVisibility(View.INVISIBLE);
        arrow3View.setVisibility(View.INVISIBLE);
        // If the monitored task already qualifies, the start and screenshot buttons are enabled at
        // once. Otherwise both stay grey until the keywords are copied or a type 2 event arrives.
        if (isTaskReady()) {
            choicePicReady = true;
            startButton.setBackgroundResource(R.drawable.selector_shape_red);
            startButton.setClickable(true);
            showChoicePicButton();
        } else {
            arrow1View.startAnimation(arrowAnimation);
            setStartButtonEnabled(false);
            choicePicView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            choicePicView.setClickable(false);
        }
    }

    /**
     * Both the button and back only dismiss the dialog; the notice carries no action.
     */
    private void showNoticeDialog(String msg) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(1,new DialogCallback() {

            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showRefusePicTip(msg);
        dialog.show();
    }

    /**
     * The background and clickability are changed together, so a grey button never reacts to taps.
     */
    private void setStartButtonEnabled(boolean enabled) {
        if (enabled) {
            startButton.setBackgroundResource(R.drawable.selector_shape_red);
            startButton.setClickable(true);
        } else {
            startButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            startButton.setClickable(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen after the task has started relabels the button, makes it
        // clickable again and resumes the paused download.
        if (taskStarted) {
            startButton.setText("继续任务");
            startButton.setClickable(true);
            if (taskInfo != null && taskInfo.MarketInfo != null) {
                AppLoader.resume(taskInfo.MarketInfo.DownloadUrl);
            }
        }
    }

    // Starts the download, installs the package or opens the installed app, depending on the download state
    private void handleDownloadState() {
        // Status 0 or 5 starts the download, 6 installs the package or shows the hold-install
        // dialog, and 8 opens the app; any other status does nothing.
        int state = AppLoader.getStatus(taskInfo.MarketInfo.DownloadUrl);
        Logger.debug("tag", "state===" + state);
        if (state == 0 || state == 5) {
            AppLoader.start(taskInfo.MarketInfo.DownloadUrl);
            if (progressBar.getVisibility() == View.INVISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Clearing the background to 0 removes it entirely; onDownloadStart makes the button
            // clickable again once the download begins.
            startButton.setClickable(false);
            startButton.setBackgroundResource(0);
        } else if (state == 6) {
            Bitmap bitmap = AppUtils.getHoldInstallBitmap();
            if (bitmap != null) {
                AppUtils.showHoldInstallDialog(this, bitmap);
            } else {
                AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
            }
        } else if (state == 8) {
            openTargetApp();
        }
    }

    private void openTargetApp() {
        // Status 4 is reported and the monitor record is written before the app is launched, so
        // monitoring starts at open time.
        AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
        saveTaskRecord();
        // The market is tried only when JumpDetail is nonzero; if JumpDetail is 0, or openMarket
        // returns false, the package is launched directly.
        if (taskInfo.MarketInfo.JumpDetail == 0 || !AppUtils.openMarket(this, taskInfo.MarketInfo.PackageName, taskInfo.CredentialID)) {
            PackageUtils.launchApp(this, taskInfo.MarketInfo.PackageName);
        }
        // The reminder toast appears 1000 ms after the launch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance().showText("请按任务要求完成任务", Toast.LENGTH_LONG);
            }
        }, 1000);
    }

    /**
     * The task must match by id and type, have status 1 and enough time. With OpenTime 180 and
     * experienceTime 200 it is ready; the status 0 that saveTaskRecord writes makes it not ready.
     */
    private boolean isTaskReady() {
        TaskInfo info = MonitorManager.getInstance().getCurrentTask();
        return info != null && info.taskId.equals(taskInfo.IDTask) && info.taskType == taskType
                && info.experienceTime >= taskInfo.OpenTime && info.status == 1;
    }

    private void saveTaskRecord() {
        int usedTime = 0;
        TaskInfo oldTask = MonitorManager.getInstance().getCurrentTask();
        // Time already used on the same task and type is carried over, for example 90 stays 90;
        // any other task starts again from 0.
        if (oldTask != null && oldTask.taskId.equals(taskInfo.IDTask) && oldTask.taskType == taskType) {
            usedTime = oldTask.experienceTime;
        }
        TaskInfo task = new TaskInfo();
        task.taskId = taskInfo.IDTask;
        task.experienceTime = usedTime;
        task.taskName = taskInfo.AppName;
        task.gold = taskInfo.Gold;
        task.taskType = taskType;
        task.openTime = System.currentTimeMillis();
        task.requiredTime = taskInfo.OpenTime;
        task.extraPackageName = taskInfo.CredentialID;
        task.status = 0;
        task.packageName = taskInfo.MarketInfo.PackageName;

        // This replaces any current monitored task and turns monitoring on.
        MonitorManager.getInstance().setCurrentTask(task);
        MonitorManager.getInstance().enableMonitor();
    }

    /**
     * Shown when the installed credential app's install time differs from the one recorded; it
     * uninstalls the CredentialID package, not the market package.
     */
    private void showUninstallDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                PackageUtils.uninstallApp(PlatformDownJTAty.this, taskInfo.CredentialID);
            }
        });

        dialog.setTitle("任务提示");
        dialog.setContent("请先卸载已安装的旧版本应用，才能开始任务。");
        dialog.setLeftButtonRes(R.string.dialog_btn_cancel);
        dialog.setRightButtonText("立即卸载");
        dialog.setCancelable(false);
        dialog.show();
    }

    private void discardTask() {
        // The download is cancelled before the discard request, so it stops even if the request
        // fails.
        if (taskInfo != null) {
            AppLoader.cancel(taskInfo.MarketInfo.DownloadUrl);
        }

        startLoadingBar("appTaskDiscard", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", "" + taskType);

        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                stopLoadingBar("appTaskDiscard");
                // On success, event 7 is posted with appId and the screen closes.
                EventManager.getInstance().post(7,3,0,appId);
                closeScreen();
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar("appTaskDiscard");
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PlatformDownJTAty.this, "appTaskDiscard", 1, request);
                } else if (response.getErrorCode() == -1) {
                    EventManager.getInstance().post(9,3,0,appId);
                    closeScreen();
                }
            }
        });
    }

    /**
     * Installed packages matching neither the market package nor CredentialID are ignored.
     */
    private void onInstallResult(String packageName) {
        if (taskInfo == null) {
            return;
        }
        if (packageName.equals(taskInfo.MarketInfo.PackageName)) {
            openTargetApp();
        } else if (packageName.equals(taskInfo.CredentialID)) {
            // The install time is saved under "firstTime_" plus CredentialID, "_" and IDTask; a
            // later start click compares it with the actual install time.
            SharedPrefs.getInstance().putLong("firstTime_" + taskInfo.CredentialID + "_" + taskInfo.IDTask,
                    AppUtils.getAppInstallTime(getApplicationContext(), packageName));
            AppUtils.reportTaskStatus(taskType, 3, taskInfo.IDTask);
        }
    }

    /**
     * Called from showTaskDetail and from onEvent; it stops arrows 1 and 2, animates arrow3 and
     * makes the screenshot button clickable.
     */
    private synchronized void showChoicePicButton() {
        choicePicReady = true;
        arrow1View.clearAnimation();
        arrow1View.setVisibility(View.INVISIBLE);
        arrow2View.clearAnimation();
        arrow2View.setVisibility(View.INVISIBLE);
        arrow3View.setVisibility(View.VISIBLE);
        arrow3View.startAnimation(arrowAnimation);
        choicePicView.setBackgroundResource(R.drawable.selector_shape_red);
        choicePicView.setClickable(true);
    }

    @Override
    public void onBackPressed() {
        // The picture viewer consumes back first; only when it doesn't is the confirm dialog
        // shown.
        if (picViewer != null && picViewer.handleBack()) {

        } else {
            onBack();
        }
    }

    @Override
    public void onBack() {
        final DialogHelper dialog = new DialogHelper(this);
        // The left button dismisses the dialog and discards the task; the right button only
        // dismisses it.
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
        // Besides unregistering, this cancels the download and resets the monitor, so tracking of
        // this task stops before the screen finishes.
        AppLoader.unregister(this);
        EventManager.getInstance().unregister(this);
        if (taskInfo != null) {
            AppLoader.cancel(taskInfo.MarketInfo.DownloadUrl);
        }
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
        // Only type 2 events for this screen's task type enable the screenshot button; the other
        // arguments are ignored.
        if (type == 2 && taskType == this.taskType) {
            showChoicePicButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the ChoicePicActivity launch, and an OK result closes the task
        // screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            closeScreen();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLogout() {
        super.onLogout();
        // On logout, a download with status 6 is still handed to the installer.
        if (taskInfo != null && AppLoader.getStatus(taskInfo.MarketInfo.DownloadUrl) == 6) {
            AppLoader.install(taskInfo.MarketInfo.DownloadUrl);
        }
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // The button is re-enabled only once the user has started; status 1 is reported with the
        // task's id in every case.
        if (taskStarted) {
            setStartButtonEnabled(true);
        }
        AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
    }

    public void onResume(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task, long total, long cur) {
        // Each progress tick keeps the button unclickable; the text shows progress only after the
        // start click, while the bar always updates.
        startButton.setClickable(false);
        int progress = AppUtils.downloadPermille(cur, total);
        if (taskStarted) {
            startButton.setText(AppUtils.downloadProgressText(cur, total));
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
        if (taskStarted) {
            startButton.setText("继续任务");
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Resetting always makes the button clickable again; the text and the bar change only
        // after the start click.
        setStartButtonEnabled(true);
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        progressBar.setVisibility(View.INVISIBLE);
        setStartButtonEnabled(true);
        // Status 2 is reported on completion, and the button is re-enabled so a later click can
        // install.
        AppUtils.reportTaskStatus(taskType, 2, task.getTaskId());
    }

    @Override
    public void onInstallRequested(DownloadTask task) {
        // This follows the same hold-install branch as status 6 in handleDownloadState.
        Bitmap bitmap = AppUtils.getHoldInstallBitmap();
        if (bitmap != null) {
            AppUtils.showHoldInstallDialog(this, bitmap);
        } else {
            AppLoader.install(task.getUrl());
        }
    }

    @Override
    public void onInstalling(DownloadTask task) {
        progressBar.setVisibility(View.INVISIBLE);
        startButton.setText("安装中");
        // The background turns red but the button stays unclickable while the package installs.
        startButton.setBackgroundResource(R.drawable.selector_shape_red);
        startButton.setClickable(false);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.showDownloadResult(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        // Both the market package and the credential package end up in onInstallResult.
        onInstallResult(packageName);
    }

    public void onCancel(DownloadTask task) {
        // A cancelled download hides the bar and makes the start button usable again.
        progressBar.setVisibility(View.INVISIBLE);
        setStartButtonEnabled(true);
    }

    @Override
    public void onConnecting(DownloadTask task) {

    }

    @Override
    public void onOldVersionFound(DownloadTask task) {

    }

    @Override
    public void onAppReady(DownloadTask task) {

    }

    public void onFailure(DownloadTask task) {

    }

    public void onTimeout(DownloadTask task) {

    }

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Copying the keywords enables the start button even before the task is ready, and it
            // moves the guide to arrow2 unless the screenshot button is already ready.
            if (v.getId() == R.id.copyKeywords) {
                arrow1View.clearAnimation();
                arrow1View.setVisibility(View.INVISIBLE);
                AppUtils.copyToClipboard(taskInfo.SearchKey, "复制关键字成功，点击【开始任务】");
                setStartButtonEnabled(true);
                if (!choicePicReady) {
                    arrow2View.setVisibility(View.VISIBLE);
                    arrow2View.startAnimation(arrowAnimation);
                }
            } else if (v.getId() == R.id.taskStart) {
                // The flag is set before the checks, so it stays true even when the uninstall
                // dialog follows.
                taskStarted = true;
                if (PackageUtils.isInstalled(taskInfo.CredentialID)) {
                    // The installed app must match the install time recorded for this task
                    long saveTime = SharedPrefs.getInstance().getLong("firstTime_" + taskInfo.CredentialID + "_" + taskInfo.IDTask, 0);
                    long time = AppUtils.getAppInstallTime(getApplicationContext(), taskInfo.CredentialID);
                    if (saveTime == time) {
                        handleDownloadState();
                    } else {
                        showUninstallDialog();
                    }
                } else {
                    handleDownloadState();
                }
            } else if (v.getId() == R.id.choicePic) {
                // Quick repeat taps are ignored, so ChoicePicActivity is not opened twice.
                if (!AppUtils.isFastRepeatClick()) {
                    tagChoicePicModel choicePicModel = new tagChoicePicModel();
                    choicePicModel.from = 5;
                    choicePicModel.IDTask = taskInfo.IDTask;
                    choicePicModel.IDJT = taskInfo.IDJT;
                    choicePicModel.SubmitTip = taskInfo.SubmitTip;
                    choicePicModel.JTNum = taskInfo.JTNum;
                    choicePicModel.DemoPicList = taskInfo.DemoPicList;
                    choicePicModel.OtherInfo = taskInfo.OtherInfo;
                    // The model goes to ChoicePicActivity as a JSON string under "data", and
                    // request code 1 brings the result back to onActivityResult.
                    String json = new Gson().toJson(choicePicModel);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", json);
                    ActivityNavigator.startForResult(PlatformDownJTAty.this, ChoicePicActivity.class, 1, bundle);
                }
            } else if (v.getId() == R.id.example) {
                // The first click only constructs the viewer at position 0; later clicks call
                // show(0) on the same instance.
                if (picViewer == null) {
                    picViewer = new PicViewer(PlatformDownJTAty.this, picList, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
            }
        }
    }
}
