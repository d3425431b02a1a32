package com.fc.tjlib.picViewer;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.loader.LoaderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PicViewerTest {

    /** Back goes to the viewer first, as in the task screens. */
    public static class ViewerActivity extends Activity {
        PicViewer picViewer;

        @Override
        public void onBackPressed() {
            if (picViewer != null && picViewer.handleBack()) {
                return;
            }
            super.onBackPressed();
        }
    }

    @Test
    public void showsTwoPicturesByUrlAndClosesOnBack() throws Exception {
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        ViewerActivity activity = controller.get();
        ImageLoader.init(new LoaderConfig.Builder(activity)
                .setCacheDir(activity.getCacheDir().getAbsolutePath() + "/viewer-test").build());
        StubServer server = new StubServer(0);
        List<PicViewerItem> items = new ArrayList<>();
        for (String name : new String[] {"welcome1.png", "picviewer2.png"}) {
            PicViewerItem item = new PicViewerItem();
            item.url = server.url("/files/" + name);
            items.add(item);
        }
        activity.picViewer = new PicViewer(activity, items, 1, 480, 800);
        ViewGroup content = activity.findViewById(android.R.id.content);
        final ViewPager pager = (ViewPager) content.getChildAt(content.getChildCount() - 1);
        layout(pager);
        assertEquals(1, pager.getCurrentItem());
        Wait.until(() -> widths(pager).size() == 2);
        assertTrue(widths(pager).containsAll(Arrays.asList(90, 30)));
        server.stop();

        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The widths of the pictures the pages show so far. */
    private static List<Integer> widths(ViewPager pager) {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable drawable = ((ImageView) pager.getChildAt(i)).getDrawable();
            if (drawable != null) {
                widths.add(((BitmapDrawable) drawable).getBitmap().getWidth());
            }
        }
        return widths;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
