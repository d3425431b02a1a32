package com.dorsalio.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import server.StubServer;
import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartGoesThroughThePermissionGuideAndLoginToTheMainPage() throws Exception {
        AppRun run = AppRun.startThroughGuide(0);
        String url = run.bridge().getUrl();
        assertTrue(url, url.matches(run.server.url("/files/main.html") + "\\?timeToken=\\w+&t=\\d+"));
        run.stop();
    }

    @Test
    public void loginWithTheBackendDownOffersARetryThatReachesTheMainPage() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppRun.backend().stop();
        ApiConfig.baseUrl = "http://127.0.0.1:" + port + "/api/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_content_nettimeout),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());

        StubServer server = new StubServer(port);
        dialog.findViewById(R.id.dialog_btn).performClick();
        Wait.until(() -> AppRun.bridge(main) != null && AppRun.bridge(main).getUrl() != null);
        assertTrue(AppRun.bridge(main).getUrl().startsWith(server.url("/files/main.html")));
        server.stop();
    }

    @Test
    public void backOnTheSplashOffersTheExitWhoseLeftButtonEndsTheApp() throws Exception {
        StubServer server = AppRun.backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_content_exit_app),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(main.isFinishing());
        server.stop();
    }

    @Test
    public void aLowBatteryReadingShowsTheWarning() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 2);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        AppRun run = AppRun.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(run.main.getString(R.string.dialog_content_is_simulator),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        run.stop();
    }
}
