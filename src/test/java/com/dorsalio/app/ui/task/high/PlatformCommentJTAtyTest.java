package com.dorsalio.app.ui.task.high;

import android.content.Intent;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagChoicePicModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformCommentJTAtyTest {

    @Test
    public void theCommentIsCopiedTheMarketOpensOnTheAppsPageAndAfterItsTimeThePicturesAreAsked() throws Exception {
        AppRun run = AppRun.start();
        PlatformCommentJTAty task = PlatformDownAtyTest.grab(run, "好评应用", PlatformCommentJTAty.class).get();
        task.findViewById(R.id.copyComments).performClick();
        assertEquals("界面清爽，很好用", PlatformDownAtyTest.clipboard());
        task.findViewById(R.id.taskStart).performClick();
        Intent page = PlatformDownAtyTest.marketPage(task);
        assertEquals("market://details?id=com.dorsalio.comment", page.getDataString());
        assertFalse(task.findViewById(R.id.choicePic).isClickable());

        long opened = System.currentTimeMillis();
        tagChoicePicModel model = PlatformDownAtyTest.choicePic(task);
        assertTrue(System.currentTimeMillis() - opened >= 2500);
        assertEquals(4, model.from);
        assertEquals("111", model.IDTask);
        assertEquals("1111", model.IDJT);
        assertEquals(1, model.DemoPicList.size());
        run.stop();
    }

    @Test
    public void theMarketInstalledWhileTheDetailLoadsLeavesTheTaskShown() throws Exception {
        AppRun run = AppRun.start();
        PlatformCommentJTAty task = PlatformDownAtyTest.marketInstalledWhileTheDetailLoads(run, "好评应用", PlatformCommentJTAty.class);
        assertEquals("任务：好评应用", ((TextView) task.findViewById(R.id.name)).getText().toString());
        assertFalse(task.isFinishing());
        run.stop();
    }
}
