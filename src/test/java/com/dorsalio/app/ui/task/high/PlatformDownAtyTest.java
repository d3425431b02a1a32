package com.dorsalio.app.ui.task.high;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.util.JsonParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownAtyTest {
    static final String MARKET = "com.dorsalio.market";

    /** The task screen of the list's row, grabbed and opened, with its detail shown. */
    static <T extends Activity> ActivityController<T> grab(AppRun run, String appName, Class<T> type) {
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, appName);
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        Wait.until(() -> screen.get().findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * After the task's start: the market app downloaded to the installer, then installed with
     * the market in front, and the market page that the task opens.
     */
    static Intent marketPage(Activity task) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        assertEquals(1000, ((ProgressBar) task.findViewById(R.id.downProgress)).getProgress());
        AppTasks.monitorStopped();
        AppTasks.inFront(MARKET);
        AppRun.install(MARKET);
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MARKET, page.getPackage());
        return page;
    }

    /** Once the choice of pictures opens, its tap: the data that ChoicePicActivity is started with. */
    static tagChoicePicModel choicePic(Activity task) {
        TextView choicePic = task.findViewById(R.id.choicePic);
        Wait.until(choicePic::isClickable);
        choicePic.performClick();
        Intent pictures = shadowOf(task).getNextStartedActivity();
        assertEquals(ChoicePicActivity.class.getName(), pictures.getComponent().getClassName());
        return JsonParser.fromJson(pictures.getStringExtra("data"), tagChoicePicModel.class);
    }

    /**
     * The task given up on its screen and taken again; the market app gets installed while the
     * detail of the screen opened again is on its way (the backend answers once the app has
     * handled the install).
     */
    static <T extends Activity> T marketInstalledWhileTheDetailLoads(AppRun run, String appName, Class<T> type)
            throws InterruptedException {
        T first = grab(run, appName, type).get();
        first.findViewById(R.id.backLL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(first::isFinishing);
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, appName);
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        ActivityController<T> again = Robolectric.buildActivity(type, shadowOf(list).getNextStartedActivity());
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch handled = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (run.server.state) {
                held.countDown();
                try {
                    handled.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        held.await();
        AppRun.install(MARKET);
        new Handler(Looper.getMainLooper()).post(handled::countDown);
        again.setup();
        Wait.until(() -> again.get().findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        return again.get();
    }

    /** What the clipboard holds. */
    static String clipboard() {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aKeywordTaskOpensTheMarketItInstallsAndIsCreditedOnceTimed() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        PlatformDownAty task = grab(run, "读书", PlatformDownAty.class).get();
        TextView start = task.findViewById(R.id.taskStart);
        assertFalse(start.isClickable());
        task.findViewById(R.id.copyKeywords).performClick();
        assertEquals("读书", clipboard());
        assertTrue(start.isClickable());

        // The market app is fetched from the detail on; once it is there, start installs it.
        Wait.until(() -> AppLoader.getStatus(run.server.url("/files/market.apk")) == 6);
        assertEquals(1000, ((ProgressBar) task.findViewById(R.id.downProgress)).getProgress());
        start.performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        AppTasks.monitorStopped();
        AppTasks.inFront(MARKET);
        ComponentName market = AppRun.install(MARKET);
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(market, shadowOf(app).getNextStartedActivity().getComponent());

        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("doneTasks") && user.getAsJsonArray("doneTasks").contains(new JsonPrimitive("113"));
            }
        });
        assertEquals("1.20", user.get("gold").getAsString());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("1.20", ((TextView) reward.findViewById(R.id.dialog_rmb)).getText().toString());
        reward.findViewById(R.id.dialog_btn).performClick();
        assertTrue(task.isFinishing());
        assertNull(MonitorManager.getInstance().getCurrentTask());
        run.stop();
    }

    @Test
    public void theMarketInstalledWhileTheDetailLoadsLeavesTheTaskShown() throws Exception {
        AppRun run = AppRun.start();
        PlatformDownAty task = marketInstalledWhileTheDetailLoads(run, "读书", PlatformDownAty.class);
        assertEquals("任务：读书", ((TextView) task.findViewById(R.id.name)).getText().toString());
        assertFalse(task.isFinishing());
        run.stop();
    }
}
