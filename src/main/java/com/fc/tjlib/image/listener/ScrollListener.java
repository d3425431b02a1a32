package com.fc.tjlib.image.listener;

import android.support.v7.widget.RecyclerView;

import com.fc.tjlib.image.ImageLoader;

/**
 * Pauses image loading while the list is dragged (pauseOnScroll) or flings on its own
 * (pauseOnFling), and resumes it once the list stops or moves in a state that is not paused.
 */
public class ScrollListener extends RecyclerView.OnScrollListener {
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public ScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        boolean pause = (newState == RecyclerView.SCROLL_STATE_DRAGGING && pauseOnScroll)
                || (newState == RecyclerView.SCROLL_STATE_SETTLING && pauseOnFling);
        if (pause) {
            ImageLoader.pause();
        } else {
            ImageLoader.resume();
        }
    }
}
