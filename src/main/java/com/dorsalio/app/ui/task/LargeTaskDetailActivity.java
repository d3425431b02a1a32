/*
 * Hosts the web page for one large task and drives the download and launch button beneath it.
 * isDataReady takes the page url from the JSON in the data extra and loadData loads it.
 * onTaskDetailLoaded then receives the task record, reveals the layout, binds the button and, for
 * downType 1, queues the APK with AppLoader. A tap acts on a status code, which is AppLoader's
 * status for downType 1 or 8 or 0 from the install check for downType 2. The DownloadListener
 * callbacks rewrite the button text and progress bar, and closeScreen unregisters, pauses the
 * download and stops TaskMonitor.
 */
package com.dorsalio.app.ui.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.util.NetworkUtils;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.permission.PermissionUtils;
import com.fc.tjlib.utils.DeviceUtils;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagJsJump;
import com.dorsalio.app.model.tagLargeTaskDetaileInfo;
import com.dorsalio.app.monitor.TaskMonitor;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewWeb;

import org.json.JSONObject;

/***
 * @描述 : 巨额任务详情页面
 ***/

public class LargeTaskDetailActivity extends BaseActivity implements DownloadListener {

    private String url;
    private TextView statusButton;
    private ProgressBar progressBar;
    private ViewWeb webView;
    private RelativeLayout rootLayout;
    /**
     * The value "1" means one automatic button click is armed, and triggerAutoClick sets it back
     * to "0".
     */
    private String autoClickState;
    /**
     * Null until onTaskDetailLoaded, and the button, restart and close logic read it afterwards.
     */
    private tagLargeTaskDetaileInfo taskInfo;
    private Handler handler;
    /**
     * True from the tap in the permission dialog until the next onResume, so onRestart skips its
     * refresh in between.
     */
    private boolean permissionPending;

    @Override
    protected boolean isDataReady() {
        // Returns true whenever the data extra is non-empty, even when parsing throws. In that
        // case url stays null and is still passed to the web view.
        if (getIntent() != null) {
            String jsonStr = getIntent().getStringExtra("data");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject jo = new JSONObject(jsonStr);
                    tagJsJump jump = JsonParser.fromJson(jo, tagJsJump.class);
                    url = jump.data.url;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_largetask_detail_info);
        // This registers for download callbacks. closeScreen unregisters, and that is the only
        // exit path that finishes the activity.
        AppLoader.register(this);
        progressBar = findViewById(R.id.downProgress);
        statusButton = findViewById(R.id.downStatus);
        webView = findViewById(R.id.viewWeb);
        rootLayout = findViewById(R.id.rl);
        // Kept hidden until task details arrive, because onTaskDetailLoaded uses this visibility
        // as its run-once guard.
        rootLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void loadData() {
        // The handler is created here, so the delayed posts in onResume and triggerAutoClick
        // depend on loadData having run.
        handler = new Handler();
        webView.load(this, url, 3);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (permissionPending) {
            return;
        }
        // On return from another app, the button and page refresh only for a loaded task that is
        // not disabled.
        if (taskInfo != null && taskInfo.Disabled != 1) {
            updateButtonState();
            webView.webRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs once after returning from settings. The 300 ms delay lets the device id become
        // readable, and a non-empty id closes this page through onBack and broadcasts event 15.
        if (permissionPending) {
            permissionPending = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String deviceId = DeviceUtils.getDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        onBack();
                        com.fc.tjlib.event.EventManager.getInstance().post(15, 0, 0, null);
                    }
                }
            }, 300);
        }
    }

    private void updateButtonState() {
        // For downType 1 the button is left to AppLoader through refreshStatus. Other types set
        // the text straight from the install check.
        if (taskInfo.downType == 1) {
            AppLoader.refreshStatus(taskInfo.apkUrl);
        } else if (PackageUtils.isInstalled(taskInfo.appPackage)) {
            //H5页跳转需要根据是否安装状态显示按钮显示
            statusButton.setText("打开试玩");
            setButtonEnabled(true);
        } else {
            statusButton.setText("下载");
            setButtonEnabled(true);
        }
    }

    private void startDownload() {
        if (taskInfo.downType == 1) {
            DownloadTask task = new DownloadTask(taskInfo.apkUrl).setTaskId(taskInfo.appId).setPackageName(taskInfo.appPackage);
            // Unique file values are attached only when fileUniqueOpen is 1 and the list is
            // non-empty.
            if (taskInfo.fileUniqueOpen == 1 && taskInfo.fileUniqueVal != null && taskInfo.fileUniqueVal.size() > 0) {
                task.setFileUniqueVal(taskInfo.fileUniqueVal);
            }
            statusButton.setText("下载");
            setButtonEnabled(true);
            AppLoader.enqueue(task);
            AppLoader.refreshStatus(taskInfo.apkUrl);
            int downStatus = AppLoader.getStatus(taskInfo.apkUrl);
            // Statuses 0 and 5 are the ones the click handler treats as start. On Wi-Fi, a queued
            // download in either state starts itself through the armed auto click.
            if (downStatus == 0 || downStatus == 5) {
                triggerAutoClick();
            }
        } else {
            if (PackageUtils.isInstalled(taskInfo.appPackage)) {
                statusButton.setText("打开试玩");
                setButtonEnabled(true);
            } else {
                statusButton.setText("下载");
                setButtonEnabled(true);
            }
        }
    }

    @Override
    public void onTaskDetailLoaded(tagLargeTaskDetaileInfo info) {
        // Only the first call goes on. Later calls find the layout visible and return, so a
        // repeated detail callback neither rebinds nor requeues.
        if (rootLayout.getVisibility() != View.VISIBLE) {
            rootLayout.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        taskInfo = info;
        // An empty apkUrl, appId or appPackage counts as bad data, and the page shows a toast and
        // closes.
        if (taskInfo == null || TextUtils.isEmpty(taskInfo.apkUrl)
                || TextUtils.isEmpty(taskInfo.appId)
                || TextUtils.isEmpty(taskInfo.appPackage)) {
            ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
            closeScreen();
            return;
        }
        bindStatusButton();
        // A disabled task keeps the gray unclickable button, and no download is queued.
        if (taskInfo.Disabled != 1) {
            startDownload();
        }
    }

    private boolean hasUserId() {
        return !TextUtils.isEmpty(AppConfig.userId);
    }

    //显示跳转手机信息授权的弹框
    private void showPermissionDialog() {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
                // Set before opening settings, so onRestart skips its refresh and onResume checks
                // the device id on return.
                permissionPending = true;
                PermissionUtils.openAppSettings(getApplicationContext());
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.setTitle("《获取手机信息》权限未开启，无法完成巨额任务，请先开启后，重新启动OK赚APP，即可参与任务！（如不知道如何开启，请联系在线客服寻求协助）");
        dialog.setContent("");
        dialog.setCancelable(true);
        dialog.setButtonText("好的，前去开启");
        dialog.setButtonTextColor(getResources().getColor(R.color.purple_42a5f5));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void bindStatusButton() {
        // Auto click is armed only on Wi-Fi. triggerAutoClick consumes the flag once.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
            autoClickState = "1";
        }
        if (taskInfo.Disabled == 1) {
            statusButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            statusButton.setClickable(false);
            statusButton.setText("暂时无法体验");
        } else {
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This check always passes, since the listener is set only on statusButton.
                    if (v.getId() == R.id.downStatus) {
                        int status;
                        // downType 2 has no AppLoader task, so the status is made up here: 8 when
                        // the package is installed, else 0.
                        if (taskInfo.downType == 2) {
                            status = PackageUtils.isInstalled(taskInfo.appPackage)
                                    ? 8
                                    : 0;
                        } else {
                            status = AppLoader.getStatus(taskInfo.apkUrl);
                        }
                        Logger.debug("tag", "status==" + status);
                        switch (status) {
                            // Status 8 reports event 4 and launches the app. When usageTask has a
                            // positive JeTime, it also records the package, marks the app as
                            // backgrounded and starts TaskMonitor with that time to watch the
                            // package.
                            case 8:
                                AppUtils.reportTaskStatus(-1, 4, taskInfo.appId);
                                PackageUtils.launchApp(LargeTaskDetailActivity.this, taskInfo.appPackage);
                                if (AppConfig.usageTask != null && AppConfig.usageTask.JeTime > 0) {
                                    AppConfig.launchedPackage = taskInfo.appPackage;
                                    ZhuanApplication.getInstance().markBackground();
                                    TaskMonitor.getInstance().start(true, AppConfig.usageTask.JeTime);
                                    TaskMonitor.getInstance().watchApp(getApplicationContext(),taskInfo.appPackage);
                                }
                                break;
                            // Status 10 uninstalls the app and 6 installs the downloaded APK. Any
                            // status not listed does nothing.
                            case 10:
                                PackageUtils.uninstallApp(LargeTaskDetailActivity.this, taskInfo.appPackage);
                                break;
                            case 6:
                                AppLoader.install(taskInfo.apkUrl);
                                break;
                            case 5:
                            case 0:
                                // Starting needs a userId, and without one the permission dialog
                                // appears instead. This applies to the automatic click from
                                // triggerAutoClick too.
                                if (!hasUserId()) {
                                    showPermissionDialog();
                                    return;
                                }
                                if (taskInfo.downType == 1) {
                                    AppLoader.start(taskInfo.apkUrl);
                                    if (progressBar.getVisibility() != View.VISIBLE) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    // After start the button loses its background and is
                                    // unclickable until a download callback such as
                                    // onDownloadReset or onDownloadComplete restores it.
                                    statusButton.setClickable(false);
                                    statusButton.setBackgroundResource(0);
                                } else if (taskInfo.downType == 2) {
                                    try {
                                        // downType 2 hands apkUrl to whatever handles ACTION_VIEW,
                                        // and a failure to open is only logged.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(taskInfo.apkUrl));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPageLoaded(boolean loaded, String url) {
        super.onPageLoaded(loaded, url);
    }

    @Override
    public void onBack() {
        closeScreen();
    }

    @Override
    public void closeScreen() {
        AppLoader.unregister(this);
        // Status 2 adds a toast about the paused download, but pause is called for every downType
        // 1 task whatever its status.
        if (taskInfo != null && taskInfo.downType == 1) {
            int status = AppLoader.getStatus(taskInfo.apkUrl);
            if (status == 2) {
                ToastHelper.getInstance().showText("已暂停任务下载", Toast.LENGTH_SHORT);
            }
            AppLoader.pause(taskInfo.apkUrl);
        }
        TaskMonitor.getInstance().stop();
        ActivityNavigator.finish(this);
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the web view's own back handling and does not finish the activity
        // here.
        if (webView != null) {
            webView.userBack();
        }
    }

    /**
     * Background and clickability always change together: red and clickable, or gray and not
     * clickable.
     */
    private void setButtonEnabled(boolean isEnable) {
        if (isEnable) {
            statusButton.setBackgroundResource(R.drawable.selector_shape_red);
            statusButton.setClickable(true);
        } else {
            statusButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
            statusButton.setClickable(false);
        }
    }

    private void triggerAutoClick() {
        // Fires at most once per arming. The 200 ms post runs performClick through the same
        // listener as a user tap.
        if (!TextUtils.isEmpty(autoClickState) && autoClickState.equals("1")) {
            autoClickState = "0";
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusButton.performClick();
                }
            }, 200);
        }
    }

    @Override
    public void onInstallRequested(DownloadTask task) {

    }

    public void onWaiting(DownloadTask task) {

    }

    @Override
    public void onDownloadStart(DownloadTask task) {
        // In this class the second argument to reportTaskStatus means 1 for download start, 2 for
        // complete, 3 for installed and 4 for launch.
        AppUtils.reportTaskStatus(-1, 1, task.getTaskId());
    }

    @Override
    public void onProgress(DownloadTask task, long total, long done) {
        // The bar takes the per-mille value from downloadPermille, and the button shows the done
        // and total text.
        int progress = AppUtils.downloadPermille(done, total);
        statusButton.setText(AppUtils.downloadProgressText(done, total));
        progressBar.setProgress(progress);
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
        // A reset returns the button to its initial download state and hides the progress bar.
        statusButton.setText("下载");
        progressBar.setVisibility(View.INVISIBLE);
        setButtonEnabled(true);
    }

    public void onDownloadCancelled(DownloadTask task) {

    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
        AppUtils.reportTaskStatus(-1, 2, task.getTaskId());
        progressBar.setVisibility(View.INVISIBLE);
        statusButton.setText("安装");
        setButtonEnabled(true);
    }

    public void onRemoved(DownloadTask task) {

    }

    @Override
    public void onInstalling(DownloadTask task) {
        progressBar.setVisibility(View.INVISIBLE);
        // Installing keeps the red background but blocks taps, unlike setButtonEnabled(false),
        // which also turns the button gray.
        statusButton.setText("安装中");
        statusButton.setClickable(false);
        statusButton.setBackgroundResource(R.drawable.selector_shape_red);
    }

    @Override
    public void onAppReady(DownloadTask task) {
        statusButton.setText("打开试玩");
        setButtonEnabled(true);
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        AppUtils.showDownloadResult(this, task, error);
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
        AppUtils.reportTaskStatus(-1, 3, task.getTaskId());
    }

    @Override
    public void onConnecting(DownloadTask task) {
        // While connecting the button is grayed out and unclickable, so a second tap cannot start
        // the same download again.
        statusButton.setText("加载中...");
        setButtonEnabled(false);
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
        // The button stays enabled, and the next tap acts on whatever status AppLoader then
        // reports for the apkUrl.
        statusButton.setText("点击卸载旧版本");
        setButtonEnabled(true);
    }

    public void onUninstalled(DownloadTask task) {

    }
}
