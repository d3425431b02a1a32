/*
 * Lazily created singleton that owns the loader's config, a Handler and a LoadDispatcher once init
 * has run. Every other method reads those fields, so init must come first. display wraps the
 * target in a ViewAware or NonViewAware and records its key with the dispatcher. It then either
 * answers at once from the memory cache or hands a LoadTask to the dispatcher. getBitmap and
 * isCached read the memory cache, then the disk cache, on the caller's thread.
 */
package com.fc.tjlib.image.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.fc.tjlib.image.listener.DefaultImageLoadListener;
import com.fc.tjlib.image.listener.DefaultProgressListener;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.image.listener.ProgressListener;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.image.aware.ImageAware;
import com.fc.tjlib.image.aware.NonViewAware;
import com.fc.tjlib.image.aware.ViewAware;

import java.io.File;

/**
 * 加载图片
 */

public class ImageLoaderManager {

    private static volatile ImageLoaderManager instance;

    private LoaderConfig config;
    private Handler handler;
    private LoadDispatcher dispatcher;

    private ImageLoadListener defaultListener = new DefaultImageLoadListener();  //默认的图片加载监听
    private ProgressListener defaultProgressListener = new DefaultProgressListener();

    private ImageLoaderManager(){}

    /**
     * Double-checked lazy singleton; the field is volatile.
     */
    public static ImageLoaderManager getInstance() {
        if(instance == null){
            synchronized (ImageLoaderManager.class){
                if(instance == null){
                    instance = new ImageLoaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * dispatcher is null until init, so pause and resume need init first. The ImageLoader wrappers
     * check for this.
     */
    public void pause() {
        dispatcher.pause();
    }
    public void resume() {
        dispatcher.resume();
    }

    public boolean isInitialized() {
        return config != null;
    }

    /**
     * Only the first config is kept. Later calls are ignored, even with a different config.
     */
    public synchronized void init(LoaderConfig config) {
        if (this.config == null) {
            Logger.debug("FileLoader", "ImageLoader FileLoader init()");

            dispatcher = new LoadDispatcher(config);
            this.config = config;
            // A Handler built with no Looper argument binds to the calling thread's Looper and
            // throws if that thread has none. init must therefore run on a thread with a Looper,
            // and this handler is given to every LoadTask.
            handler = new Handler();
        }
    }

    public String getCacheDir(){
        return config.diskCache.getCacheDir();
    }

    public void setDiskCacheEnabled(boolean enable){
        // Changes the shared config in place, so the change reaches every later load.
        this.config.enableDiskCache = enable;
    }

    /**
     * True on a memory hit without touching disk. Otherwise the disk check decodes the file
     * header.
     */
    public boolean isCached(String uri){
        //检查图片是否存在
        if (config.memoryCache.get(uri)!=null)
            return true;
        else
            return config.diskCache.isCached(uri);
    }


    //同步获取图片
    public Bitmap getBitmap(String uri){
        //从内存中获得图片
        Bitmap cacheBmp = config.memoryCache.get(uri);

        if (cacheBmp == null) {
            //从磁盘中获得图片
            File file = config.diskCache.getFile(uri);
            // A zero-length file is skipped, and so is any empty uri, for which getFile returns
            // null.
            if (file != null && file.exists() && file.length() > 0) {
                cacheBmp = config.diskCache.getBitmap(uri);
            }
        }
        return cacheBmp;
    }


    public void display(String uri, View imageView, int maxSize, int rotate, ImageLoadListener imageLoadListener){
        ImageAware imageAware;

        if(imageView == null){
            imageAware = new NonViewAware(uri);
        }else{
            imageAware = new ViewAware(imageView);
        }

        ImageLoadListener listener = imageLoadListener == null ? defaultListener : imageLoadListener;

        // With no view, the listener gets a null view.
        if (TextUtils.isEmpty(uri)) {
            Logger.debug("FileLoader", "the load image uri is null");
            listener.onLoadFailed(uri, imageAware.getView(), "the load image uri is null");
            return;
        }

        // Records this request's key against the target's id. A later request for the same target
        // replaces the entry.
        dispatcher.putKey(imageAware,uri+maxSize);

        //从内存中获得图片
        Bitmap cacheBmp = config.memoryCache.get(uri+maxSize);

        // A recycled bitmap counts as a miss and is loaded again.
        if (cacheBmp==null || cacheBmp.isRecycled()) {

            // The lock is taken from the bare uri, so sized and unsized loads of one image share
            // it while the cache keys differ.
            LoadTask task = new LoadTask(dispatcher, handler, uri, imageAware, uri+maxSize, listener,dispatcher.getLock(uri));
            task.setSize(maxSize,rotate);
            dispatcher.submit(task);
        } else {
            Logger.debug("FileLoader", "get image from memory cache [" + uri + "]");

            // A hit needs no pending key, so the target's entry is cleared before the listener
            // runs.
            dispatcher.removeKey(imageAware);

            // On a hit the listener runs at once on the caller's thread, not through the handler.
            listener.onLoadComplete(uri, imageAware.getView(), cacheBmp);
        }
    }

    public void display(String uri, View imageView, ImageLoadListener imageLoadListener) {

        ImageAware imageAware;

        if(imageView == null){
            imageAware = new NonViewAware(uri);
        }else{
            imageAware = new ViewAware(imageView);
        }

        ImageLoadListener listener = imageLoadListener == null ? defaultListener : imageLoadListener;
        displayAware(uri, imageAware, listener);
    }
    /**
     * Same flow as the sized display, but the memory key and the dispatcher key are the bare uri,
     * and no size or rotation is set on the task.
     */
    private void displayAware(String uri, ImageAware imageAware, ImageLoadListener imageLoadListener){

        if (TextUtils.isEmpty(uri)) {
            imageLoadListener.onLoadFailed(uri, imageAware.getView(), "the load image uri is null");
            return;
        }

        dispatcher.putKey(imageAware,uri);

        //从内存中获得图片
        Bitmap cacheBmp = config.memoryCache.get(uri);

        if (cacheBmp==null || cacheBmp.isRecycled()) {


            LoadTask task = new LoadTask(dispatcher, handler, uri, imageAware, uri, imageLoadListener,dispatcher.getLock(uri));

            dispatcher.submit(task);
        } else {
            Logger.debug("FileLoader", "get image from memory cache [" + uri + "]");

            dispatcher.removeKey(imageAware);

            imageLoadListener.onLoadComplete(uri, imageAware.getView(), cacheBmp);
        }
    }
}
