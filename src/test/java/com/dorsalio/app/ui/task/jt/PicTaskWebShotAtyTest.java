package com.dorsalio.app.ui.task.jt;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.google.gson.JsonObject;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicTaskWebShotAtyTest {

    /** The page's link to the goal page followed: the web view's history holds both. */
    public static void toGoal(AppRun run, TbsBridgeWebView web) {
        String goal = run.server.url("/files/jt_goal.html");
        shadowOf(web.getView()).pushEntryToHistory(web.getUrl());
        shadowOf(web.getView()).pushEntryToHistory(goal);
        web.loadUrl(goal);
        run.pageLoaded(web);
    }

    @Test
    public void aShotIsRefusedOffTheAllowedPageAndUploadedOnIt() throws Exception {
        AppRun run = AppRun.start();
        Intent intent = new Intent().putExtra("appId", "302").putExtra("jtId", "3021");
        PicTaskWebShotAty shot = Robolectric.buildActivity(PicTaskWebShotAty.class, intent).setup().get();
        TbsBridgeWebView web = AppRun.bridge(shot);
        Wait.until(() -> web.getUrl() != null);
        assertEquals(run.server.url("/files/jt_page.html"), web.getUrl());
        shot.findViewById(R.id.shotPic).performClick();
        assertEquals("请按照截图要求进行截图", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(shot.findViewById(R.id.submit));

        toGoal(run, web);
        assertEquals(View.VISIBLE, shot.findViewById(R.id.prePage).getVisibility());
        Thread.sleep(1000);
        shot.findViewById(R.id.shotPic).performClick();
        shot.findViewById(R.id.submit).performClick();
        Wait.until(shot::isFinishing);
        JsonObject jt = run.server.state.getAsJsonArray("jtApps").get(1).getAsJsonObject()
                .getAsJsonArray("JTList").get(0).getAsJsonObject();
        assertEquals(1, jt.get("Status").getAsInt());
        assertTrue(jt.getAsJsonObject("Shots").has("userfile1"));
        run.stop();
    }

    @Test
    public void aTaskWithoutDemoPicturesShowsItsShotForSubmitting() throws Exception {
        AppRun run = AppRun.start();
        synchronized (run.server.state) {
            run.server.state.getAsJsonArray("jtApps").get(1).getAsJsonObject()
                    .getAsJsonArray("JTList").get(0).getAsJsonObject().remove("DemoPicList");
        }
        Intent intent = new Intent().putExtra("appId", "302").putExtra("jtId", "3021");
        PicTaskWebShotAty shot = Robolectric.buildActivity(PicTaskWebShotAty.class, intent).setup().get();
        TbsBridgeWebView web = AppRun.bridge(shot);
        Wait.until(() -> web.getUrl() != null);
        assertEquals(View.INVISIBLE, shot.findViewById(R.id.example).getVisibility());
        toGoal(run, web);
        shot.findViewById(R.id.shotPic).performClick();
        assertTrue(shot.findViewById(R.id.submit).isShown());
        assertEquals(View.GONE, shot.findViewById(R.id.exampleRL).getVisibility());
        run.stop();
    }
}
