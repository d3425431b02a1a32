package com.fc.tjlib.image.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.fc.tjlib.util.Logger;

/**
 * Used when a caller gives no listener: it only logs.
 */
public class DefaultImageLoadListener implements ImageLoadListener {

    @Override
    public void onLoadComplete(String uri, View view, Bitmap bitmap) {
        Logger.debug("ImageLoader", "loaded [" + uri + "]");
    }

    @Override
    public void onLoadFailed(String uri, View view, String reason) {
        Logger.debug("ImageLoader", "load failed [" + uri + "] " + reason);
    }
}
