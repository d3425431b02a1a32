package com.dorsalio.app.ui;

import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.util.SharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import testutil.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, opened as the main page opens them (jump 6). */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private AppRun run;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run = AppRun.start();
    }

    @After
    public void stop() {
        run.stop();
    }

    private SetActivity open() {
        run.bridge().dispatch("onJump", "{\"type\":6}", null);
        return AppRun.follow(run.main, SetActivity.class);
    }

    private static int icon(SetActivity set, int id) {
        return shadowOf(((ImageView) set.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void togglesAreKeptAfterLeavingAndReopening() {
        SetActivity set = open();
        assertEquals(R.drawable.setting_check_on, icon(set, R.id.set_down_img));
        set.findViewById(R.id.set_down_rl).performClick();
        set.findViewById(R.id.set_apk_rl).performClick();
        set.onBackPressed();
        assertTrue(set.isFinishing());

        SetActivity again = open();
        assertEquals(R.drawable.setting_check_off, icon(again, R.id.set_down_img));
        assertEquals(R.drawable.setting_check_on, icon(again, R.id.set_msg_img));
        assertEquals(R.drawable.setting_check_off, icon(again, R.id.set_apk_img));
        // downloads now wait for Wi-Fi: off it, a download does not start
        String apk = run.server.url("/files/trial.apk");
        AppLoader.load(apk);
        assertEquals(0, AppLoader.getStatus(apk));
    }

    @Test
    public void pushIsTurnedOffOnlyAfterTheConfirmation() {
        SetActivity set = open();
        set.findViewById(R.id.set_msg_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertEquals(R.drawable.setting_check_on, icon(set, R.id.set_msg_img));

        set.findViewById(R.id.set_msg_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(R.drawable.setting_check_off, icon(set, R.id.set_msg_img));
        assertFalse(SharedPrefs.getInstance().getBoolean(PrefKeys.PUSH_ENABLED, true));
        assertFalse(SharedPrefs.getInstance().getBoolean("pushRegistered", true));
    }

    @Test
    public void clearingTheCacheDeletesTheDownloadedFiles() throws Exception {
        File root = new File(AppLoader.getRootPath());
        File apk = new File(root, "a.apk");
        File cached = new File(root, "cache/b.tmp");
        cached.getParentFile().mkdirs();
        for (File f : new File[]{apk, cached}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[2048]);
            }
        }
        SetActivity set = open();
        TextView size = set.findViewById(R.id.cache);
        assertEquals("4KB", size.getText().toString());
        set.findViewById(R.id.set_statement_rl).performClick();
        assertEquals("0B", size.getText().toString());
        assertFalse(apk.exists());
        assertFalse(cached.exists());
    }
}
