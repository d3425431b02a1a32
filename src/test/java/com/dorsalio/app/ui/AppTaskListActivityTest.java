package com.dorsalio.app.ui;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.ui.task.PlayTaskDetailActivity;
import com.dorsalio.app.ui.task.high.HighTaskInforActivityTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class AppTaskListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The task screen the list opened last, with its task id. */
    private static String opened(AppTaskListActivity list) {
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayTaskDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("appId");
    }

    @Test
    public void jumpOneListsTheBackendsTasksAndAFreeRowIsGrabbedAndOpened() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = AppTasks.open(run).get();
        View row = AppTasks.row(list, "记账本");
        assertEquals("1.50", text(row, R.id.rmb));
        assertEquals("剩5份", text(row, R.id.grabAmount));
        assertEquals("份数充足", text(AppTasks.row(list, "天气通"), R.id.grabAmount));
        assertEquals(View.VISIBLE, AppTasks.row(list, "看新闻").findViewById(R.id.NowzeroAmount).getVisibility());

        AppTasks.tap(list, "记账本");
        assertEquals("101", opened(list));
        assertEquals("101", AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void grabbingWhileAnotherTaskIsInProgressOffersToOpenItOrGiveItUp() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, "记账本");
        opened(list);

        // The list does not know of that task yet: the backend refuses and the list reloads.
        AppTasks.tap(list, "天气通");
        Wait.until(() -> AppTasks.row(list, "记账本").findViewById(R.id.taskDoing).getVisibility() == View.VISIBLE);
        assertEquals("抢失败了，请稍后重试", AppTasks.toast());

        AppTasks.tap(list, "天气通");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.dialog_content_taskdoing), text(dialog.getWindow().getDecorView(), R.id.dialog_title));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals("101", opened(list));

        AppTasks.tap(list, "天气通");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(() -> list.getDoingTask() == null);
        Wait.idle(1000);
        assertEquals("102", opened(list));
        assertEquals("102", AppTasks.doing(run));
        synchronized (run.server.state) {
            assertEquals(5, run.server.state.getAsJsonArray("appTasks").get(0).getAsJsonObject().get("Quota").getAsInt());
        }
        assertEquals(View.GONE, AppTasks.row(list, "记账本").findViewById(R.id.taskDoing).getVisibility());
        run.stop();
    }

    @Test
    public void aMarketTaskTappedWhileAnotherRunsNeedsUsageAccessAfterTheGiveUp() throws Exception {
        AppTasks.usageAccess(AppOpsManager.MODE_DEFAULT);
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("appTask", JsonParser.parseString("{\"IDTask\":\"101\",\"ForAppTaskType\":1,\"Status\":0}"));
        }
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, "好评应用");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(() -> list.getString(R.string.dialog_title_systip).equals(
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.usageGuide).getVisibility());
        Wait.idle(1000);
        assertNull(AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void withNothingInProgressTheReviewEntryOpensTheReviewPage() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("reviewing", JsonParser.parseString("[\"104\"]"));
        }
        AppTaskListActivity list = AppTasks.open(run).get();
        View entry = list.findViewById(R.id.rl);
        assertEquals("您有1个任务正在审核...", text(entry, R.id.name));
        entry.performClick();
        HighTaskInforActivityTest.reviewPageOpened(run, list);
        run.stop();
    }

    @Test
    public void rowsWithoutSharesGiveTheWaitToastFromTheListOrFromTheBackend() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, "看新闻");
        assertEquals("该任务今日仍有份数\n请稍后整点关注", AppTasks.toast());

        synchronized (run.server.state) {
            run.server.state.getAsJsonArray("appTasks").get(1).getAsJsonObject().addProperty("Quota", 0);
        }
        AppTasks.tap(list, "天气通");
        Wait.until(() -> AppTasks.row(list, "天气通").findViewById(R.id.NowzeroAmount).getVisibility() == View.VISIBLE);
        assertEquals("该任务今日仍有份数\n请稍后整点关注", AppTasks.toast());
        assertNull(AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void withoutUsageAccessTheGuideLeadsToTheSettingsAndEachStepIsReported() throws Exception {
        AppTasks.usageAccess(AppOpsManager.MODE_DEFAULT);
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            run.server.state.getAsJsonArray("appTasks").add(JsonParser.parseString("{\"IDTask\":\"109\","
                    + "\"ForAppTaskType\":9,\"AppName\":\"市场评论\",\"ADFee\":\"3.00\",\"Quota\":-1}"));
        }
        ActivityController<AppTaskListActivity> controller = AppTasks.open(run);
        AppTaskListActivity list = controller.get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.headerUsage).getVisibility());
        assertEquals("开启使用记录权限，奖励0.50元", text(list.findViewById(R.id.headerUsage), R.id.text));

        // A market task needs the access: its dialog leads to the guide.
        AppTasks.tap(list, "市场评论");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        View guide = list.findViewById(R.id.usageGuide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.findViewById(R.id.guideBg).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());

        AppTasks.usageAccess(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals(View.GONE, list.findViewById(R.id.headerUsage).getVisibility());
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("powerUse") && user.getAsJsonArray("powerUse").size() == 3;
            }
        });
        for (int step = 1; step <= 3; step++) {
            assertTrue(user.getAsJsonArray("powerUse").contains(new JsonPrimitive(step)));
        }
        run.stop();
    }
}
