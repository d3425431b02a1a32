/*
 * Reports which app package is in front, using one of four strategies chosen at each init: the
 * running-tasks list before Lollipop, usage stats when that permission is granted, the
 * running-process list when processes of other packages are visible, and otherwise a cached value
 * in AppConfig.foregroundPackage. init must run before getCurrentApp, since the strategy type and
 * the context are set there. For the cached strategy, a receiver for system-dialog-close
 * broadcasts resets the cache to "unknown" on a configured reason, home or recent apps.
 * getCachedPackage sets the cache to this app's own package while the app has been resumed past
 * its threshold.
 */
package com.dorsalio.app.dotask;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * 打开APP检测类
 */
public class ForegroundAppDetector {
    private static ForegroundAppDetector instance;
    private ForegroundAppDetector(){}

    //1为getRunningTasks,2为getRunningAppProcesses，3为UsageStats，4为系统对话框广播
    private int type;
    /**
     * Set by init; every system-service and package lookup below goes through it.
     */
    private Context context;

    /**
     * This app's package name, used both to tell foreign processes apart by substring and as the
     * cached foreground value.
     */
    private String ownPackage;
    /**
     * Registered only while the strategy type is 4, so the cached package is reset when the user
     * leaves through home or recent apps.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String receivedReason = "";
                // Server-configured reasons are checked first; the first match resets the cache
                // and returns, so the built-in home and recent-apps checks run only when the list
                // is null or nothing matches.
                if (null != AppConfig.closeDialogReasons) {
                    int reasonCount = AppConfig.closeDialogReasons.size();
                    for(int i = 0 ;i<reasonCount ; i++){
                         receivedReason = intent.getStringExtra("reason");
                        if (TextUtils.equals(receivedReason, AppConfig.closeDialogReasons.get(i))) {
                            Logger.debug("tag", "server reason-->" + receivedReason);
                            resetForegroundApp();
                            return;
                        }
                    }
                }
                String reason = intent.getStringExtra("reason");
                Logger.debug("tag","reason-->"+reason);
                //SYSTEM_DIALOG_REASON_HOME_KEY
                if (TextUtils.equals(reason, "homekey")) {
                    //按home键
                    resetForegroundApp();
                } else if (TextUtils.equals(reason, "recentapps")) {
                    //按最近多任务键
                    resetForegroundApp();
                }
            }
        }
    };

    public static ForegroundAppDetector getInstance(){
        if(instance==null){
            synchronized (ForegroundAppDetector.class){
                if(instance==null){
                    instance = new ForegroundAppDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Safe to call repeatedly: the receiver is registered or unregistered only when the type moves
     * to or from 4. For example, type 4 followed by a grant of usage access gives newType 3 and
     * unregisters it. On the first call type is still 0, so newType 4 registers it.
     */
    public void init(Context context){
        this.context = context;
        ownPackage = context.getPackageName();
        int newType = detectType();
        if(type==4&&newType!=4){
            //如果之前已经是类型4 则 注销广播
            this.context.unregisterReceiver(closeDialogReceiver);
        } else if(type!=4&&newType==4){
            //如果之前不是类型4 则 注册广播
            this.context.registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        // Assigned after the receiver switch so the checks above compare against the previous
        // type.
        type = newType;
    }

    /**
     * 检测应用侦测类型
     *  1为getRunningTasks,2为getRunningAppProcesses，3为UsageStats，4为系统对话框广播
     */
    private int detectType(){
        // On Lollipop and later, usage-stats permission wins (3), then visible foreign processes
        // (2), else the broadcast-driven cache (4); older releases read the top task (1).
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            if(DisplayUtils.hasUsageStatsPermission(context)){
                return 3;
            }else {
                if(hasForeignProcess()){
                    return 2;
                }else {
                    return 4;
                }
            }
        }else {
            return 1;
        }
    }

    /**
     * 系统API大于LOLLIPOP时,检测是否有其他包名的进程运行，也就是检测是否有其他应用ok赚是否在后台运行
     */
    private boolean hasForeignProcess(){
        boolean res = false;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if(processes!=null&&processes.size()>0){
            for(ActivityManager.RunningAppProcessInfo info :processes){
                // Substring match, so processes such as "pkg:remote" count as this app's own. Any
                // single foreign process makes the result true; the loop does not stop early.
                if(!info.processName.contains(ownPackage)){
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * 重置正在运行的应用
     */
    private void resetForegroundApp(){
        // "unknown" is the sentinel that getAppLabel treats as having no label.
        AppConfig.foregroundPackage = "unknown";
    }

    /**
     * 根据不同手机型号,API版本获取正在运行的APP包名
     */
    public String getCurrentApp(){
        String appPackage;
        // Before the first init type is 0 and the default branch gives "". Types 2 and 3 can
        // return null, which callers must accept.
        switch (type){
            case 1:
                appPackage = getTopTaskPackage();
                break;
            case 2:
                appPackage = getTopProcessPackage();
                break;
            case 3:
                appPackage = getUsageStatsPackage();
                break;
            case 4:
                appPackage = getCachedPackage();
                break;
            default:
                appPackage = "";
                break;
        }
        // The label is looked up only for this log line.
        Logger.debug("tag","type=="+type+",current app :"+getAppLabel(appPackage)+","+appPackage);
        return appPackage;
    }

    /**
     * 根据包名获取应用名字
     */
    private String getAppLabel(String packageName){
        String res = "";
        // Empty, null or "unknown" gives "" without a lookup; a package that is not installed
        // gives "" after the stack trace.
        if(TextUtils.isEmpty(packageName)||packageName.equals("unknown")){
            return res;
        }
        try{
            PackageInfo info= context.getPackageManager().getPackageInfo(packageName,0);
            res = context.getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 获取栈顶运行的activity所在应用的包名
     */
    private String getTopTaskPackage(){
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task and takes the first, whose top activity gives the package.
        ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
        return  runningTaskInfo.topActivity.getPackageName();
    }

    /**
     * 获取最外层进程正在运行的应用包名
     */
    private String getTopProcessPackage(){
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        // Returns the name of the first process listed as in front, which may include a ":suffix"
        // and then won't equal a package name; none gives null.
        for (ActivityManager.RunningAppProcessInfo runningProcessInfo : procInfos) {
            if (runningProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return runningProcessInfo.processName;
            }
        }
        return null;
    }

    /**
     * 根据默认统计时间间隔1小时 统计出正在运行的APP包名
     */
    @SuppressLint("NewApi")
    private String getUsageStatsPackage(){
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        // Queries daily buckets covering the last hour (60 × 60 × 1000 ms); the result is null
        // when the list is null or empty.
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 60 * 60, currentTime);
        String topPackageName = null;
        if(usageStatsList!=null){
            TreeMap<Long, UsageStats> runningTask = new TreeMap<>();
            for(UsageStats usageStats: usageStatsList){
                // Keyed by last-used time, so two entries with the same timestamp keep only the
                // later one in the list.
                runningTask.put(usageStats.getLastTimeUsed(),usageStats);
            }
            if(!runningTask.isEmpty()){
                // Walks from the most recently used entry down.
                Iterator<Long> iterator = runningTask.navigableKeySet().descendingIterator();
                while (iterator.hasNext()){
                    UsageStats stats = runningTask.get(iterator.next());
                    Field field ;
                    try {
                        // Reads the public field mLastEvent by reflection; if it cannot be read,
                        // the loop stops and the fallback below picks the newest entry.
                        field = UsageStats.class.getField("mLastEvent");
                        if (field == null) {
                            break;
                        }
                        int lastEvent = field.getInt(stats);
                        Logger.debug("tag","lastEvent=="+lastEvent+",topPackageName=="+stats.getPackageName());
                        // The first entry, newest first, whose last event moved it to the
                        // foreground wins. For example, A used at 1000 and moved to the
                        // background, and B used at 900 and moved to the foreground, gives B.
                        if (lastEvent == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            topPackageName = stats.getPackageName();
                            break;
                        }
                    } catch (NoSuchFieldException e) {
                        break;
                    } catch (IllegalAccessException e) {
                        break;
                    }
                }
                // No foreground event found, so the most recently used package is taken; in the
                // example, A if B had also moved to the background.
                if(topPackageName==null){
                    topPackageName = runningTask.get(runningTask.lastKey()).getPackageName();
                }
            }

        }
        return topPackageName;
    }


    /**
     * 应用在前台时把前台包名记为自身包名
     * 返回缓存的前台包名
     */
    private String getCachedPackage() {
        // Only when this app is in front and has been resumed past the threshold is the cache
        // overwritten. Otherwise the last stored value is returned unchanged: this package,
        // "unknown" or whatever AppConfig started with.
        if (ZhuanApplication.getInstance().isInForeground()
                && ZhuanApplication.getInstance().isResumedOverThreshold()) {
            Logger.debug("tag","getPackageName4 is ture");
            AppConfig.foregroundPackage = ownPackage;
        }
        return AppConfig.foregroundPackage;
    }


}
