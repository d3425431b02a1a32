/*
 * Home screen: a welcome view over a container that receives a web view once login succeeds.
 * Startup runs in order: loadData sets needsStartupCheck, onResume runs the permission check,
 * onPermissionsGranted does one-time setup (image and file loaders, battery read) and logs in, and
 * onLoginSuccess starts services, checks for an emulator and loads the web page. onPageLoaded then
 * hides the welcome view after its remaining display time and handles a push payload taken from
 * the launch intent. The Handler built in initData runs delayed work and receives messages from
 * background threads for the installed-app upload and the emulator warning. EventManager events
 * trigger logout, reload, web loading and push handling.
 */
package com.dorsalio.app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.core.config.AppLoaderBuilder;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.loader.LoaderConfig;
import com.fc.tjlib.codec.NameEncoder;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.fc.tjlib.util.StorageUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.dotask.AlarmReceiver;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.helper.EmulatorDetector;
import com.dorsalio.app.helper.LoginManager;
import com.dorsalio.app.helper.UpdateManager;
import com.dorsalio.app.helper.WelcomeUtil;
import com.dorsalio.app.permission.PermissionGuideDialog;
import com.dorsalio.app.push.PushHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.ViewWeb;
import com.dorsalio.app.ui.view.ViewWelcome;
import com.tencent.smtt.sdk.CookieManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements Handler.Callback, EventListener {

    private RelativeLayout webContainer;
    /**
     * Created lazily in loadWebUrl and null until then, so several methods check it before use.
     */
    private ViewWeb webView;
    /**
     * Set by loadData and recheckPermissionsOnResume. onResume clears it and runs the permission
     * check once per setting.
     */
    public boolean needsStartupCheck;
    private boolean needWebRefresh; // web是否需要刷新
    /**
     * Stays -1 until readBatteryStatus runs; passed to the first login.
     */
    private int batteryLevel = -1;
    /**
     * Set only by readBatteryStatus; checkEmulator reads it to skip the background detection.
     */
    private boolean emulatedBattery; // 手机电量
    /**
     * Read from the launch intent in isDataReady; an empty string means no push, and it is cleared
     * once handled.
     */
    private String pendingPushData;
    /**
     * Guards the one-time setup in onPermissionsGranted: loaders, battery read and first login.
     */
    private boolean initialized; // 是否已做过一次初始化
    private ViewWelcome welcomeView; // 欢迎页面
    /**
     * Guards loadWebUrl so only the first call loads the page; reloadMain resets it.
     */
    private boolean webLoaded;
    /**
     * Set through setWebReady; if still false when the timeout fires, the page is loaded again.
     */
    private boolean webReady; // 是否按规则加载H5页面
    private Handler handler;
    /**
     * Kept so that a new call to startWebTimeout can cancel the previous pending check.
     */
    private Timer timeoutTimer;

    @Override
    protected boolean isDataReady() {
        // The push extra is read here, before initData builds the views.
        pendingPushData = extractPushData(getIntent());
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Log.e("MainActivity", "start:" + System.currentTimeMillis()+"");
        setContentView(R.layout.activity_main);
        webContainer = findViewById(R.id.webRL);
        welcomeView = findViewById(R.id.viewWelcome);
        // Created on the main thread with no looper argument, so it runs posted work and
        // handleMessage on that thread.
        handler = new Handler(this);
    }

    @Override
    protected void loadData() {
        needsStartupCheck = true;
    }

    @Override
    public void onPageLoaded(final boolean loaded, String url) {
        super.onPageLoaded(loaded, url);
        // Only acts while the welcome view is visible; later page loads do nothing here.
        if (welcomeView.getVisibility() == View.VISIBLE) { // 欢迎欢迎可见
            startWebTimeout();

            // The welcome view stays up for the rest of its display time before the task dialog
            // and push handling run.
            long remainTime = WelcomeUtil.getRemainingDisplayTime();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeView.hide();
                    // 是否显示任务弹层
                    showPendingTask();
                    // The push is handled only if the page loaded. It is then cleared so
                    // it is never handled twice.
                    if (loaded && !TextUtils.isEmpty(pendingPushData)) {
                        handlePushMessage(pendingPushData);
                        pendingPushData = null;
                    }
                }
            }, remainTime);
        }
    }

    public void setWebReady() {
        webReady = true;
    }

    /**
     * 超时重新加载网页
     */
    private void startWebTimeout() {
        // After 300 ms the web view checks the page, and after 1100 ms the page is reloaded unless
        // setWebReady was called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.checkZkWeb();
            }
        },300);

        // Only one timeout check is pending at a time; an earlier one is cancelled.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the reload is posted to the
                // main-thread handler before touching the web view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!webReady) {
                            Logger.debug("tag", "isZKWeb timeOut reload web");
                            // The t parameter is the current time in whole seconds, so 12345678 ms
                            // gives t=12345.
                            String url = AppConfig.config.mainUrl + "?timeToken=" + AppConfig.config.tokenWeb + "&t=" + System.currentTimeMillis() / 1000;
                            webView.load(MainActivity.this, url, 1);
                        }
                    }
                });
            }
        }, 1100);
    }

    /**
     * The monitor is reset after showing the dialog so the same finished task is not shown twice.
     */
    private void showPendingTask() {
        TaskInfo task = MonitorManager.getInstance().getCurrentTask();
        if (task != null && task.isValid()) { // 任务有效，则弹出任务完成窗口
            showFinishTaskDialog(task);
            MonitorManager.getInstance().reset();
        }
    }

    private void showFinishTaskDialog(TaskInfo task) {
        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.createDialog(10, new DialogCallback() {
            public void onButtonClick() {
                dialogHelper.dismiss();
            }
        });
        // Any taskType other than 1, 2 or 10 gives an empty label.
        String typeLabel = task.taskType == 1 ? "试玩" :
                (task.taskType == 2 ? "签到" : (task.taskType == 10 ? "高额" : ""));
        dialogHelper.showFinishTask(typeLabel, task.taskName, task.gold);
        dialogHelper.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("MainActivity", "onResume:" + System.currentTimeMillis()+"");
        // Cleared before the check so that each setting of the flag runs exactly one check.
        if (needsStartupCheck) { // 检查权限
            needsStartupCheck = false;
            PermissionGuideDialog permissionHelper = new PermissionGuideDialog(this);
            permissionHelper.checkPermission();
        }
    }

    @Override
    public void recheckPermissionsOnResume() { // 下次回到前台时重新检查权限
        needsStartupCheck = true;
    }

    @Override
    public void onPermissionsGranted() { // 权限已授予，初始化的时候
        super.onPermissionsGranted();

        // Half a second after any permissions-granted callback, the flag is set so the next onResume
        // runs the permission check again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recheckPermissionsOnResume();
            }
        },500);

        if (!initialized) { // 第一次执行，初始化的一些操作
            welcomeView.show();
            initialized = true;

            welcomeView.startLoading();

            // The paths stay empty when no SD card is available, and the builders then keep their
            // own defaults.
            String rootDir = "";
            String cacheDir = "", appDir = "";
            if (StorageUtils.isSdCardAvailable()) {
                rootDir = Environment.getExternalStorageDirectory().getPath()
                        + File.separator + "DorsaLio";
                cacheDir = rootDir + File.separator + "image"; // 图片
                appDir = rootDir + File.separator + "app"; // appp
            }

            // ============ 初始化图片加载器 ==============
            LoaderConfig.Builder builder = new LoaderConfig.Builder(getApplicationContext());
            if(!TextUtils.isEmpty(cacheDir)){
                builder.setCacheDir(cacheDir);
            }
            builder.setCacheDir(AppConfig.downloadUrl);
            ImageLoader.init(builder.build());

            // ================ 初始化文件下载器 ===============
            AppLoaderBuilder appLoaderBuilder = new AppLoaderBuilder(getApplicationContext())
                    .setThreadCount(2)
                    .setPriority(1)
                    .setTimeout(10 * 1000)
                    .setDownloadUrl(AppConfig.downloadUrl)
                    .setWifiOnly(!SharedPrefs.getInstance().getBoolean("nonWifiDown", true));
            if(!TextUtils.isEmpty(appDir)){
                appLoaderBuilder.setCacheDir(appDir);
            }
            AppLoader.init(appLoaderBuilder.build());

            readBatteryStatus();//更新电池信息

            // Logs in with the battery level just read, which is -1 if no battery intent was
            // available.
            LoginManager.getInstance().login(this, 1, batteryLevel);
        } else if (needWebRefresh) {//网络链接恢复恢复，刷新webview
            if (webView != null) {
                needWebRefresh = false;
                webView.webRefresh();
            }
        }
    }

    @Override
    public void setNeedWebRefresh(boolean needWebRefresh) {
        this.needWebRefresh = needWebRefresh; // web是否需要刷新
    }

    @Override
    public void onLoginSuccess() {
        super.onLoginSuccess();
        initServices();
        checkEmulator();

        // With an X5 state of -1 the page load waits 4 seconds; otherwise it starts at once.
        if (ZhuanApplication.getInstance().getX5State() == -1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWebUrl();
                }
            }, 4000);
        } else {
            loadWebUrl();
        }
    }

    private void loadWebUrl() {
        // Both login and event 14 call this; only the first call loads until reloadMain clears
        // webLoaded.
        if (webLoaded) {
            return;
        }

        webLoaded = true;
        if (webView == null) {
            // Index 0 puts the web view under the welcome view and other children of the
            // container.
            webView = new ViewWeb(this);
            // Both width and height are MATCH_PARENT. Index 0 puts the web view under the
            // other children of the container.
            webContainer.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        String url = AppConfig.config.mainUrl + "?timeToken=" + AppConfig.config.tokenWeb
                + "&t=" + System.currentTimeMillis() / 1000;
        webView.release(); // 先释放，再加载
        webView.load(this, url, 1);
    }

    public void checkEmulator() {
        // An emulated battery skips the emulator check and shows the warning dialog at once.
        if (!emulatedBattery) {
            // Detection runs on a background thread; a positive result sends message 2 so that the
            // dialog is shown on the main thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean isEmulator = EmulatorDetector.isEmulator(getApplicationContext());
                    if (isEmulator) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }.start();
        } else {
            showEmulatorWarning();
        }
    }
    //弹窗提示
    private void showEmulatorWarning() {
        // Both the button and back close the screen, so the app cannot be used past this warning.
        final DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialogHelper.dismiss();
                closeScreen();
            }

            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dialogHelper.dismiss();
                closeScreen();
            }
        });
        dialogHelper.showSimulatorWarning();
        dialogHelper.show();
    }


    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything.
     */
    public void readBatteryStatus() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = registerReceiver(null, filter);
        if (intent != null) {
            //电池的电压
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            //电池的温度
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            //表示电池当前的电量数值
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            //表示电池的电量总数值
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scaled to a percentage: level 45 with scale 50 gives 90.
            batteryLevel = (level * 100) / scale;
            Logger.debug("tag", "BatteryV===" + voltage + ",BatteryT==" + temperature + ","
                    + "scale==" + scale + ",level==" + level);
            // A voltage of 0 together with a temperature below 5 marks the device as emulatedBattery,
            // which later triggers the warning dialog.
            if ((voltage == 0) && (temperature < 5)) {
                emulatedBattery = true;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always reaches onBack or the web view, and returning true keeps the default
        // handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (welcomeView.getVisibility() == View.VISIBLE) {
                onBack();
            } else {
                // A back press exits when the welcome view is showing, there is no page yet or the
                // page has load errors. Otherwise the web view handles it, unless the bottom bar is
                // showing.
                if (webView == null || !webView.hasNoLoadError()) {
                    onBack();
                } else {
                    if (!isUncancellableLoadingShown()) {
                        webView.userBack();
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBack() {
        showExitDialog();
    }

    @Override
    public void closeScreen() {
        // A web view with the X5 extension stores 1, which also stops the process kill below.
        if (webView != null) {
            if (webView.hasX5Extension()) {
                SharedPrefs.getInstance().putInt(PrefKeys.X5_KERNEL, 1); // 是否是内核
            }
        }

        // Cleared before the teardown so that it runs at most once; logout clears it to skip this
        // block.
        if(AppConfig.needsCleanup){
            AppConfig.needsCleanup=false;
            EventManager.getInstance().unregister(this);
            cancelAlarm(getApplicationContext());
            MonitorManager.getInstance().reset();
        }
        ActivityNavigator.finish(this);

        // Unless the stored X5 flag is 1, the analytics session is closed and the process is
        // killed after the activity finishes.
        if (SharedPrefs.getInstance().getInt(PrefKeys.X5_KERNEL, -1) != 1) {
            MobclickAgent.onKillProcess(getApplicationContext());
            Logger.debug("tag", "killProcess");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean handleMessage(Message msg) { // 手机安装应用
        switch (msg.what) {
            case 1:
                if (msg.obj != null) {
                    final HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    // Removed from the map so the hash is not uploaded as one of the app entries.
                    final String md5 = (String) map.remove("md5");
                    String oldMd5 = SharedPrefs.getInstance().getString(PrefKeys.USER_APPS_MD5, "");
                    // Uploads when no hash is stored or the hash differs; the new hash is saved
                    // only on success, so a failed upload is retried at the next start.
                    if (!TextUtils.isEmpty(oldMd5) && md5.equals(oldMd5)) {
                       //无变化
                    } else {
                        // 当应用信息有变化的时候，上传信息
                        HttpFacade.post(ApiConfig.baseUrl + "userApps", map, new JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                SharedPrefs.getInstance().putString(PrefKeys.USER_APPS_MD5, md5);
                            }

                            @Override
                            public void onFailure(JsonResponse errorResponse, Request request) {
                            }
                        });
                    }
                }
                break;
            case 2:
                showEmulatorWarning();//弹窗
                break;
        }
        return true;
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        switch (type) {
            // Event 10 logs out, 14 stores arg1 as the X5 flag and loads the page, 15 reloads the
            // home screen and 16 handles a push whose payload is obj.
            case 10:
                logout();
                break;
            case 14:
                SharedPrefs.getInstance().putInt(PrefKeys.X5_KERNEL, arg1);
                loadWebUrl();
                break;
            case 15:
                reloadMain();
                break;
            case 16:
                handlePushMessage(obj.toString());
                break;
        }
    }

    /**
     * Finishes the other activities, allows loadWebUrl to run again and logs in anew, which leads
     * back to onLoginSuccess and a fresh page load.
     */
    private void reloadMain() {
        finishAllActivities();
        webLoaded = false;
        welcomeView.show();
        welcomeView.startLoading();
        LoginManager.getInstance().login(this, 1, 101);
    }

    private void logout() { // 注销
        // Cleared so that this path never runs the alarm and EventBus teardown in closeScreen.
        AppConfig.needsCleanup = false;
        CookieManager.getInstance().removeAllCookie(); // 清空cookier
        AppUtils.clearCacheFiles();
        reloadMain();
    }

    private void handlePushMessage(String data) {
        // The string emptyData marks a push with no payload and is ignored.
        if (data.equals("emptyData")) { // push 无数据
            return;
        }

        PushHelper.reportPush(3, data);
        // Navigation only happens when isActivityStackEmpty is true; otherwise the push is only
        // reported.
        if (isActivityStackEmpty()) {
            int type = 1;
            try {
                // A payload that is not valid JSON, or has no PushType, keeps type 1 and goes to
                // the web view.
                type = new JSONObject(data).optInt("PushType", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 跳转到APP任务页
            if (type == 3) {
                ActivityNavigator.open(this, AppTaskListActivity.class, null);
            } else {
                if (webView != null) {
                    webView.pushJump(data);
                }
            }
        }
    }

    @Override
    public void startWelcomeLoading() {
        super.startWelcomeLoading();
        welcomeView.startLoading();
    }

    @Override
    public void stopWelcomeLoading() {
        super.stopWelcomeLoading();
        welcomeView.stopLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so that a picker started by the page gets its result.
        if (webView != null) {
            webView.onPickerResult(requestCode, resultCode, intent);
        }
    }
    // 检测更新；用户应用上传；推送消息
    private void initServices() {
        ImageLoader.load(AppConfig.downloadUrl);
        AppLoader.load(AppConfig.downloadUrl);
        PushHelper.register(getApplicationContext()); // 信鸽推送
        MonitorManager.getInstance().init(getApplicationContext()); // 监控任务
        MonitorManager.getInstance().disableMonitor();
        // Events are received only from here on, so events sent before login reach no handler in
        // this class.
        EventManager.getInstance().register(this);
        // 获取应用列表
        Timer timer = new Timer();
        // After 3 seconds the app names are collected off the main thread and sent as message 1
        // with their encoded string form under the key md5.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                HashMap<String, String> apps = AppUtils.getUserAppNames(getApplicationContext());
                apps.put("md5", NameEncoder.encode(apps.toString()));
                Message msg = new Message();
                msg.what = 1;
                msg.obj = apps;
                handler.sendMessage(msg);
            }
        }, 3000);

        // 检测更新
        if (AppConfig.config != null) {
            if (AppConfig.config.updateInfo != null) {
                // Only update type 1 is checked here, after delayTime seconds; delayTime 3 waits
                // 3000 ms.
                if (AppConfig.config.updateInfo.updateType == 1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpdateManager.getInstance().checkUpdate(MainActivity.this, AppConfig.config.updateInfo, 2);
                        }
                    }, AppConfig.config.updateInfo.delayTime * 1000L);
                }
            }
        }

        // 延迟10秒启动定时任务
        scheduleAlarm(getApplicationContext());

        // 启动页配置信息保存
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.config != null) {
                    WelcomeUtil.saveWelcomeConfig(AppConfig.config.welcomePicConfig);
                }
            }
        }, 5000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.cacheHoldInstallPic();
            }
        },4000);

    }

    /**
     * 延迟10秒启动定时任务
     */
    public void scheduleAlarm(Context context) {
        // Repeats every 10 seconds with an RTC alarm, the first one 10 seconds from now. Request
        // code 0 and the same intent make cancelAlarm match it, and FLAG_UPDATE_CURRENT makes a
        // second call replace the alarm rather than add one.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long timeMillis = System.currentTimeMillis() + 10000;
        alarmManager.setRepeating(AlarmManager.RTC, timeMillis, 10000, pi);
    }

    /**
     * 取消定时任务
     */
    private void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
    }

    /**
     * Returns the pushExtra string, or an empty string when the intent is null or has none; it
     * never returns null.
     */
    public String extractPushData(Intent intent) {
        if (intent != null) {
            String pushData = intent.getStringExtra("pushExtra");
            Logger.debug("tag", "xg push data：" + pushData);
            if (!TextUtils.isEmpty(pushData)) {
                return pushData;
            }
        } else {
            Logger.debug("tag", "no push content");
        }

        return "";
    }

    /**
     * The left button closes the screen; the right button and back only dismiss the dialog.
     */
    private void showExitDialog() {
        final DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialogHelper.dismiss();
                closeScreen();
            }

            @Override
            public void onRightClick() {
                dialogHelper.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showExit(getResources().getString(R.string.dialog_content_exit_app));
        dialogHelper.show();
    }

}
