package com.dorsalio.app.ui.task.jt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The device's images as MediaStore lists them: files on the external storage and their rows. */
public final class MediaImages {
    private final List<Object[]> rows = new ArrayList<>();

    public MediaImages() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{Media.DATA, Media._ID, Media.TITLE,
                        Media.DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_MODIFIED});
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** An image of width x height in dir, added age seconds ago and modified edited seconds later. */
    public String add(String dir, String name, int width, int height, long age, long edited) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), file);
        long added = System.currentTimeMillis() / 1000 - age;
        rows.add(new Object[]{file.getPath(), rows.size() + 1, name, name, added, added + edited});
        return file.getPath();
    }
}
