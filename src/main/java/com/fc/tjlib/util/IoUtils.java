package com.fc.tjlib.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes a stream and ignores null and the failure of close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
