package com.dorsalio.app.dotask;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.picture.PicTaskManager;
import com.dorsalio.app.ui.SetActivity;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;
import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorManagerTest {

    private static TaskInfo task(int status) {
        TaskInfo task = new TaskInfo();
        task.taskId = "101";
        task.taskType = 1;
        task.taskName = "记账本";
        task.gold = "1.50";
        task.packageName = "com.dorsalio.trial";
        task.requiredTime = 60;
        task.status = status;
        return task;
    }

    /** The monitor started on the task. */
    private static MonitorManager monitoring(TaskInfo task) {
        MonitorManager monitor = MonitorManager.getInstance();
        monitor.init(RuntimeEnvironment.getApplication());
        monitor.setCurrentTask(task);
        monitor.enableMonitor();
        return monitor;
    }

    @Test
    public void secondsCountOnlyWhileTheTasksAppIsInFront() throws Exception {
        AppTasks.monitorStopped();
        AppTasks.inFront("com.example.other");
        TaskInfo task = task(0);
        MonitorManager monitor = monitoring(task);
        Thread.sleep(2500);
        assertEquals(0, task.experienceTime);

        AppTasks.inFront(task.packageName);
        Wait.until(() -> task.experienceTime > 0);
        monitor.reset();
    }

    @Test
    public void theAlarmBringsBackTheMonitorOfASavedTask() throws Exception {
        MonitorManager.getInstance().reset();
        AppTasks.monitorStopped();
        // What a process that was ended left: the running task and the monitor switched on.
        SharedPrefs.getInstance().putString(PrefKeys.KEY_CURRENT_TASK, new Gson().toJson(task(0)));
        SharedPrefs.getInstance().putBoolean(PrefKeys.KEY_MONITOR_FLAG, true);
        AppTasks.inFront("com.dorsalio.trial");
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        Wait.until(() -> MonitorManager.getInstance().getCurrentTask() != null
                && MonitorManager.getInstance().getCurrentTask().experienceTime > 0);
        MonitorManager.getInstance().reset();
    }

    @Test
    public void aTaskDoneWhileTheAppWasAwayShowsTheFinishDialogAtTheNextStart() throws Exception {
        MonitorManager.getInstance().reset();
        SharedPrefs.getInstance().putString(PrefKeys.KEY_CURRENT_TASK, new Gson().toJson(task(1)));
        AppRun run = AppRun.start();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rmb) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.50", ((TextView) dialog.findViewById(R.id.dialog_rmb)).getText().toString());
        assertNull(MonitorManager.getInstance().getCurrentTask());
        run.stop();
    }

    @Test
    public void switchedOffAndOnAtOnceTheMonitorStillCountsOneSecondAPass() throws Exception {
        MonitorManager.getInstance().reset();
        AppTasks.monitorStopped();
        AppTasks.inFront("com.dorsalio.trial");
        TaskInfo task = task(0);
        MonitorManager monitor = monitoring(task);
        Wait.until(() -> task.experienceTime > 0);
        monitor.disableMonitor();
        monitor.enableMonitor();
        Thread.sleep(1500);
        int from = task.experienceTime;
        Thread.sleep(4000);
        int counted = task.experienceTime - from;
        monitor.reset();
        assertTrue("counted " + counted + " in 4 s", counted <= 5);
    }

    @Test
    public void theDoneTaskIsReportedOnceThoughTheAnswerWaitsBehindFurtherPasses() throws Exception {
        MonitorManager.getInstance().reset();
        AppTasks.monitorStopped();
        StubServer server = AppRun.backend();
        AtomicInteger reports = new AtomicInteger();
        server.on("appTaskDone", call -> {
            reports.incrementAndGet();
            return null;
        });
        AppTasks.inFront("com.dorsalio.trial");
        TaskInfo task = task(0);
        task.requiredTime = 1;
        MonitorManager monitor = monitoring(task);
        Wait.until(() -> reports.get() == 1);
        // The main thread is busy: the answer and two more passes wait for it.
        Thread.sleep(2500);
        Wait.until(() -> task.status == 1);
        Thread.sleep(1000);
        monitor.reset();
        server.stop();
        assertEquals(1, reports.get());
    }

    @Test
    public void theNotificationGoesWhenTheNextTaskOfTheSameShortNameLeavesTheFront() throws Exception {
        MonitorManager.getInstance().reset();
        AppTasks.monitorStopped();
        AppRun.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SetActivity.class).setup();
        AppTasks.inFront("com.dorsalio.trial");
        TaskInfo first = task(0);
        first.taskName = "记账本专业版";
        MonitorManager monitor = monitoring(first);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        TaskInfo next = task(0);
        next.taskId = "102";
        next.taskName = "记账本专业版二";
        next.packageName = "com.dorsalio.weather";
        AppTasks.inFront(next.packageName);
        monitor.setCurrentTask(next);
        Thread.sleep(1500);
        AppTasks.inFront("com.example.other");
        // Its channel deleted, no notification of the monitor stays.
        Wait.until(() -> shadowOf(notifications).getNotificationChannels().isEmpty());
        monitor.reset();
    }

    private static int picSeconds() {
        return SharedPrefs.getInstance().getInt("picmonitor_com.example.shot", 0);
    }

    private static PicTaskManager picsStopped() throws InterruptedException {
        PicTaskManager.getInstance().stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("com.dorsalio.app.picture.PicTaskManager$MonitorThread")) {
                thread.join();
            }
        }
        return PicTaskManager.getInstance();
    }

    @Test
    public void theScreenshotWatcherStoppedAndStartedAtOnceCountsOneSecondAPass() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PicTaskManager pics = picsStopped();
        pics.start("7", "截图任务", "com.example.shot", app);
        pics.stop();
        pics.start("7", "截图任务", "com.example.shot", app);
        Thread.sleep(1500);
        int from = picSeconds();
        Thread.sleep(4000);
        int counted = picSeconds() - from;
        pics.stop();
        assertTrue("counted " + counted + " in 4 s", counted <= 5);
    }

    @Test
    public void theScreenshotWatcherFindsItsAppAgainInFrontInTheProcessList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppTasks.usageAccess(AppOpsManager.MODE_DEFAULT);
        RunningAppProcessInfo player = new RunningAppProcessInfo("com.example.player", 1, null);
        player.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
        RunningAppProcessInfo shot = new RunningAppProcessInfo("com.example.shot", 2, null);
        shot.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(player, shot));
        PicTaskManager pics = picsStopped();
        pics.start("7", "截图任务", "com.example.shot", app);
        // Home pressed, then the task's app opened again.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Wait.idle(0);
        Thread.sleep(1500);
        int from = picSeconds();
        Wait.until(() -> picSeconds() > from);
        pics.stop();
    }
}
