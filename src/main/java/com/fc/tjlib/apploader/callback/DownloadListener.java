package com.fc.tjlib.apploader.callback;

import com.fc.tjlib.apploader.task.DownloadTask;

/**
 * What AppLoader reports, on the main thread. The task is the handle last enqueued for its url.
 * refreshStatus repeats the callback of the current status: onDownloadReset (0, 5), onProgress
 * (2), onDownloadComplete (6), onAppReady (8), onOldVersionFound (10).
 */
public interface DownloadListener {

    /** start was accepted; the connection is being made. */
    void onConnecting(DownloadTask task);

    /** The server answered; the file is coming. */
    void onDownloadStart(DownloadTask task);

    /** total is -1 while the server gives no length. */
    void onProgress(DownloadTask task, long total, long done);

    /** The task is not downloading: paused, cancelled or failed. */
    void onDownloadReset(DownloadTask task);

    void onDownloadComplete(DownloadTask task);

    /** Follows onDownloadComplete for a task set to auto-install; the screen calls install. */
    void onInstallRequested(DownloadTask task);

    /** The system installer was opened. */
    void onInstalling(DownloadTask task);

    /** The task's package or credential package was installed. */
    void onInstalled(DownloadTask task, String packageName);

    void onAppReady(DownloadTask task);

    /** The installed app is none of the task's files (see DownloadTask.setFileUniqueVal). */
    void onOldVersionFound(DownloadTask task);

    /** Followed by onDownloadReset. */
    void onError(DownloadTask task, DownloadError error);
}
