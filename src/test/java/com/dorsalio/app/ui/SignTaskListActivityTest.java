package com.dorsalio.app.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.ui.task.PlayTaskDetailActivity;
import com.dorsalio.app.ui.task.SignTaskInforActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignTaskListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The date rows' texts, top down. */
    private static List<String> dates(SignTaskListActivity list) {
        AppTasks.row(list, "每日签");
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.signToday) != null) {
                dates.add(text(rows.getChildAt(i), R.id.signToday) + text(rows.getChildAt(i), R.id.signOtherDay));
            }
        }
        return dates;
    }

    /** "MM月dd日" of the day in the given days from today. */
    static String day(int days) {
        return new SimpleDateFormat("MM月dd日").format(Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /** The screen the list opened last and its task id. */
    private static String opened(SignTaskListActivity list, Class<?> type) {
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("appId");
    }

    @Test
    public void jumpThreeListsTodaysAndALaterDaysSignsAndTodaysRowIsGrabbed() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("signs", JsonParser.parseString("{\"202\":[" + LocalDate.now().toEpochDay() + "]}"));
        }
        SignTaskListActivity list = AppTasks.openSigns(run);
        assertEquals(Arrays.asList("今日签到", "以下签到" + day(2) + "开启，请勿卸载"), dates(list));
        View today = AppTasks.row(list, "每日签");
        assertEquals("0.50", text(today, R.id.rmb));
        assertEquals(View.INVISIBLE, today.findViewById(R.id.window).getVisibility());
        View later = AppTasks.row(list, "读书签");
        assertEquals("0.60", text(later, R.id.rmb));
        assertEquals(View.VISIBLE, later.findViewById(R.id.window).getVisibility());

        AppTasks.tap(list, "每日签");
        assertEquals("201", opened(list, SignTaskInforActivity.class));
        assertEquals("201", AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void theAppListsHeaderCountsTodaysSignsAndOpensTheList() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("signs", JsonParser.parseString("{\"202\":[" + LocalDate.now().toEpochDay() + "]}"));
        }
        AppTaskListActivity apps = AppTasks.open(run).get();
        AppTasks.row(apps, "记账本");
        assertEquals("1", text(apps.getWindow().getDecorView(), R.id.signTaskNumTV));
        apps.findViewById(R.id.signTaskTV).performClick();
        AppRun.follow(apps, SignTaskListActivity.class);
        run.stop();
    }

    @Test
    public void aSignTheBackendNoLongerHoldsOpenGivesItsToastAndTheListReloads() throws Exception {
        AppRun run = AppRun.start();
        SignTaskListActivity list = AppTasks.openSigns(run);
        synchronized (run.server.state) {
            AppTasks.user(run).add("signs", JsonParser.parseString("{\"201\":[" + LocalDate.now().toEpochDay() + "]}"));
        }
        AppTasks.tap(list, "每日签");
        Wait.until(() -> AppTasks.row(list, "每日签").findViewById(R.id.window).getVisibility() == View.VISIBLE);
        assertEquals("已签到该应用", AppTasks.toast());
        assertNull(AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void rowsOfLaterDaysGiveTheWaitToastAndSendNoRequest() throws Exception {
        AppRun run = AppRun.start();
        long today = LocalDate.now().toEpochDay();
        AtomicInteger grabs = new AtomicInteger();
        synchronized (run.server.state) {
            AppTasks.user(run).add("signs", JsonParser.parseString("{\"201\":[" + today + "],\"202\":[" + today + "]}"));
            run.server.on("appTaskGrab", call -> grabs.incrementAndGet());
        }
        SignTaskListActivity list = AppTasks.openSigns(run);
        assertEquals(Arrays.asList("以下签到明日开启，请勿卸载", "以下签到" + day(2) + "开启，请勿卸载"), dates(list));
        AppTasks.tap(list, "每日签");
        assertEquals("玩家莫急，明日可签到", AppTasks.toast());
        AppTasks.tap(list, "读书签");
        assertEquals("玩家莫急，" + day(2) + "可签到", AppTasks.toast());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(0, grabs.get());
        run.stop();
    }

    @Test
    public void aTaskInProgressOffersToOpenItOrGiveItUpForTheSign() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            AppTasks.user(run).add("appTask", JsonParser.parseString("{\"IDTask\":\"101\",\"ForAppTaskType\":1,\"Status\":0}"));
        }
        SignTaskListActivity list = AppTasks.openSigns(run);
        AppTasks.tap(list, "每日签");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals("101", opened(list, PlayTaskDetailActivity.class));

        AppTasks.tap(list, "每日签");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertEquals("201", opened(list, SignTaskInforActivity.class));
        assertEquals("201", AppTasks.doing(run));
        assertNull(list.getDoingTask());
        run.stop();
    }
}
