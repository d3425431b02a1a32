/*
 * Tracks how long the user keeps the current task's app in front and reports the task once the
 * required time is reached. init loads the enabled flag and any saved task from SharedPrefs and
 * must run before startMonitor. startMonitor runs a thread that polls ForegroundAppDetector each
 * second; each poll shows or cancels the task notification and adds one second to the task's
 * experience time, saving the task after each increment. Once the total reaches requiredTime, a
 * message to the handler made in init runs reportTaskDone on that handler's thread. That method
 * marks types 7 to 9 done locally and sends the others to the server first.
 */
package com.dorsalio.app.dotask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.PrefKeys;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 任务年监控APP管理类
 */
public class MonitorManager {
    private static MonitorManager instance;
    //是否正在监控
    private volatile boolean monitoring = false;
    //正在监控的线程
    private volatile MonitorThread monitorThread;
    //是否开启监控
    private boolean monitorEnabled = true;
    //当前任务
    private TaskInfo currentTask;
    private Handler handler;
    private Context context;

    private MonitorManager(){}

    public static MonitorManager getInstance(){
        if(instance==null){
            synchronized (MonitorManager.class){
                if(instance==null){
                    instance = new MonitorManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context){
        this.context = context;
        // Created once, on the looper of the thread that first calls init; later inits keep this
        // handler.
        if(handler==null){
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    reportTaskDone();
                }
            };
        }
        //从缓存中加载是否开启监控
        monitorEnabled = SharedPrefs.getInstance().getBoolean(PrefKeys.KEY_MONITOR_FLAG,true);
        // The ongoing notification shows while a monitored task's app is in front.
        NotificationHelper.getInstance().setEnabled(true);
        // The saved task is loaded only when none is held in memory. An empty stored string, as
        // written by reset, leaves it null.
        if(currentTask==null){
            String json = SharedPrefs.getInstance().getString(PrefKeys.KEY_CURRENT_TASK, "");
            if(!TextUtils.isEmpty(json)){
                currentTask = JsonParser.fromJson(json, TaskInfo.class);
            }
        }
    }

    public void setCurrentTask(TaskInfo currentTask){
        this.currentTask = currentTask;
    }

    public void startMonitor(){
        Logger.debug("MonitorManager", "MonitorAppMgr monitorFlag=" + monitorEnabled);
        // A persisted "off" flag blocks starting until enableMonitor runs.
        if(!monitorEnabled){
            return;
        }
        if(monitoring){
            Logger.warn("MonitorManager","MonitorManager already start");
            return;
        }
        // The detector is re-initialised on every start, so its strategy is re-chosen, for example
        // after usage access is granted.
        ForegroundAppDetector.getInstance().init(context.getApplicationContext());
        Logger.debug("tag","MonitorAppMgr start() 启动监听线程");
        // Set before the thread starts so its loop condition holds on the first check.
        monitoring = true;
        monitorThread = new MonitorThread();
        monitorThread.start();
    }

    /**
     * 开启监控APP
     */
    public void enableMonitor(){
        monitorEnabled = true;
        SharedPrefs.getInstance().putBoolean(PrefKeys.KEY_MONITOR_FLAG,true);
        // Persists the flag first; if a thread is already running, the start is ignored.
        startMonitor();
    }

    /**
     * 关闭APP监控
     */
    public void disableMonitor(){
        SharedPrefs.getInstance().putBoolean(PrefKeys.KEY_MONITOR_FLAG,false);
        monitorEnabled = false;
        // The running thread notices this only on its next pass, after its current sleep.
        monitoring = false;
    }

    /**
     * 重置APP监控
     */
    public void reset(){
        // Disables monitoring and clears the task both in memory and in storage, so a later init
        // finds nothing to reload.
        disableMonitor();
        currentTask = null;
        SharedPrefs.getInstance().putString(PrefKeys.KEY_CURRENT_TASK, "");
    }

    private class MonitorThread extends Thread{
        @Override
        public void run() {
            // Loops once per second while monitoring is true and no later startMonitor has started
            // another thread, so disableMonitor stops the thread only at its next pass, after up to
            // one more sleep and check.
            while (monitoring && monitorThread == this){
                try {
                    // Sleeps first, so the first check happens one second after the start.
                    Thread.sleep(1000L);
                    String appPackage = ForegroundAppDetector.getInstance().getCurrentApp();
                    handleForegroundApp(appPackage);
                    // A null or empty package adds no time, but handleForegroundApp above has
                    // already cancelled the notification.
                    if(!TextUtils.isEmpty(appPackage)){
                        accumulateTaskTime(appPackage,1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 处理前台APP
     */
    private void handleForegroundApp(String appPackage){
        // A local copy keeps the task fixed for this check even if setCurrentTask or reset runs on
        // another thread.
        TaskInfo currentTask = this.currentTask;
        //是否需要隐藏通知栏
        boolean shouldHide = true;
        //打开的APP是否是「OK赚」本身的话不显示任务执行通知栏
        if(!TextUtils.isEmpty(appPackage)&&!appPackage.equals(ContextHolder.getContext().getPackageName())){
            //检测当前APP是否是要监控的网络任务
            if(currentTask!=null&&(currentTask.packageName.equals(appPackage)||
                (!TextUtils.isEmpty(currentTask.extraPackageName)&&currentTask.extraPackageName.equals(appPackage)))){
                // The notification stays only while the task's main or extra package is in front.
                // This app itself, an empty package or any other app cancels it on every pass.
                shouldHide = false;
                NotificationHelper.getInstance().showNotification(currentTask.taskId,currentTask.taskName);
            }
        }
        if(shouldHide){
            NotificationHelper.getInstance().cancelNotification();
        }
    }

    /**
     * 累积任务执行时间
     */
    private void accumulateTaskTime(String appPackage , int secondTime){
        TaskInfo currentTask = this.currentTask;
        if(currentTask==null){
            return;
        }
        // Records the first time the extra package is seen in front; this method only ever sets
        // the flag.
        if(!TextUtils.isEmpty(currentTask.extraPackageName)&&!currentTask.extraPackageOpened){
            if(currentTask.extraPackageName.equals(appPackage)){
                currentTask.extraPackageOpened = true;
            }
        }
        // Time counts only for the main package of a task with a positive type, and stops once the
        // status is 1 (done).
        if(!TextUtils.isEmpty(currentTask.packageName)&&currentTask.packageName.equals(appPackage)&&currentTask.taskType>0){
            if(currentTask.status==1){
                return;
            }
            //累积体验(打开)时间
            currentTask.experienceTime += secondTime;

            //体验(打开)时间等于预定任务时间,上报任务完成给服务端
            if(currentTask.experienceTime>=currentTask.requiredTime){
                // With requiredTime 30, this fires on the 30th counted second. It fires again each
                // second after that until the status becomes 1, so a failed server report is
                // retried on the next pass.
                handler.sendEmptyMessage(1);
            }
            // Saved on every counted second so that a restart through init resumes from the stored
            // experience time.
            saveCurrentTask();
        }
    }

    /**
     * 监控完毕后,上报任务完成
     */
    private void reportTaskDone() {
        // A missing or already completed task is not reported twice.
        if(currentTask==null||currentTask.status==1){
            return;
        }
        // Types 7, 8 and 9 complete locally without a request and post event 2 with the type and
        // task id.
        if(currentTask.taskType==7 ||currentTask.taskType==8||currentTask.taskType==9){
            currentTask.status = 1;
            saveCurrentTask();
            EventManager.getInstance().post(2,currentTask.taskType,0,currentTask.taskId);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("IDTask", currentTask.taskId);
            params.put("ForAppTaskType", "" + currentTask.taskType);
            // openTime is sent as OpenTime divided by 1000.
            params.put("OpenTime", "" + currentTask.openTime / 1000);
            HttpFacade.post(ApiConfig.baseUrl + "appTaskDone", params, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Re-checked because reset may have cleared the task while the request was
                    // pending.
                    if (currentTask != null) {
                        currentTask.status = 1;
                        saveCurrentTask();
                        EventManager.getInstance().post(2,currentTask.taskType, 0, currentTask.taskId);
                    }
                }

                @Override
                public void onFailure(JsonResponse response, Request request) {

                }
            });
        }
    }

    private void saveCurrentTask(){
        if(null!=currentTask){
            // The whole task is stored as JSON under KEY_CURRENT_TASK, which init reads back.
            String json = new Gson().toJson(currentTask);
            SharedPrefs.getInstance().putString(PrefKeys.KEY_CURRENT_TASK, json);
        }
    }

    public TaskInfo getCurrentTask() {
        return currentTask;
    }

}
