package com.fc.tjlib.image.listener;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    void onLoadComplete(String uri, View view, Bitmap bitmap);

    void onLoadFailed(String uri, View view, String reason);
}
