package com.dorsalio.app.ui.task.jt;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.PicTaskListActivity;
import com.dorsalio.app.ui.adapter.PicTaskListAdapter;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PicTaskGalleryAtyTest {

    @Test
    public void aPickedScreenshotIsUploadedAndTheListMarksTheTask() throws Exception {
        AppRun run = AppRun.start();
        String shot = new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        run.bridge().dispatch("onJump", "{\"type\":2}", null);
        PicTaskListActivity list = AppRun.follow(run.main, PicTaskListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        PicTaskListAdapter adapter = (PicTaskListAdapter) rows.getAdapter();
        Wait.until(() -> adapter.getData().size() > 1);
        rows.scrollBy(0, 1);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.itemRL).performClick();
        PicTaskGalleryAty gallery = AppRun.follow(list, PicTaskGalleryAty.class);
        Wait.until(() -> gallery.findViewById(R.id.choosePic).hasOnClickListeners());
        assertEquals("截图须为本机一小时内所截", content(ShadowDialog.getLatestDialog()));
        gallery.findViewById(R.id.example).performClick();
        ViewGroup screen = gallery.findViewById(android.R.id.content);
        View viewer = screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(viewer instanceof ViewPager && viewer.isShown());
        gallery.onBackPressed();
        assertTrue(!viewer.isShown() && !gallery.isFinishing());
        gallery.findViewById(R.id.choosePic).performClick();
        assertEquals(shot, PicTaskFilterActivityTest.pick(gallery, 0).getStringExtra("path"));

        gallery.findViewById(R.id.submit).performClick();
        JsonObject jt = run.server.state.getAsJsonArray("jtApps").get(0).getAsJsonObject()
                .getAsJsonArray("JTList").get(1).getAsJsonObject();
        Wait.until(gallery::isFinishing);
        assertEquals(1, jt.get("Status").getAsInt());
        byte[] stored = Base64.getDecoder().decode(jt.getAsJsonObject("Shots").get("userfile1").getAsString());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(stored, 0, stored.length, size);
        assertEquals(AppConfig.screenWidth, size.outWidth);

        Wait.idle(600);
        assertEquals(1, adapter.getData().get(1).Status);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("截图上传成功", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(content(dialog).contains("0.30"));
        run.stop();
    }

    @Test
    public void aTaskWithoutDemoPicturesTakesThePickedScreenshotToItsSubmitView() throws Exception {
        AppRun run = AppRun.start();
        new MediaImages().add("Pictures/Screenshots", "a.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        synchronized (run.server.state) {
            run.server.state.getAsJsonArray("jtApps").get(0).getAsJsonObject()
                    .getAsJsonArray("JTList").get(1).getAsJsonObject().remove("DemoPicList");
        }
        PicTaskGalleryAty gallery = PicTaskFilterActivityTest.openGallery();
        assertEquals(View.GONE, gallery.findViewById(R.id.example).getVisibility());
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivityTest.pick(gallery, 0);
        assertTrue(gallery.findViewById(R.id.submit).isShown());
        assertEquals(View.GONE, gallery.findViewById(R.id.exampleRL).getVisibility());
        run.stop();
    }

    private static String content(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
    }
}
