/*
 * Links a load request to its target: the view, whether that view is gone, and an id that keys the
 * request.
 */
package com.fc.tjlib.image.aware;

import android.view.View;

/**
 * 图片显示辅助类，处理图片与视图之间的关系
 */

public interface ImageAware {
    View getView();    //获取视图
    boolean isCollected();
    int getId();       //与本对象关联的视图或对象的hash
}
