package com.dorsalio.app.ui.task.high;

import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagChoicePicModel;
import com.fc.tjlib.util.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformCommentJTAtyTest {

    @Test
    public void theCommentIsCopiedTheMarketOpensOnTheAppsPageAndAfterItsTimeThePicturesAreAsked() throws Exception {
        AppRun run = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        PlatformCommentJTAty task = PlatformDownAtyTest.grab(run, "好评应用", PlatformCommentJTAty.class).get();
        task.findViewById(R.id.copyComments).performClick();
        assertEquals("界面清爽，很好用", PlatformDownAtyTest.clipboard());
        task.findViewById(R.id.taskStart).performClick();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        assertEquals(1000, ((ProgressBar) task.findViewById(R.id.downProgress)).getProgress());

        AppTasks.monitorStopped();
        AppTasks.inFront(PlatformDownAtyTest.MARKET);
        AppRun.install(PlatformDownAtyTest.MARKET);
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.dorsalio.comment", page.getDataString());
        assertEquals(PlatformDownAtyTest.MARKET, page.getPackage());
        TextView choicePic = task.findViewById(R.id.choicePic);
        assertFalse(choicePic.isClickable());

        long opened = System.currentTimeMillis();
        Wait.until(choicePic::isClickable);
        assertTrue(System.currentTimeMillis() - opened >= 2500);
        choicePic.performClick();
        Intent pictures = shadowOf(task).getNextStartedActivity();
        assertEquals(ChoicePicActivity.class.getName(), pictures.getComponent().getClassName());
        tagChoicePicModel model = JsonParser.fromJson(pictures.getStringExtra("data"), tagChoicePicModel.class);
        assertEquals(4, model.from);
        assertEquals("104", model.IDTask);
        assertEquals("1041", model.IDJT);
        assertEquals(1, model.DemoPicList.size());
        run.stop();
    }
}
