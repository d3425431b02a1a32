/*
 * Stores decoded bitmaps as files under one directory, naming each file by encoding its URL. save
 * writes to a temporary file and renames it into place. getFile, getBitmap and isCached all look
 * only at the final name, so half-written files are not treated as cached. The directory must be
 * set through setCacheDir before files can be found.
 */
package com.fc.tjlib.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fc.tjlib.codec.NameEncoder;
import com.fc.tjlib.util.IoUtils;
import com.fc.tjlib.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class DiskCache {

    private final String TAG = "LK_DiskCache";

    private String cacheDir;

    DiskCache() {

    }

    /**
     * The result of mkdirs is ignored here. save checks the directory again through ensureCacheDir
     * before each write.
     */
    void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;

        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();//创建目录
        }
    }

    public String getCacheDir() {
        return cacheDir;
    }

    private boolean ensureCacheDir() {
        if (TextUtils.isEmpty(cacheDir)) {
            return false;
        }
        File file = new File(cacheDir);
        return file.exists() || file.mkdirs();
    }

    /**
     * Failures are logged and swallowed, never thrown. When isRecycle is true, the bitmap is
     * recycled whether or not the write worked, so the caller must not use it afterwards.
     */
    void save(String url, Bitmap bitmap, boolean isRecycle) {

        String name = toFileName(url);

        if(!ensureCacheDir()){
            return;
        }

        File dstFile = new File(cacheDir, name);
        File tmpFile = new File(dstFile.getAbsolutePath() + ".tmp");

        boolean saved = false;
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile), 32768);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // The format follows the URL's ending. For example, ".../a.png" is saved as PNG, while
            // ".../a.png?x=1" ends in "1" and is saved as JPEG.
            if (isPng(url)){
                format = Bitmap.CompressFormat.PNG;
            }
            // compress returns false when encoding fails. That leaves saved false, and the
            // temporary file is deleted below.
            saved = bitmap.compress(format, 100, bos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bos);
            // The stream is closed before the rename so that the whole buffer is flushed into the
            // temporary file. A failed rename counts as a failed save.
            if (saved && !tmpFile.renameTo(dstFile)){
                saved = false;
            }
            if (!saved){
                tmpFile.delete(); //保存出错就删除缓存
                Logger.debug(TAG, "save pic to disk fail [" + url + "]");
            }else{
                Logger.debug(TAG, "save pic to disk success [" + url + "]");
            }
            if (isRecycle){
                bitmap.recycle();
            }
        }
    }
    private boolean isPng(String url){
        // The test is a plain suffix match with no dot check. A URL ending in "png" after any
        // character counts as PNG.
        String upperUrl = url.toUpperCase(Locale.getDefault());

        return upperUrl.endsWith("PNG");
    }
    /**
     * Returns null for an empty url. Otherwise it returns the path the url maps to, whether or not
     * the file exists.
     */
    public File getFile(String url){
        File file = null;

        if (!TextUtils.isEmpty(url)) {
            String name = toFileName(url);

            file = new File(cacheDir, name);
        }

        return file;
    }

    Bitmap getBitmap(String url) {
        if (!TextUtils.isEmpty(url)) {
            String name = toFileName(url);   //URL映射成文件名
            File dstFile = new File(cacheDir, name);
            if (dstFile.exists()) {
                return BitmapFactory.decodeFile(dstFile.getAbsolutePath());
            }
        }
        return null;
    }

    boolean isCached(String url) {
        if (!TextUtils.isEmpty(url)) {
            String name = toFileName(url);

            File dstFile = new File(cacheDir, name);
            // Only the header is decoded, because inJustDecodeBounds allocates no pixels. A file
            // that exists but has no positive decoded width is reported as not cached.
            if (dstFile.exists()&&dstFile.length()>0) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeFile(dstFile.getAbsolutePath(),options);
                return options.outWidth>0;
            }
        }
        return false;
    }
    /**
     * save, getFile, getBitmap and isCached all build names here, so they agree on the file for a
     * given URL.
     */
    private String toFileName(String uri) {

        return NameEncoder.encode(uri);

    }
}
