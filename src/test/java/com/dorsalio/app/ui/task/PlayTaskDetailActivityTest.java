package com.dorsalio.app.ui.task;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.task.jt.PicTaskInforActivity;
import com.fc.tjlib.apploader.AppLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTaskDetailActivityTest {
    private static final String PKG = "com.dorsalio.trial";

    @Test
    public void tryOutIsDownloadedInstalledAndDoneOnlyAfterItsSecondsInFront() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AppTaskListActivity> list = AppTasks.open(run);
        AppTasks.tap(list.get(), "记账本");
        Wait.until(() -> shadowOf(list.get()).peekNextStartedActivity() != null);
        PlayTaskDetailActivity play = AppRun.follow(list.get(), PlayTaskDetailActivity.class);
        TextView status = play.findViewById(R.id.downStatus);
        Wait.until(() -> "下载".contentEquals(status.getText()));
        assertEquals("试玩记账本", ((TextView) play.findViewById(R.id.name)).getText().toString());

        status.performClick();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(1000, ((ProgressBar) play.findViewById(R.id.downProgress)).getProgress());

        ComponentName launcher = AppRun.install(PKG);
        Wait.until(() -> "试玩应用".contentEquals(status.getText()));

        AppTasks.monitorStopped();
        long now = System.currentTimeMillis();
        AppTasks.inFront(PKG);
        status.performClick();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.getAsJsonObject("appTask").get("Status").getAsInt() == 4;
            }
        });

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("正在试玩【记账本】赚钱", shadowOf(notification).getContentText().toString());
        notification.contentIntent.send();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PlayTaskDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("doneTasks");
            }
        });
        long played = System.currentTimeMillis() - now;
        assertTrue("done after " + played + " ms", played >= 3000);
        assertEquals("1.50", user.get("gold").getAsString());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog finish = ShadowDialog.getLatestDialog();
        assertEquals("1.50", ((TextView) finish.findViewById(R.id.dialog_rmb)).getText().toString());
        finish.findViewById(R.id.dialog_btn).performClick();
        assertTrue(play.isFinishing());
        assertNull(MonitorManager.getInstance().getCurrentTask());

        // Back on the list, it reloads without the task done.
        list.pause().resume();
        Wait.until(() -> AppTasks.row(list.get(), "天气通") != null);
        assertNull(AppTasks.row(list.get(), "记账本"));
        run.stop();
    }

    /** The screen of the task the user has in progress (row 记账本), opened from the list. */
    private static PlayTaskDetailActivity openDoing(AppTaskListActivity list) {
        assertEquals(View.VISIBLE, AppTasks.row(list, "记账本").findViewById(R.id.taskDoing).getVisibility());
        AppTasks.tap(list, "记账本");
        PlayTaskDetailActivity play = AppRun.follow(list, PlayTaskDetailActivity.class);
        Wait.until(() -> "下载".contentEquals(((TextView) play.findViewById(R.id.downStatus)).getText()));
        return play;
    }

    private static AppRun startDoing() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("appTask", JsonParser.parseString("{\"IDTask\":\"101\",\"ForAppTaskType\":1,\"Status\":0}"));
        }
        return run;
    }

    @Test
    public void backDuringTheDownloadGivesTheTaskUpAndResetsItsRow() throws Exception {
        AppRun run = startDoing();
        AppTaskListActivity list = AppTasks.open(run).get();
        PlayTaskDetailActivity play = openDoing(list);
        play.findViewById(R.id.downStatus).performClick();
        play.onBackPressed();
        TextView giveUp = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left);
        assertEquals("放弃并暂停下载", giveUp.getText().toString());
        giveUp.performClick();
        Wait.until(play::isFinishing);
        assertNull(AppTasks.doing(run));
        assertEquals(0, AppLoader.getStatus(run.server.url("/files/trial.apk")));
        assertEquals(View.GONE, AppTasks.row(list, "记账本").findViewById(R.id.taskDoing).getVisibility());
        run.stop();
    }

    @Test
    public void givingUpATaskTheBackendNoLongerHoldsClosesTheScreenAndReloadsTheList() throws Exception {
        AppRun run = startDoing();
        AppTaskListActivity list = AppTasks.open(run).get();
        PlayTaskDetailActivity play = openDoing(list);
        synchronized (run.server.state) {
            AppTasks.user(run).remove("appTask");
            run.server.state.add("appTasks", new JsonArray());
        }
        play.findViewById(R.id.backLL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(play::isFinishing);
        // The list's event 9 reloads it: the backend has no task left, the empty view shows.
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        Wait.until(() -> AppTasks.row(list, "记账本") == null && rows.getChildAt(rows.getChildCount() - 1) instanceof TextView
                && "暂无任务，请稍后再来".contentEquals(((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText()));
        run.stop();
    }

    @Test
    public void theHoldInstallDialogsButtonLogsOutAndInAgainAndOpensTheInstaller() throws Exception {
        AppRun run = startDoing();
        AppTaskListActivity list = AppTasks.open(run).get();
        Wait.until(() -> AppUtils.getHoldInstallBitmap() != null);
        PlayTaskDetailActivity play = openDoing(list);
        String page = run.bridge().getUrl();
        play.findViewById(R.id.downStatus).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pic) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(play).getNextStartedActivity().getType());
        // Event 10: the main screen closes the others and logs in again, which loads its page anew.
        Wait.until(() -> play.isFinishing() && list.isFinishing());
        Wait.until(() -> !page.equals(run.bridge().getUrl()));
        run.stop();
    }

    @Test
    public void anotherAppInstalledBeforeTheDetailsCameLeavesTheScreenUp() throws Exception {
        AppRun run = AppRun.start();
        Intent screenshotTask = new Intent().putExtra("appId", "301").putExtra("jtId", "3011");
        PicTaskInforActivity other = Robolectric.buildActivity(PicTaskInforActivity.class, screenshotTask).setup().get();
        Wait.until(() -> other.findViewById(R.id.downStatus).hasOnClickListeners());
        synchronized (run.server.state) {
            run.server.state.getAsJsonArray("appTasks").remove(0);
        }
        Intent intent = new Intent().putExtra("appId", "101").putExtra("taskType", "1").putExtra("autoDown", "0");
        PlayTaskDetailActivity play = Robolectric.buildActivity(PlayTaskDetailActivity.class, intent).setup().get();
        Wait.idle(1000);
        assertEquals(View.INVISIBLE, play.findViewById(R.id.sc).getVisibility());
        AppRun.install("com.example.trial");
        Wait.idle(100);
        assertTrue(!play.isFinishing() && "打开应用".contentEquals(((TextView) other.findViewById(R.id.downStatus)).getText()));
        run.stop();
    }
}
