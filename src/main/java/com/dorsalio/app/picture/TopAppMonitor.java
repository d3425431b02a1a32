/*
 * Decides which package is in the foreground, watching for one monitored target package. init
 * stores the context and target, starts the remembered top package at the target, and picks a
 * probing method once. getTopPackage combines three sources: the own app's foreground state, a
 * probe of tasks, processes or usage stats, and a close-system-dialogs receiver that marks the top
 * package unknown. Only these sources change the remembered value, so the target stays reported as
 * on top until one of them replaces it. init must run before registerReceiver and getTopPackage,
 * which both use the stored context.
 */
package com.dorsalio.app.picture;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.util.Logger;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.ZhuanApplication;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TopAppMonitor {

    private static TopAppMonitor instance;

    /**
     * 包名
     */
    private String packageName;
    /**
     * 应用上下文对象
     */
    private Context context;
    /**
     * 当前需要监听的应用
     */
    private String monitorPkg;
    /**
     * 当前的监测方式
     */
    private int monitorType;
    /**
     * 当前前台的应用
     */
    private String topPkg;

    /**
     * Guards registerReceiver and unregisterReceiver, so the receiver is registered at most once
     * between them.
     */
    private boolean receiverRegistered;

    private TopAppMonitor() {

    }

    public static TopAppMonitor getInstance() {
        if (instance == null) {
            synchronized (TopAppMonitor.class) {
                if (instance == null) {
                    instance = new TopAppMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Each call resets the remembered top package to the target and detects the probing method
     * again, so usage access granted in the meantime only takes effect on the next call.
     */
    public void init(Context context, String targetPkg) {
        this.context = context;
        packageName = context.getPackageName();
        monitorPkg = targetPkg;
        topPkg = targetPkg;
        monitorType = detectMonitorType();
    }

    public void registerReceiver() {
        if (context != null && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(closeDialogReceiver, filter);
        }
    }

    /**
     * 本应用在前台时返回本应用包名<br>
     * 监测方式检测到被监听的应用在前台时返回被监听的应用包名
     *
     * @return 前台应用包名
     */
    public String getTopPackage() {
        // The own app's foreground state is applied first; the probe can then only replace the
        // result with the target, never with another package.
        String topPackage = resolveTopPackage();

        String log = "pkg-->" + topPackage;
        if (monitorType != 4) {// 类型4无法获取前台包名
            String probedPkg = getTopPackageByType();
            log += (",type-->" + monitorType + ",other pkg-->" + probedPkg + ",monitorPkg-->" + monitorPkg);
            // A probe result other than the target is only logged; for example, a probe returning
            // a launcher's package leaves the remembered value as it was.
            if (!TextUtils.isEmpty(probedPkg) && probedPkg.equals(monitorPkg)) {
                topPackage = monitorPkg;
                topPkg = monitorPkg;
            }
        }
        Logger.debug("tag", "getTopPackage()," + log);
        return topPackage;
    }

    /**
     * 获取前台的应用包名（根据监控方式的不同）
     *
     * @return 前台的应用包名
     */
    private String getTopPackageByType() {
        String packageName = "";
        switch (monitorType) {
            case 1:
                packageName = getTopPackageFromTasks();
                break;
            case 2:
                packageName = getTopPackageFromProcesses();
                break;
            case 3:
                packageName = getTopPackageFromUsageStats();
                break;
        }
        return packageName;
    }

    /**
     * 检测当前监测方式
     *
     * <p>
     *     <li>1：low版本（API<21），获取任务栈</li>
     *     <li>2：未开启GET_USAGE_STATS服务（API>=21），获取进程信息</li>
     *     <li>3：开启GET_USAGE_STATS服务（API>=21），获取使用信息</li>
     *     <li>4：空模型，不能获取前面包名</li>
     * </p>
     * @return 类型
     */
    private int detectMonitorType() {
        // The order prefers usage-stats access over process lists on API 21 and above, and falls
        // back to type 4 when only the own app's processes are visible.
        int type;
        // low版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 1;
        }
        if (DisplayUtils.hasUsageStatsPermission(context)) {
            type = 3;
        } else if (hasOtherAppProcess()) {
            type = 2;
        } else {
            type = 4;
        }

        return type;
    }

    /**
     * 判断进程中是否有非本应用进程
     *
     * @return 是否包含
     */
    private boolean hasOtherAppProcess() {
        boolean hasOtherProcess = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A process counts as the own app's when its name contains the own package name,
                // so extra processes named with a suffix on that package are not counted as other
                // apps.
                if (!appProcess.processName.contains(packageName)) {
                    hasOtherProcess = true;
                }
            }
        }
        return hasOtherProcess;
    }

    /**
     * 通过获取任务栈获取正在运行activity的包名
     *
     * @return 前台应用包名
     */
    private String getTopPackageFromTasks() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single running task and takes the package of its top activity.
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        return runningTaskInfo.topActivity.getPackageName();
    }

    /**
     * 通过获取进程信息获取正在前台的应用包名
     *
     * @return 前台应用包名
     */
    private String getTopPackageFromProcesses() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Takes the first process of the list marked as in the foreground; none gives null.
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 通过获取使用信息（Android 5.0+）获取正在前台的应用包名
     *
     * @return 前台应用包名
     */
    @SuppressLint("NewApi")
    private String getTopPackageFromUsageStats() {
        String packageName = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Asks for daily stats within the last hour, since the window is 1000 * 60 * 60 =
        // 3,600,000 ms.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60, time);
        if (stats != null) {
            // Keyed by last-used time, so entries with equal times collapse into the one added
            // last, and the descending iterator visits the newest first.
            TreeMap<Long, UsageStats> runningTask = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (runningTask.isEmpty()) {
                return null;
            }
            final Iterator<Long> iterator = runningTask.navigableKeySet().descendingIterator();
            while (iterator.hasNext()) {
                UsageStats usageStats = runningTask.get(iterator.next());
                try {
                    // The field is read by reflection. The newest entry whose last event was a
                    // move to the foreground wins, and a missing or inaccessible field ends the
                    // search.
                    final Field field = UsageStats.class.getField("mLastEvent");
                    if (field != null) {
                        if (field.getInt(usageStats) == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            packageName = usageStats.getPackageName();
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    break;
                }
            }
            // With no foreground match, the most recently used package is taken.
            if (packageName == null) {
                packageName = runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }
        return packageName;
    }

    public void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(closeDialogReceiver);
        }
    }

    /**
     * The own package wins while the app is in the foreground and past its resume threshold;
     * otherwise the last remembered value is returned.
     */
    private String resolveTopPackage() {
        if (ZhuanApplication.getInstance().isInForeground() && ZhuanApplication.getInstance().isResumedOverThreshold()) {
            topPkg = packageName;
        }
        return topPkg;
    }

    /**
     * Only ACTION_CLOSE_SYSTEM_DIALOGS is registered. A reason matching an entry of
     * AppConfig.closeDialogReasons, "homekey" or "recentapps" marks the top package unknown, and
     * any other reason leaves it unchanged.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("tag", "action:" + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if (AppConfig.closeDialogReasons != null) {
                    int count = AppConfig.closeDialogReasons.size();
                    for (int n = 0; n < count; n++) {
                        if (TextUtils.equals(intent.getStringExtra("reason"), AppConfig.closeDialogReasons.get(n))) {
                            setUnknownPackage();
                            return;
                        }
                    }
                }
                String reason = intent.getStringExtra("reason");
                Logger.debug("tag", "reason:" + reason);
                if (TextUtils.equals(reason, "homekey")) { //Home键广播
                    setUnknownPackage();
                } else if (TextUtils.equals(reason, "recentapps")) { //最近任务广播
                    setUnknownPackage();
                }
            }
        }
    };

    private void setUnknownPackage() {
        // A marker that matches no monitored target, so the target counts as left until a probe
        // sees it again or the own app comes forward.
        topPkg = "unknow pkg";
    }
}
