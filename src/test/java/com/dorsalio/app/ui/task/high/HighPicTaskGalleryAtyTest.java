package com.dorsalio.app.ui.task.high;

import android.view.View;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.task.jt.MediaImages;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskGalleryAtyTest {

    @Test
    public void aPickedScreenshotIsPreviewedAndUploaded() throws Exception {
        AppRun run = AppRun.start();
        new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        HighPicTaskGalleryAty gallery = HighTaskInforActivityTest.openDoing(run, "105", 4, "美食相册", HighPicTaskGalleryAty.class);
        Wait.until(() -> gallery.findViewById(R.id.choosePic).hasOnClickListeners());
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivityTest.pick(gallery, 0);
        // Back closes the preview first; a second pick shows it again.
        View submit = gallery.findViewById(R.id.submit);
        assertTrue(submit.isShown());
        gallery.onBackPressed();
        Wait.idle(1000);
        assertFalse(submit.isShown() || gallery.isFinishing());
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivityTest.pick(gallery, 0);
        submit.performClick();
        assertTrue(HighTaskInforActivityTest.upload(run, "105").getAsJsonObject("Shots").has("userfile1"));
        Wait.until(gallery::isFinishing);
        HighTaskInforActivityTest.reviewPageOpened(run, gallery);
        run.stop();
    }

    @Test
    public void aTaskWithoutExamplesPreviewsThePickedScreenshot() throws Exception {
        AppRun run = AppRun.start();
        new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        HighTaskInforActivityTest.withoutExamples(run, "105");
        HighPicTaskGalleryAty gallery = HighTaskInforActivityTest.openDoing(run, "105", 4, "美食相册", HighPicTaskGalleryAty.class);
        Wait.until(() -> gallery.findViewById(R.id.choosePic).hasOnClickListeners());
        assertFalse(gallery.findViewById(R.id.example).isShown());
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivityTest.pick(gallery, 0);
        assertTrue(gallery.findViewById(R.id.submit).isShown());
        assertEquals(View.GONE, gallery.findViewById(R.id.exampleRL).getVisibility());
        run.stop();
    }

    @Test
    public void aGrabbedTaskGivenUpFromItsScreenIsFreed() throws Exception {
        AppRun run = AppRun.start();
        AppTaskListActivity list = AppTasks.open(run).get();
        AppTasks.tap(list, "美食相册");
        Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("恭喜抢到任务", AppTasks.toast());
        assertEquals("105", AppTasks.doing(run));
        HighPicTaskGalleryAty gallery = AppRun.follow(list, HighPicTaskGalleryAty.class);
        gallery.findViewById(R.id.backLL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        Wait.until(gallery::isFinishing);
        assertNull(AppTasks.doing(run));
        run.stop();
    }
}
