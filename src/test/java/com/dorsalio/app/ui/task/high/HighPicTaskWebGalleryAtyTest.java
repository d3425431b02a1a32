package com.dorsalio.app.ui.task.high;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.task.jt.MediaImages;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivityTest;
import com.google.gson.JsonObject;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;
import testutil.AppTasks;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighPicTaskWebGalleryAtyTest {

    @Test
    public void twoPicturesAndTheTextFieldsAreSubmittedOnlyOnceEveryFieldPasses() throws Exception {
        AppRun run = AppRun.start();
        MediaImages media = new MediaImages();
        media.add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        media.add("Pictures/Screenshots", "b.png", AppConfig.screenWidth, AppConfig.screenHeight, 90, 0);
        HighPicTaskWebGalleryAty web = HighTaskInforActivityTest.openDoing(run, "107", 6, "问卷星", HighPicTaskWebGalleryAty.class);
        TbsBridgeWebView page = AppRun.bridge(web);
        Wait.until(() -> page.getUrl() != null);
        assertEquals(run.server.url("/files/jt_page.html"), page.getUrl());
        web.findViewById(R.id.shotPic).performClick();
        Intent request = shadowOf(web).peekNextStartedActivityForResult().intent;
        ChoicePicActivity choice = AppRun.follow(web, ChoicePicActivity.class);

        ViewGroup slots = choice.findViewById(R.id.picList);
        assertEquals(2, slots.getChildCount());
        for (int i = 0; i < 2; i++) {
            slots.getChildAt(i).findViewById(R.id.picRL).performClick();
            PicTaskFilterActivityTest.pick(choice, i);
        }
        // The second slot's example opens the viewer at that example.
        slots.getChildAt(1).findViewById(R.id.exampleRL).performClick();
        ViewGroup screen = choice.findViewById(android.R.id.content);
        ViewPager viewer = (ViewPager) screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(viewer.isShown() && viewer.getCurrentItem() == 1);
        choice.onBackPressed();
        assertFalse(viewer.isShown() || choice.isFinishing());
        ViewGroup fields = choice.findViewById(R.id.inforList);
        EditText phone = fields.getChildAt(0).findViewById(R.id.edit);
        EditText name = fields.getChildAt(1).findViewById(R.id.edit);
        Button submit = choice.findViewById(R.id.submit);
        phone.setText("13800000000");
        submit.performClick();
        assertEquals("请填写昵称", AppTasks.toast());
        phone.setText("1380000");
        name.setText(" Ming ");
        submit.performClick();
        assertEquals("请填写正确的手机号", AppTasks.toast());
        assertEquals("提交", submit.getText().toString());
        Wait.idle(500);
        synchronized (run.server.state) {
            assertFalse(AppTasks.user(run).has("uploads"));
        }

        phone.setText("13800000000");
        submit.performClick();
        // A second tap while the upload runs sends nothing more (a second upload would be refused).
        submit.performClick();
        choice.onBackPressed();
        assertFalse(choice.isFinishing());
        JsonObject sent = HighTaskInforActivityTest.upload(run, "107");
        assertEquals("[\"13800000000\",\"Ming\"]", sent.get("OtherInfo").toString());
        assertTrue(sent.getAsJsonObject("Shots").has("userfile1") && sent.getAsJsonObject("Shots").has("userfile2"));
        Wait.until(choice::isFinishing);
        Thread.sleep(1000);
        Wait.idle(0);
        assertEquals("提交截图中，请稍后", submit.getText().toString());
        HighTaskInforActivityTest.reviewPageOpened(run, choice);
        shadowOf(web).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(web.isFinishing());
        run.stop();
    }
}
