package com.fc.tjlib.image.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, the least recently used dropped past an eighth of the heap.
 */
class MemoryCache {
    private final LruCache<String, Bitmap> cache;

    MemoryCache() {
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    Bitmap get(String key) {
        return cache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
