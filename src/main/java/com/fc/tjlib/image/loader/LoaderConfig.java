/*
 * Immutable bundle of the image loader's executors, thread settings, memory cache and disk cache,
 * made through Builder. Only enableDiskCache can change after build. The Builder creates its
 * executors and caches as soon as it is constructed, so each config it builds shares those same
 * instances.
 */
package com.fc.tjlib.image.loader;

import android.content.Context;
import android.text.TextUtils;

import com.fc.tjlib.util.Logger;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * 图片加载器配置
 */

public final class LoaderConfig {
    final Executor taskExecutor;
    final Executor loadExecutor;
    final int threadCount;
    final int priority;
    final QueueType queueType;
    final MemoryCache memoryCache;
    final DiskCache diskCache;
    /**
     * Not final, so ImageLoaderManager.setDiskCacheEnabled can change it on a live config.
     */
    boolean enableDiskCache;

    private LoaderConfig(Builder builder){
        taskExecutor = builder.taskExecutor;
        loadExecutor = builder.loadExecutor;
        threadCount = builder.threadCount;
        priority = builder.priority;
        queueType = builder.queueType;
        diskCache = builder.diskCache;
        memoryCache = builder.memoryCache;
        enableDiskCache = builder.enableDiskCache;
    }

    public static class Builder{

        private Executor taskExecutor = null;
        private Executor loadExecutor = null;
        /**
         * No setters exist for these three, so every pool is built with 3 threads, priority 3 and
         * FIFO order.
         */
        private int threadCount = 3;
        private int priority = 3;
        private QueueType queueType  = QueueType.FIFO;
        private MemoryCache memoryCache = null;
        private DiskCache diskCache = null;

        private boolean enableDiskCache = true;

        private Context context;
        private String cacheDir;

        /**
         * Keeps the application context, not the one passed in. If getExternalFilesDir fails, for
         * example by returning null so that getAbsolutePath throws, the cache moves to
         * "FCDownload/image" under the internal files directory. Executors and caches are made
         * here with the default settings.
         */
        public Builder(Context context){
            this.context = context.getApplicationContext();
            try {
                cacheDir = this.context.getExternalFilesDir("FCDownload").getAbsolutePath()+ File.separator+"image";
            } catch (Exception e){
                cacheDir = this.context.getFilesDir().getAbsolutePath()+ File.separator+"FCDownload"+File.separator+"image";
            }

            taskExecutor = ExecutorFactory.createExecutor(threadCount,priority,queueType);
            loadExecutor = ExecutorFactory.createExecutor(threadCount,priority,queueType);
            diskCache = new DiskCache();
            diskCache.setCacheDir(cacheDir);
            memoryCache = new MemoryCache();
        }

        /**
         * An empty directory is logged and ignored. Otherwise the disk cache switches to it and
         * creates it.
         */
        public Builder setCacheDir(String cacheDir){
            if(TextUtils.isEmpty(cacheDir)){
                Logger.error("ImageLoaderConfiguration", "设置的保存目录：null");
                return this; //设置非法
            }

            this.cacheDir = cacheDir;
            diskCache.setCacheDir(cacheDir);

            return this;
        }

        /**
         * Copies references, so configs built from one Builder share its executors and caches.
         */
        public LoaderConfig build(){
            return new LoaderConfig(this);
        }


        public Builder setEnableDiskCache(boolean enableDiskCache){
            this.enableDiskCache = enableDiskCache;
            return this;
        }
    }
}
