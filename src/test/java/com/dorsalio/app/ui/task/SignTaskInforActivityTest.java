package com.dorsalio.app.ui.task;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignTaskInforActivityTest {
    private static final String PKG = "com.dorsalio.sign";

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysSignIsDownloadedInstalledAndSignedOnceTheMonitorReportsItDone() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        SignTaskListActivity list = AppTasks.openSigns(run);
        AppTasks.tap(list, "每日签");
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        SignTaskInforActivity sign = AppRun.follow(list, SignTaskInforActivity.class);
        LinearLayout days = sign.findViewById(R.id.signList);
        Wait.until(() -> days.getChildCount() == 4);
        assertEquals("第1天签到", text(days.getChildAt(0), R.id.dayIndex));
        assertEquals(View.VISIBLE, days.getChildAt(0).findViewById(R.id.doing).getVisibility());
        assertEquals("第5天签到", text(days.getChildAt(3), R.id.dayIndex));
        assertEquals("0.50", text(sign.findViewById(R.id.rmb), R.id.rmb));

        TextView status = sign.findViewById(R.id.downStatus);
        status.performClick();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        assertEquals(1000, ((ProgressBar) sign.findViewById(R.id.downProgress)).getProgress());
        ComponentName launcher = AppRun.install(PKG);
        Wait.until(() -> "签到应用".contentEquals(status.getText()));

        AppTasks.monitorStopped();
        AppTasks.inFront(PKG);
        status.performClick();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("appTask") && user.getAsJsonObject("appTask").get("Status").getAsInt() == 4;
            }
        });
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("signs");
            }
        });
        assertEquals("[" + LocalDate.now().toEpochDay() + "]", user.getAsJsonObject("signs").get("201").toString());
        assertEquals("0.50", user.get("gold").getAsString());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog finish = ShadowDialog.getLatestDialog();
        assertEquals("0.50", text(finish.getWindow().getDecorView(), R.id.dialog_rmb));
        finish.findViewById(R.id.dialog_btn).performClick();
        assertTrue(sign.isFinishing());
        assertNull(MonitorManager.getInstance().getCurrentTask());

        // The list, told by event 2, shows the next day's sign as tomorrow's.
        Wait.until(() -> "0.30".equals(text(AppTasks.row(list, "每日签"), R.id.rmb)));
        assertEquals(View.VISIBLE, AppTasks.row(list, "每日签").findViewById(R.id.window).getVisibility());
        run.stop();
    }

    @Test
    public void laterSignDaysShowCollapsedUntilExpandedAndGivingUpReloadsTheList() throws Exception {
        AppRun run = AppRun.start();
        long today = LocalDate.now().toEpochDay();
        synchronized (run.server.state) {
            JsonObject user = AppTasks.user(run);
            user.add("signs", JsonParser.parseString("{\"201\":[" + (today - 2) + "," + (today - 1) + "]}"));
            user.add("appTask", JsonParser.parseString("{\"IDTask\":\"201\",\"ForAppTaskType\":2,\"Status\":0}"));
        }
        SignTaskListActivity list = AppTasks.openSigns(run);
        assertEquals(View.VISIBLE, AppTasks.row(list, "每日签").findViewById(R.id.taskDoing).getVisibility());
        AppTasks.tap(list, "每日签");
        SignTaskInforActivity sign = AppRun.follow(list, SignTaskInforActivity.class);
        LinearLayout days = sign.findViewById(R.id.signList);
        Wait.until(() -> days.getChildCount() == 3);
        assertEquals("第2天签到", text(days.getChildAt(0), R.id.dayIndex));
        assertEquals("0.30", text(days.getChildAt(0), R.id.rmb));
        assertEquals(View.VISIBLE, days.getChildAt(1).findViewById(R.id.doing).getVisibility());
        assertEquals("0.40", text(sign.findViewById(R.id.rmb), R.id.rmb));
        sign.findViewById(R.id.expandRL).performClick();
        assertEquals(4, days.getChildCount());
        assertEquals("第1天签到", text(days.getChildAt(0), R.id.dayIndex));
        assertEquals(View.GONE, sign.findViewById(R.id.expandRL).getVisibility());

        sign.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(sign::isFinishing);
        assertNull(AppTasks.doing(run));
        Wait.until(() -> AppTasks.row(list, "每日签").findViewById(R.id.taskDoing).getVisibility() == View.GONE);
        run.stop();
    }
}
