package com.dorsalio.app.ui.task.jt;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.task.high.ChoicePicActivity;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicTaskInforActivityTest {
    private static final String PKG = "com.example.trial";

    @Test
    public void theAppIsInstalledTimedInFrontAndItsScreenshotUploaded() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        Intent intent = new Intent().putExtra("appId", "301").putExtra("jtId", "3011");
        PicTaskInforActivity infor = Robolectric.buildActivity(PicTaskInforActivity.class, intent).setup().get();
        TextView status = infor.findViewById(R.id.downStatus);
        Wait.until(status::hasOnClickListeners);
        status.performClick();
        Wait.until(() -> "安装".contentEquals(status.getText()));
        status.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        ComponentName main = AppRun.install(PKG);
        Wait.until(() -> "打开应用".contentEquals(status.getText()));

        status.performClick();
        assertEquals(main, shadowOf(infor).getNextStartedActivity().getComponent());
        JsonObject task = run.server.state.getAsJsonArray("jtApps").get(0).getAsJsonObject();
        Wait.idle(1000);
        Wait.until(() -> task.has("IngStatus") && SharedPrefs.getInstance().getInt("picmonitor_" + PKG, 0) > 0);
        assertEquals(4, task.get("IngStatus").getAsInt());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Wait.idle(10);
        Thread.sleep(1200);
        int timed = SharedPrefs.getInstance().getInt("picmonitor_" + PKG, 0);
        Thread.sleep(1200);
        assertEquals(timed, SharedPrefs.getInstance().getInt("picmonitor_" + PKG, 0));

        infor.findViewById(R.id.open).performClick();
        Intent choiceRequest = shadowOf(infor).peekNextStartedActivityForResult().intent;
        ChoicePicActivity choice = AppRun.follow(infor, ChoicePicActivity.class);
        ((ViewGroup) choice.findViewById(R.id.picList)).getChildAt(0).findViewById(R.id.picRL).performClick();
        PicTaskFilterActivityTest.pick(choice, 0);
        choice.findViewById(R.id.submit).performClick();
        Wait.until(choice::isFinishing);
        JsonObject jt = task.getAsJsonArray("JTList").get(0).getAsJsonObject();
        assertEquals(1, jt.get("Status").getAsInt());
        assertTrue(jt.getAsJsonObject("Shots").has("userfile1"));
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        shadowOf(infor).receiveResult(choiceRequest, Activity.RESULT_OK, null);
        assertTrue(infor.isFinishing());
        run.stop();
    }

    @Test
    public void aScreenRecreatedOnTurningThePhoneLeavesTheDownloaderAndTheEventBus() throws Exception {
        AppRun run = AppRun.start();
        Intent intent = new Intent().putExtra("appId", "301").putExtra("jtId", "3011");
        ActivityController<PicTaskInforActivity> controller = Robolectric.buildActivity(PicTaskInforActivity.class, intent).setup();
        PicTaskInforActivity turned = controller.get();
        Wait.until(() -> turned.findViewById(R.id.downStatus).hasOnClickListeners());
        controller.recreate();
        assertFalse(listeners(AppLoader.class, null).contains(turned));
        assertFalse(listeners(EventManager.class, EventManager.getInstance()).contains(turned));
        run.stop();
    }

    private static Collection<?> listeners(Class<?> owner, Object of) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField("listeners");
        field.setAccessible(true);
        return (Collection<?>) field.get(of);
    }
}
