package com.fc.tjlib.util;

import android.os.Environment;

public class StorageUtils {

    /**
     * True when the shared (external) storage is mounted and writable.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
