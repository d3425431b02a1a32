package com.dorsalio.app.ui.task.high;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.task.jt.MediaImages;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivityTest;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;

import server.StubServer;
import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighTaskInforActivityTest {
    private static final String PKG = "com.dorsalio.high";

    /** The task list, with the task held in progress on the backend. */
    static AppTaskListActivity listDoing(AppRun run, String id, int type) {
        synchronized (run.server.state) {
            AppTasks.user(run).add("appTask", JsonParser.parseString(
                    "{\"IDTask\":\"" + id + "\",\"ForAppTaskType\":" + type + ",\"Status\":0}"));
        }
        return AppTasks.open(run).get();
    }

    /** The screen of a task in progress, opened from its row in the list. */
    static <T extends Activity> T openDoing(AppRun run, String id, int type, String appName, Class<T> screen) {
        AppTaskListActivity list = listDoing(run, id, type);
        AppTasks.tap(list, appName);
        return AppRun.follow(list, screen);
    }

    /** The backend's task without example pictures. */
    static void withoutExamples(AppRun run, String id) {
        synchronized (run.server.state) {
            for (JsonElement task : run.server.state.getAsJsonArray("appTasks")) {
                if (task.getAsJsonObject().get("IDTask").getAsString().equals(id)) {
                    task.getAsJsonObject().remove("DemoPicList");
                }
            }
        }
    }

    /** What the backend keeps of the user's upload of the task, once there is one. */
    static JsonObject upload(AppRun run, String id) {
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.has("uploads") && user.getAsJsonObject("uploads").has(id);
            }
        });
        assertTrue(user.getAsJsonArray("reviewing").toString().contains(id) && !user.has("appTask"));
        return user.getAsJsonObject("uploads").getAsJsonObject(id);
    }

    /** The review page that a screen opened on submit. */
    public static void reviewPageOpened(AppRun run, Activity from) {
        Intent review = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(run.server.url("/files/progress.html"), review.getStringExtra("url"));
    }

    @Test
    public void theAppIsDownloadedStartedTimedInFrontAndItsScreenshotSubmitted() throws Exception {
        // A login without the hold-install picture, whose dialog's button would log out.
        StubServer server = AppRun.backend();
        server.state.getAsJsonObject("login").remove("sysConfig");
        AppRun run = AppRun.launch(server, null);
        Application app = RuntimeEnvironment.getApplication();
        new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        AppTaskListActivity list = listDoing(run, "104", 3);
        AppTasks.tap(list, "理财通");
        HighTaskInforActivity high = AppRun.follow(list, HighTaskInforActivity.class);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("须用本机号码注册", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        assertEquals("任务：理财通注册", ((TextView) high.findViewById(R.id.name)).getText().toString());

        // The detail starts the download.
        TextView status = high.findViewById(R.id.downStatus);
        Wait.until(() -> "安装".contentEquals(status.getText()));
        assertEquals(1000, ((ProgressBar) high.findViewById(R.id.downProgress)).getProgress());
        status.performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        ComponentName main = AppRun.install(PKG);
        Wait.until(() -> "打开应用".contentEquals(status.getText()));

        high.findViewById(R.id.example).performClick();
        ViewGroup screen = high.findViewById(android.R.id.content);
        View viewer = screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(viewer.isShown());
        high.onBackPressed();
        assertFalse(viewer.isShown() || high.isFinishing());

        status.performClick();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        Wait.idle(1000);
        JsonObject user = AppTasks.user(run);
        Wait.until(() -> {
            synchronized (run.server.state) {
                return user.getAsJsonObject("appTask").get("Status").getAsInt() == 4;
            }
        });
        TextView open = high.findViewById(R.id.open);
        open.performClick();
        assertEquals("请在理财通里停留满3秒", AppTasks.toast());
        Wait.until(() -> SharedPrefs.getInstance().getInt("picmonitor_" + PKG, 0) >= 3);
        open.performClick();
        Intent request = shadowOf(high).peekNextStartedActivityForResult().intent;
        ChoicePicActivity choice = AppRun.follow(high, ChoicePicActivity.class);
        ViewGroup slots = choice.findViewById(R.id.picList);
        assertEquals(1, slots.getChildCount());
        slots.getChildAt(0).findViewById(R.id.picRL).performClick();
        PicTaskFilterActivityTest.pick(choice, 0);
        choice.findViewById(R.id.submit).performClick();
        assertTrue(upload(run, "104").getAsJsonObject("Shots").has("userfile1"));
        Wait.until(choice::isFinishing);
        reviewPageOpened(run, choice);
        shadowOf(high).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(high.isFinishing());
        run.stop();
    }

    @Test
    public void givingUpDuringTheDownloadPausesItAndFreesTheTask() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = listDoing(run, "104", 3);
        // Downloads only on Wi-Fi (a setting): on the phone's network the detail's download waits.
        AppLoader.setWifiOnly(true);
        AppTasks.tap(list, "理财通");
        HighTaskInforActivity high = AppRun.follow(list, HighTaskInforActivity.class);
        TextView status = high.findViewById(R.id.downStatus);
        Wait.until(status::hasOnClickListeners);
        AppLoader.setWifiOnly(false);
        status.performClick();
        high.findViewById(R.id.backLL).performClick();
        TextView giveUp = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left);
        assertEquals("放弃并暂停下载", giveUp.getText().toString());
        giveUp.performClick();
        Wait.until(high::isFinishing);
        assertNull(AppTasks.doing(run));
        assertEquals(0, AppLoader.getStatus(run.server.url("/files/trial.apk")));
        assertEquals(View.GONE, AppTasks.row(list, "理财通").findViewById(R.id.taskDoing).getVisibility());
        run.stop();
    }

    @Test
    public void theScreenClosedByTheLogoutListensNoMore() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = listDoing(run, "104", 3);
        AppTasks.tap(list, "理财通");
        ActivityController<HighTaskInforActivity> high = Robolectric.buildActivity(HighTaskInforActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // The main page's restore logs out and in again, which closes every other screen.
        String page = run.bridge().getUrl();
        run.bridge().dispatch("onRestoreSuccess", "", null);
        Wait.until(() -> high.get().isFinishing() && !page.equals(run.bridge().getUrl()));
        high.pause().stop().destroy();
        Field listeners = AppLoader.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((Collection<?>) listeners.get(null)).contains(high.get()));
        run.stop();
    }
}
