package com.dorsalio.app.ui.task.high;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagChoicePicModel;

import org.junit.Test;
import org.junit.runner.RunWith;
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
public class PlatformDownJTAtyTest {
    private static final String APP = "com.dorsalio.weather";

    /** The status the backend holds for the task in progress. */
    private static int reported(AppRun run) {
        synchronized (run.server.state) {
            return AppTasks.user(run).getAsJsonObject("appTask").get("Status").getAsInt();
        }
    }

    @Test
    public void theTaskAppInstalledBeforeTheTaskIsToBeUninstalledAndGivingUpFreesTheTask() throws Exception {
        AppRun.install(APP);
        AppRun run = AppRun.start();
        PlatformDownJTAty task = PlatformDownAtyTest.grab(run, "天气预报", PlatformDownJTAty.class).get();
        task.findViewById(R.id.copyKeywords).performClick();
        assertEquals("天气预报", PlatformDownAtyTest.clipboard());
        task.findViewById(R.id.taskStart).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请先卸载已安装的旧版本应用，才能开始任务。",
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        Intent uninstall = shadowOf(task).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + APP, uninstall.getDataString());

        task.findViewById(R.id.backLL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(task::isFinishing);
        assertNull(AppTasks.doing(run));
        run.stop();
    }

    @Test
    public void theTaskAppInstalledFromTheMarketPassesTheCheckAndThePicturesFollowTheTiming() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<PlatformDownJTAty> screen = PlatformDownAtyTest.grab(run, "天气预报", PlatformDownJTAty.class);
        PlatformDownJTAty task = screen.get();
        TextView start = task.findViewById(R.id.taskStart);
        task.findViewById(R.id.copyKeywords).performClick();
        start.performClick();
        Intent page = PlatformDownAtyTest.marketPage(task);
        assertEquals("market://details?id=" + APP, page.getDataString());
        Wait.until(() -> reported(run) == 4);

        // The app the market installed is this task's own: going on opens the market again.
        AppRun.install(APP);
        Wait.until(() -> reported(run) == 3);
        screen.pause().stop().restart().resume();
        start.performClick();
        assertEquals(page.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());

        tagChoicePicModel model = PlatformDownAtyTest.choicePic(task);
        assertEquals(5, model.from);
        assertEquals("112", model.IDTask);
        assertEquals(1, model.JTNum);
        run.stop();
    }
}
