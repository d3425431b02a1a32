/*
 * Stands in as the target when an image is loaded with no view. It never reports being collected.
 */
package com.fc.tjlib.image.aware;

import android.text.TextUtils;
import android.view.View;

/**
 * 处理当只想得到加载的图片而不是显示的情况
 */

public class NonViewAware implements ImageAware {
    private final String key; //URL

    public NonViewAware(String key) {
        this.key = key;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        // An empty key falls back to this object's own hash, so keyless requests don't share one
        // id.
        return TextUtils.isEmpty(key) ? super.hashCode() : key.hashCode();
    }
}
