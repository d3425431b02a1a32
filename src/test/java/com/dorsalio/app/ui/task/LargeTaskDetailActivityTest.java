package com.dorsalio.app.ui.task;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LargeTaskDetailActivityTest {
    private static final String PKG = "com.dorsalio.large";

    /** The large task's screen as the main page's jump 4 opens it, on the task's H5 page. */
    private static LargeTaskDetailActivity open(AppRun run) {
        String page = run.server.url("/files/large_task.html");
        run.bridge().dispatch("onJump", "{\"type\":4,\"data\":{\"url\":\"" + page + "\"}}", null);
        LargeTaskDetailActivity large = AppRun.follow(run.main, LargeTaskDetailActivity.class);
        assertEquals(page, AppRun.bridge(large).getUrl());
        return large;
    }

    /** The page hands its task (the backend's, the key changed or with null left out) to the download bar. */
    private static TextView show(AppRun run, LargeTaskDetailActivity large, String key, Integer value) {
        JsonObject task = run.server.resolve(run.server.state.getAsJsonArray("largeTasks").get(0)).getAsJsonObject();
        if (key != null) {
            task.remove(key);
            if (value != null) {
                task.addProperty(key, value);
            }
        }
        AppRun.bridge(large).dispatch("onShowDownloadBtn", task.toString(), null);
        return large.findViewById(R.id.downStatus);
    }

    @Test
    public void thePagesAppIsDownloadedInstalledOpenedAndTimedWithEachStepReported() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        AppTasks.open(run); // the task list gives the usage task and its time
        LargeTaskDetailActivity large = open(run);
        TextView status = show(run, large, null, null);
        assertEquals("下载", status.getText().toString());
        status.performClick();
        Wait.until(() -> "安装".contentEquals(status.getText()));
        assertEquals(1000, ((ProgressBar) large.findViewById(R.id.downProgress)).getProgress());
        status.performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        ComponentName launcher = AppRun.install(PKG);
        Wait.until(() -> "打开试玩".contentEquals(status.getText()));
        AppTasks.inFront(PKG);
        status.performClick();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("cpl") && user.getAsJsonObject("cpl").getAsJsonArray("401").size() == 4;
            }
        });
        JsonArray steps = user.getAsJsonObject("cpl").getAsJsonArray("401");
        for (int step = 1; step <= 4; step++) {
            assertTrue(steps.contains(new JsonPrimitive(step)));
        }

        // The monitor counts the usage task's seconds (3) with the app in front, then reports them.
        Wait.until(() -> {
            Wait.idle(500);
            synchronized (run.server.state) {
                return user.has("powerUse") && user.getAsJsonArray("powerUse").contains(new JsonPrimitive(3));
            }
        });

        large.onBackPressed();
        List<org.json.JSONObject> sent = AppRun.bridge(large).getSentMessages();
        assertEquals("userBack", sent.get(sent.size() - 1).getString("handlerName"));
        assertFalse(large.isFinishing());
        run.stop();
    }

    @Test
    public void aTaskWithoutItsApkClosesTheScreenADisabledOneIsGreyAndAnOutsideOneOpensItsUrl() throws Exception {
        AppRun run = AppRun.start();
        LargeTaskDetailActivity large = open(run);
        show(run, large, "apkUrl", null);
        assertEquals("数据解析错误，请稍后重试", AppTasks.toast());
        assertTrue(large.isFinishing());

        TextView disabled = show(run, large = open(run), "Disabled", 1);
        assertEquals("暂时无法体验", disabled.getText().toString());
        assertFalse(disabled.isClickable());

        TextView outside = show(run, large = open(run), "downType", 2);
        outside.performClick();
        Intent view = shadowOf(large).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(run.server.url("/files/large.apk"), view.getDataString());
        run.stop();
    }
}
