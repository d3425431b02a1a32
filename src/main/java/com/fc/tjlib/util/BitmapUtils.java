package com.fc.tjlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.fc.tjlib.base.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling, blurring and saving of pictures. Decoders return null for what they can't read.
 */
public class BitmapUtils {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the file at 1/inSampleSize of its width and height.
     */
    public static Bitmap decodeSampled(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmap(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap decodeBase64(String data) {
        try {
            return decodeBitmap(Base64.decode(data, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The bytes behind a content or file uri.
     */
    public static byte[] readUriData(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Decodes the picture behind the uri, sampled down by powers of two as far as its longer side
     * stays at least maxSize (0: full size).
     */
    public static Bitmap decodeUri(Uri uri, int maxSize) {
        byte[] data = readUriData(ContextHolder.getContext(), uri);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = bounds(data);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * {width, height} of the picture behind the uri, {0, 0} when it can't be read.
     */
    public static int[] getImageSize(Uri uri) {
        byte[] data = readUriData(ContextHolder.getContext(), uri);
        if (data == null) {
            return new int[]{0, 0};
        }
        BitmapFactory.Options options = bounds(data);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    private static BitmapFactory.Options bounds(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    /**
     * The bitmap scaled down, in proportion, so that its longer side is at most limit pixels; a
     * smaller one is returned as it is.
     */
    public static Bitmap compressToLimit(Bitmap bitmap, int limit) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (limit <= 0 || longer <= limit) {
            return bitmap;
        }
        float scale = (float) limit / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A blurred copy: a box blur of the given radius across the rows, then down the columns.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] turned = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        blurRows(pixels, turned, w, h, radius);
        blurRows(turned, pixels, h, w, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel of the w x h src with its row neighbours and writes the result turned,
     * into the h x w dst, so that a second call blurs the columns and turns it back.
     */
    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[4];
                int from = Math.max(0, x - radius);
                int to = Math.min(w - 1, x + radius);
                for (int i = from; i <= to; i++) {
                    int color = src[y * w + i];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += (color >>> (c * 8)) & 0xff;
                    }
                }
                int n = to - from + 1;
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (sum[c] / n) << (c * 8);
                }
                dst[x * h + y] = color;
            }
        }
    }

    /**
     * Writes the bitmap at full quality; returns the path, or null when it could not be written.
     */
    public static String saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, 100, out) ? path : null;
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }
}
