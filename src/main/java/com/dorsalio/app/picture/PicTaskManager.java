/*
 * Tracks how long a target app stays in the foreground while a picture task runs. start stores the
 * task, launches one polling thread and sets up TopAppMonitor. Once a second the thread reads the
 * top package: while the target is on top it shows the task notification and adds one to a stored
 * per-package counter, and otherwise it cancels the notification. stop clears the running flag,
 * which ends the thread after its current sleep.
 */
package com.dorsalio.app.picture;

import android.content.Context;
import android.text.TextUtils;

import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.dotask.NotificationHelper;

public class PicTaskManager {

    private String taskId;

    private String taskName;

    private String targetPackage;

    private volatile boolean running;

    /**
     * The thread checks this on every loop, so a thread replaced by a later start exits instead of
     * polling alongside the new one.
     */
    private volatile MonitorThread monitor;

    private static PicTaskManager instance;

    public static PicTaskManager getInstance() {
        if (instance == null) {
            instance = new PicTaskManager();
        }
        return instance;
    }

    private PicTaskManager() {

    }

    public synchronized void start(String taskId, String taskName, String targetPackage, Context context) {

        this.taskId = taskId;
        this.taskName = taskName;
        this.targetPackage = targetPackage;
        if (!running) {
            running = true;
            monitor = new MonitorThread(this.targetPackage);
            monitor.start();
        }

        Logger.debug("tag", "startPicTask  1");
        TopAppMonitor.getInstance().init(context, targetPackage);
        TopAppMonitor.getInstance().registerReceiver();
    }

    public void stop() {
        running = false;
        TopAppMonitor.getInstance().unregisterReceiver();
    }

    /**
     * Shares the object lock with start so the task id, name and target are read together; a null
     * or empty package cancels the notification.
     */
    private synchronized void handleForegroundPackage(String packageName) {
        boolean cancelNotification = true;
        if (!TextUtils.isEmpty(packageName)) {

            if (packageName.equals(targetPackage)) {
                cancelNotification = false;
                NotificationHelper.getInstance().showNotification(taskId, taskName);
            }
        }

        if (cancelNotification) {
            NotificationHelper.getInstance().cancelNotification();
        }
    }

    private class MonitorThread extends Thread {

        private String targetPkg;

        MonitorThread(String targetPkg) {
            super();

            Logger.debug("tag", "startPicTask  2");
            this.targetPkg = targetPkg;
        }

        @Override
        public void run() {
            super.run();

            while (running && monitor == this) {
                String topPackage = TopAppMonitor.getInstance().getTopPackage();
                if (targetPkg.equals(topPackage)) {
                    handleForegroundPackage(topPackage);
                    // The key is "picmonitor_" plus the package; each poll adds one, so a count of
                    // 5 becomes 6 after about another second on top.
                    int stayCount = SharedPrefs.getInstance().getInt("picmonitor_" + targetPkg, 0); //秒
                    stayCount++;
                    SharedPrefs.getInstance().putInt("picmonitor_" + targetPkg, stayCount);
                } else {
                    handleForegroundPackage(topPackage);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
