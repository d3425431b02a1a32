package com.fc.tjlib.picViewer;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fc.tjlib.image.ImageLoader;

import java.util.List;

/**
 * A full-screen pager of pictures by url, laid over the content of an activity. It shows as soon
 * as it is made; the activity's back press goes to handleBack first, which hides it.
 */
public class PicViewer {
    private final ViewPager pager;

    /**
     * Shows items from the given index. width and height are the screen's: the larger bounds the
     * decoded size of each picture.
     */
    public PicViewer(Activity activity, final List<PicViewerItem> items, int index, int width, int height) {
        final int maxSize = Math.max(width, height);
        pager = new ViewPager(activity);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                container.addView(image);
                ImageLoader.display(items.get(position).url, image, maxSize, 0, null);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        show(index);
    }

    public void show(int index) {
        pager.setCurrentItem(index, false);
        pager.setVisibility(View.VISIBLE);
    }

    /** Hides the viewer; false when it was not showing, so that back goes on to the activity. */
    public boolean handleBack() {
        if (pager.getVisibility() != View.VISIBLE) {
            return false;
        }
        pager.setVisibility(View.GONE);
        return true;
    }
}
