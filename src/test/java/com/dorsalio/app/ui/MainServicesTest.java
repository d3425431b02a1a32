package com.dorsalio.app.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.AppUtils;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.image.ImageLoader;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import server.StubServer;
import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainActivity starts once logged in, and its logout and re-login. */
@RunWith(RobolectricTestRunner.class)
public class MainServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static JsonObject user(StubServer server) {
        return server.state.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets real time pass (java.util.Timer) while the main looper runs. */
    private static void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        Wait.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void theInstalledAppsArePostedAgainOnlyWhenTheirListChanged() throws Exception {
        AppRun run = AppRun.start();
        JsonObject user = user(run.server);
        Wait.until(() -> user.has("apps"));
        user.remove("apps");

        run = run.restart();
        sleep(4000);
        assertFalse(user.has("apps"));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        run = run.restart();
        Wait.until(() -> user.has("apps"));
        assertEquals("R2FtZQ==", user.getAsJsonObject("apps").get("com.example.game").getAsString());
        run.stop();
    }

    @Test
    public void anUpdateOfferedByLoginIsDownloadedAndHandedToTheInstaller() throws Exception {
        StubServer server = AppRun.backend();
        server.state.getAsJsonObject("login").getAsJsonObject("updateInfo").addProperty("updateType", 1);
        AppRun run = AppRun.launch(server, null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("新版本：2.0\n修复已知问题", text(offer, R.id.dialog_content));
        offer.findViewById(R.id.dialog_btn_right).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("正在升级，请稍后...100%", text(progress, R.id.dialog_content));
        assertFalse(progress.isShowing());
        assertFalse(offer.isShowing());
        run.stop();
    }

    @Test
    public void aForcedUpdateAskedByThePageCannotBeDismissedAndComesBackAfterTheInstaller() throws Exception {
        AppRun run = AppRun.start();
        run.bridge().dispatch("onVersionUpdate", "{\"apkUrl\":\"" + run.server.url("/files/update.apk")
                + "\",\"version\":\"2.1\",\"isForce\":1}", null);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(offer.isShowing());

        offer.findViewById(R.id.dialog_btn).performClick();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotEquals(offer, again);
        assertTrue(again.isShowing());
        assertEquals("新版本：2.1", text(again, R.id.dialog_content));
        run.stop();
    }

    @Test
    public void aPushOfType3OpensTheAppTaskListAndIsReported() throws Exception {
        StubServer server = AppRun.backend();
        Intent intent = new Intent(app, MainActivity.class).putExtra("pushExtra", "{\"PushType\":3}");
        AppRun run = AppRun.launch(server, intent);
        AppRun.follow(run.main, AppTaskListActivity.class);
        JsonObject user = user(server);
        Wait.until(() -> user.has("pushReports"));
        JsonObject report = user.getAsJsonArray("pushReports").get(0).getAsJsonObject();
        assertEquals("3", report.get("type").getAsString());
        assertEquals("{\"PushType\":3}", report.get("data").getAsString());
        run.stop();
    }

    @Test
    public void aPushOfAnotherTypeGoesToThePageAndEmptyDataIsIgnored() throws Exception {
        StubServer server = AppRun.backend();
        String push = "{\"PushType\":1,\"url\":\"/task\"}";
        AppRun run = AppRun.launch(server, new Intent(app, MainActivity.class).putExtra("pushExtra", push));
        assertNull(shadowOf(run.main).getNextStartedActivity());
        assertTrue(run.bridge().getSentMessages().stream().anyMatch(
                m -> "userPushJump".equals(m.optString("handlerName")) && push.equals(m.optString("data"))));
        run.stop();

        run = AppRun.launch(AppRun.backend(), new Intent(app, MainActivity.class).putExtra("pushExtra", "emptyData"));
        sleep(500);
        assertFalse(user(run.server).has("pushReports"));
        run.stop();
    }

    @Test
    public void theSplashPicturesOfLoginAreShownOnTheNextStartsForTheirStayInTurn() throws Exception {
        AppRun run = AppRun.start();
        Wait.idle(5000);
        Wait.until(() -> ImageLoader.isCached(run.server.url("/files/welcome1.png"))
                && ImageLoader.isCached(run.server.url("/files/welcome2.png")));

        AppRun next = run.restart();
        View welcome = next.main.findViewById(R.id.viewWelcome);
        ImageView picture = next.main.findViewById(R.id.welcomeBg);
        assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, welcome.getVisibility());
        Wait.idle(3000);
        assertEquals(View.GONE, welcome.getVisibility());

        next = next.restart();
        picture = next.main.findViewById(R.id.welcomeBg);
        assertEquals(80, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        next.stop();
    }

    @Test
    public void theSplashShowsTheFinishedTaskOnce() throws Exception {
        TaskInfo task = new TaskInfo();
        task.taskType = 1;
        task.taskName = "Game";
        task.gold = "0.50";
        task.status = 1;
        MonitorManager.getInstance().setCurrentTask(task);
        AppRun run = AppRun.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0.50", text(dialog, R.id.dialog_rmb));
        assertNull(MonitorManager.getInstance().getCurrentTask());
        run.stop();
    }

    @Test
    public void reLoginClosesTheOtherScreensAndGoesThroughSplashAndLoginAgain() throws Exception {
        AppRun run = AppRun.start();
        SetActivity other = Robolectric.buildActivity(SetActivity.class).setup().get();
        String page = run.bridge().getUrl();
        View welcome = run.main.findViewById(R.id.viewWelcome);

        EventManager.getInstance().post(15, 0, 0, null);
        Wait.until(() -> welcome.getVisibility() == View.VISIBLE);
        assertTrue(other.isFinishing());
        Wait.until(() -> !page.equals(run.bridge().getUrl()));
        run.pageLoaded(run.bridge());
        assertEquals(View.GONE, welcome.getVisibility());
        run.stop();
    }

    @Test
    public void logoutClearsTheCookiesAndTheTraceFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRun run = AppRun.start();
        android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();
        cookies.setCookie(run.server.url("/"), "sid=1");
        File trace = new File(Environment.getExternalStorageDirectory(), "tencent/.ok_ttid.cfg");
        assertTrue(trace.getParentFile().mkdirs() && trace.createNewFile());
        String page = run.bridge().getUrl();

        EventManager.getInstance().post(10, 0, 0, null);
        Wait.until(() -> !page.equals(run.bridge().getUrl()));
        assertNull(cookies.getCookie(run.server.url("/")));
        assertFalse(trace.exists());
        run.stop();
    }

    @Test
    public void theHoldInstallPictureOfLoginIsFetched() throws Exception {
        AppRun run = AppRun.start();
        Wait.idle(4000);
        Wait.until(() -> ImageLoader.isCached(run.server.url("/files/hold_install.png")));
        assertEquals(120, AppUtils.getHoldInstallBitmap().getWidth());
        run.stop();
    }
}
