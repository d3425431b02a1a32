package com.fc.tjlib.apploader.task;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.codec.NameEncoder;

import java.io.File;
import java.util.List;

/**
 * One download of AppLoader, keyed by its url, with the ids the screens give it. The package it
 * installs (status 8) is packageName, or the credential id when no package name is given.
 */
public class DownloadTask {
    private final String url;
    private String taskId;
    private String packageName;
    private String credentialId;
    private boolean autoInstall;
    private boolean autoStart;
    private List<String> fileUniqueVal;

    public DownloadTask(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTaskId() {
        return taskId;
    }

    public DownloadTask setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public DownloadTask setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public DownloadTask setCredentialId(String credentialId) {
        this.credentialId = credentialId;
        return this;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    /** When the download completes, the listeners get onInstallRequested. */
    public DownloadTask setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
        return this;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /** The download starts when the task is enqueued, if the network allows it. */
    public DownloadTask setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public List<String> getFileUniqueVal() {
        return fileUniqueVal;
    }

    /**
     * The MD5s of the APKs that count for this task: an installed app whose APK is none of them
     * is an old version (status 10).
     */
    public DownloadTask setFileUniqueVal(List<String> fileUniqueVal) {
        this.fileUniqueVal = fileUniqueVal;
        return this;
    }

    /** The downloaded APK: the MD5 of the url in AppLoader's root folder. */
    public File getLocalFile() {
        return new File(AppLoader.getRootPath(), NameEncoder.encode(url) + ".apk");
    }
}
