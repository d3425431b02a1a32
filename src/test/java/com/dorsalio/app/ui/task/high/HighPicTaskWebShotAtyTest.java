package com.dorsalio.app.ui.task.high;

import android.view.View;

import com.dorsalio.app.R;
import com.dorsalio.app.ui.task.jt.PicTaskWebShotAtyTest;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskWebShotAtyTest {

    @Test
    public void aShotOnTheAllowedPageIsUploaded() throws Exception {
        AppRun run = AppRun.start();
        HighPicTaskWebShotAty shot = HighTaskInforActivityTest.openDoing(run, "106", 5, "活动快报", HighPicTaskWebShotAty.class);
        TbsBridgeWebView web = AppRun.bridge(shot);
        Wait.until(() -> web.getUrl() != null);
        shot.findViewById(R.id.shotPic).performClick();
        assertEquals("请按照截图要求进行截图", AppTasks.toast());
        assertNull(shot.findViewById(R.id.submit));

        PicTaskWebShotAtyTest.toGoal(run, web);
        Thread.sleep(1000);
        shot.findViewById(R.id.shotPic).performClick();
        shot.findViewById(R.id.submit).performClick();
        assertTrue(HighTaskInforActivityTest.upload(run, "106").getAsJsonObject("Shots").has("userfile1"));
        Wait.until(shot::isFinishing);
        HighTaskInforActivityTest.reviewPageOpened(run, shot);
        run.stop();
    }

    @Test
    public void aShotOfATaskWithoutExamplesIsPreviewed() throws Exception {
        AppRun run = AppRun.start();
        HighTaskInforActivityTest.withoutExamples(run, "106");
        HighPicTaskWebShotAty shot = HighTaskInforActivityTest.openDoing(run, "106", 5, "活动快报", HighPicTaskWebShotAty.class);
        TbsBridgeWebView web = AppRun.bridge(shot);
        Wait.until(() -> web.getUrl() != null);
        PicTaskWebShotAtyTest.toGoal(run, web);
        shot.findViewById(R.id.shotPic).performClick();
        assertTrue(shot.findViewById(R.id.submit).isShown());
        assertEquals(View.GONE, shot.findViewById(R.id.exampleRL).getVisibility());
        run.stop();
    }
}
