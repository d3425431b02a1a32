package com.dorsalio.app.dotask;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    @Test
    public void secondsCountOnlyWhileTheTasksAppIsInFront() throws Exception {
        AppTasks.monitorStopped();
        AppTasks.inFront("com.example.other");
        MonitorManager monitor = MonitorManager.getInstance();
        monitor.init(RuntimeEnvironment.getApplication());
        TaskInfo task = task(0);
        monitor.setCurrentTask(task);
        monitor.enableMonitor();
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
}
