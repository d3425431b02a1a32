package com.fc.tjlib.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.fc.tjlib.image.aware.ImageAware;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.util.IoUtils;
import com.fc.tjlib.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One load: memory, then the disk cache, then the network (or a local file path); the result is
 * cached and handed to the target on the handler's thread.
 */
class LoadTask implements Runnable {
    private static final String TAG = "LoadTask";
    private final LoadDispatcher dispatcher;
    private final Handler handler;
    private final String uri;
    private final ImageAware imageAware;
    private final String memoryKey;
    private final ImageLoadListener listener;
    private final ReentrantLock lock;
    private int maxSize;
    private int rotate;

    LoadTask(LoadDispatcher dispatcher, Handler handler, String uri, ImageAware imageAware,
             String memoryKey, ImageLoadListener listener, ReentrantLock lock) {
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.uri = uri;
        this.imageAware = imageAware;
        this.memoryKey = memoryKey;
        this.listener = listener;
        this.lock = lock;
    }

    /**
     * @param maxSize the longest side the bitmap may keep, 0 for no limit
     * @param rotate  degrees to turn the bitmap by
     */
    void setSize(int maxSize, int rotate) {
        this.maxSize = maxSize;
        this.rotate = rotate;
    }

    String getUri() {
        return uri;
    }

    @Override
    public void run() {
        synchronized (dispatcher.getPauseLock()) {
            while (dispatcher.getPaused().get()) {
                try {
                    dispatcher.getPauseLock().wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        Bitmap bitmap;
        String reason = null;
        lock.lock();
        try {
            LoaderConfig config = dispatcher.config;
            bitmap = config.memoryCache.get(memoryKey);
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = null;
                byte[] data = null;
                File local = new File(uri);
                File cached = config.diskCache.getFile(uri);
                if (local.isFile()) {
                    data = readAll(new java.io.FileInputStream(local));
                } else if (cached != null && cached.isFile() && cached.length() > 0) {
                    data = readAll(new java.io.FileInputStream(cached));
                } else {
                    data = download(uri);
                    if (data != null && config.enableDiskCache) {
                        Bitmap full = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (full != null) {
                            config.diskCache.save(uri, full, true);
                        }
                    }
                }
                if (data != null) {
                    bitmap = decode(data);
                }
                if (bitmap != null) {
                    config.memoryCache.put(memoryKey, bitmap);
                } else {
                    reason = "decode failed";
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "load [" + uri + "] failed: " + e);
            bitmap = null;
            reason = String.valueOf(e.getMessage());
        } finally {
            lock.unlock();
        }
        final Bitmap result = bitmap;
        final String failReason = reason;
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = imageAware.getView();
                if (result == null) {
                    listener.onLoadFailed(uri, view, failReason);
                    return;
                }
                // A newer load asked for this target: this result is not shown there.
                if (!memoryKey.equals(dispatcher.getKey(imageAware))) {
                    return;
                }
                dispatcher.removeKey(imageAware);
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(result);
                }
                listener.onLoadComplete(uri, view, result);
            }
        });
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && rotate % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private static byte[] download(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        } finally {
            IoUtils.closeQuietly(is);
        }
    }
}
