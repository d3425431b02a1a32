package com.dorsalio.app.ui.task.jt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.model.tagPicInfor;
import com.dorsalio.app.ui.adapter.PicFilterAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicTaskFilterActivityTest {

    /** The gallery task 3012, its detail loaded from the stand-in. */
    static PicTaskGalleryAty openGallery() {
        Intent intent = new Intent().putExtra("appId", "301").putExtra("jtId", "3012");
        PicTaskGalleryAty gallery = Robolectric.buildActivity(PicTaskGalleryAty.class, intent).setup().get();
        Wait.until(() -> gallery.findViewById(R.id.rootContainer).getVisibility() == View.VISIBLE);
        return gallery;
    }

    /** The picker that from started: the cell at position tapped, its result handed back to from. */
    public static Intent pick(Activity from, int position) {
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        PicTaskFilterActivity picker = AppRun.follow(from, PicTaskFilterActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        Wait.until(() -> grid.getAdapter().getItemCount() > 0);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gridPic).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), result);
        return result;
    }

    @Test
    public void keepsOnlyTheScreenshotsThatMeetTheTaskRules() throws Exception {
        AppRun run = AppRun.start();
        MediaImages media = new MediaImages();
        int w = AppConfig.screenWidth;
        int h = AppConfig.screenHeight;
        String upright = media.add("Pictures/Screenshots", "a.png", w, h, 60, 0);
        String landscape = media.add("DCIM/Screenshot", "b.jpg", h, w, 60, 5);
        media.add("DCIM/Camera", "c.png", w, h, 60, 0);
        media.add("Pictures/Screenshots", "d.png", w, h, 7200, 0);
        media.add("Pictures/Screenshots", "e.png", w / 2, h, 60, 0);
        media.add("Pictures/Screenshots", "f.gif", w, h, 60, 0);
        media.add("Pictures/Screenshots", "g.png", w, h, 60, 30);
        PicTaskGalleryAty gallery = openGallery();
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivity picker = AppRun.follow(gallery, PicTaskFilterActivity.class);
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        PicFilterAdapter adapter = (PicFilterAdapter) grid.getAdapter();
        Wait.until(() -> adapter.getItemCount() > 0);
        StringBuilder kept = new StringBuilder();
        for (tagPicInfor pic : adapter.getData()) {
            kept.append(pic.path).append(' ').append(pic.rotate).append('\n');
        }
        assertEquals(upright + " 0\n" + landscape + " 90\n", kept.toString());

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gridPic).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(landscape, result.getStringExtra("path"));
        assertEquals(90, result.getIntExtra("rotate", 0));
        run.stop();
    }

    @Test
    public void withNoScreenshotFolderTheGuideShowsAndATickedTipStaysAway() throws Exception {
        AppRun run = AppRun.start();
        new MediaImages().add("DCIM/Camera", "c.png", AppConfig.screenWidth, AppConfig.screenHeight, 60, 0);
        PicTaskGalleryAty gallery = openGallery();
        gallery.findViewById(R.id.choosePic).performClick();
        PicTaskFilterActivity picker = AppRun.follow(gallery, PicTaskFilterActivity.class);
        String guide = picker.getString(R.string.dialog_title_screenshot);
        Wait.until(() -> guide.equals(title(ShadowDialog.getLatestDialog())));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog tip = shown.get(shown.size() - 2);
        assertEquals(picker.getString(R.string.dialog_title_garreryscreenshot), title(tip));
        tip.findViewById(R.id.checkbox).performClick();
        tip.findViewById(R.id.dialog_btn).performClick();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(((PicFilterAdapter) grid.getAdapter()).getData().isEmpty());

        int count = shown.size();
        gallery.findViewById(R.id.choosePic).performClick();
        AppRun.follow(gallery, PicTaskFilterActivity.class);
        Wait.until(() -> ShadowDialog.getShownDialogs().size() > count);
        assertEquals("the guide alone", count + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(guide, title(ShadowDialog.getLatestDialog()));
        run.stop();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }
}
