/*
 * A FileProvider subclass whose onCreate only defers to the superclass.
 */
package com.fc.tjlib.base;

import android.support.v4.content.FileProvider;

public class TJLibFileProvider extends FileProvider {
    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
}
