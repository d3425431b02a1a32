package com.fc.tjlib.apploader.core.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Settings for AppLoader.init: worker threads and their priority, the timeout, Wi-Fi only, the
 * folder of the downloads, and a file to fetch at once. build() gives the builder itself.
 */
public class AppLoaderBuilder {
    private final Context context;
    private int threadCount = 3;
    private int priority = 3;
    private int timeout = 10000;
    private boolean wifiOnly;
    private String cacheDir;
    private String downloadUrl;

    public AppLoaderBuilder(Context context) {
        this.context = context.getApplicationContext();
        try {
            // getExternalFilesDir can return null when storage is unavailable; the
            // NullPointerException drops to internal storage.
            cacheDir = this.context.getExternalFilesDir("FCDownload").getAbsolutePath() + File.separator + "app";
        } catch (Exception e) {
            cacheDir = this.context.getFilesDir().getAbsolutePath() + File.separator + "FCDownload" + File.separator + "app";
        }
    }

    public AppLoaderBuilder setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    /** The worker threads' priority (Thread.setPriority). */
    public AppLoaderBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Connect and read timeout in ms. */
    public AppLoaderBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AppLoaderBuilder setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    /** The root folder of the downloads; an empty one keeps the default. */
    public AppLoaderBuilder setCacheDir(String cacheDir) {
        if (!TextUtils.isEmpty(cacheDir)) {
            this.cacheDir = cacheDir;
        }
        return this;
    }

    /** A file that init starts to fetch (as AppLoader.load). */
    public AppLoaderBuilder setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public AppLoaderBuilder build() {
        return this;
    }

    public Context getContext() {
        return context;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getPriority() {
        return priority;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
