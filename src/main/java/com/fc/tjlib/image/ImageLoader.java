/*
 * Static front door to the shared ImageLoaderManager. init must run first. Every other method
 * except getCacheDir checks isInitialized first, so before init they log an error and return
 * nothing, false or null instead of calling into the manager. The display overloads choose between
 * a plain load and a load bounded by a maximum size and rotation.
 */
package com.fc.tjlib.image;

import android.graphics.Bitmap;
import android.view.View;

import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.image.loader.ImageLoaderManager;
import com.fc.tjlib.image.loader.LoaderConfig;

/**
 * 图片加载器
 */

public class ImageLoader {


    public static void init(LoaderConfig config) {
        ImageLoaderManager.getInstance().init(config);
    }

    public static String getCacheDir() {
        return ImageLoaderManager.getInstance().getCacheDir();
    }

    /**
     * Logs an error on each call made before init, then returns false so the caller can bail out.
     */
    private static boolean isInitialized(){
        if(!ImageLoaderManager.getInstance().isInitialized()){
            Logger.error("tag","ImageLoader please init AppLoader first");
            return false;
        }
        return true;
    }

    public static void setDiskCacheEnabled(boolean enable){
        if(isInitialized()) {
            ImageLoaderManager.getInstance().setDiskCacheEnabled(enable);
        }
    }

    /**
     * Passes a null view and a null listener, so the manager wraps the url in a NonViewAware and
     * uses its default listener. The image is only fetched into the caches.
     */
    public static void load(String url){
        if(!isInitialized()) return;
        display(url,null,null);
    }

    public static boolean isCached(String url){
        if(!isInitialized()){
            return false;
        }
        return ImageLoaderManager.getInstance().isCached(url);
    }

    public static void pause(){
        if(!isInitialized()) return;
        ImageLoaderManager.getInstance().pause();
    }

    public static void resume(){
        if(!isInitialized()) return;
        ImageLoaderManager.getInstance().resume();
    }

    /**
     * Runs on the calling thread, and on a memory miss it decodes from disk there.
     */
    public static Bitmap getBitmap(String url){
        if(!isInitialized()){
            return null;
        }
        return ImageLoaderManager.getInstance().getBitmap(url);
    }

    public static void display(String url, View imageView, ImageLoadListener imageLoadListener){
        if(!isInitialized()) return;
        ImageLoaderManager.getInstance().display(url,imageView,imageLoadListener);
    }

    /**
     * maxSize becomes part of the memory cache key. Loads of one url at different sizes are
     * therefore cached apart.
     */
    public static void display(String url, View imageView, int maxSize, int rotate, ImageLoadListener imageLoadListener){
        if(!isInitialized()) return;
        ImageLoaderManager.getInstance().display(url,imageView,maxSize,rotate,imageLoadListener);
    }
}
