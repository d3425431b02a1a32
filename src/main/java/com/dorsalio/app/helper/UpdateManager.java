package com.dorsalio.app.helper;

import android.text.TextUtils;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;

/**
 * Offers a new version of the app: the update dialog, then the APK's download through AppLoader
 * with its progress, then the system installer. A forced update (isForce 1) can't be dismissed and
 * comes back after the installer or a failed download; an optional one can be.
 */
public class UpdateManager implements DownloadListener {
    private static UpdateManager instance;
    private BaseActivity activity;
    private tagLoginInfor.tagUpdate update;
    private DialogHelper dialog;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Shows the update dialog of the given version.
     *
     * @param source 2: after login, 3: asked by the web page
     */
    public void checkUpdate(BaseActivity activity, tagLoginInfor.tagUpdate update, int source) {
        if (update == null || TextUtils.isEmpty(update.apkUrl)) {
            return;
        }
        this.activity = activity;
        this.update = update;
        showUpdateDialog();
    }

    private boolean isForced() {
        return update.isForce == 1;
    }

    private void showUpdateDialog() {
        final DialogHelper helper = newDialog();
        helper.createDialog(isForced() ? 1 : 2, new DialogCallback() {
            @Override
            public void onButtonClick() {
                download();
            }

            @Override
            public void onLeftClick() {
                helper.dismiss();
            }

            @Override
            public void onRightClick() {
                download();
            }

            @Override
            public void onBackPressed() {
                if (!isForced()) {
                    helper.dismiss();
                }
            }
        });
        if (isForced()) {
            helper.showForceUpdate();
        } else {
            helper.showNormalUpdate();
        }
        String text = "新版本：" + update.version;
        helper.setContent(TextUtils.isEmpty(update.content) ? text : text + "\n" + update.content);
        helper.show();
    }

    /** The download goes on when an optional update's progress dialog is closed. */
    private void download() {
        AppLoader.register(this);
        DownloadTask task = new DownloadTask(update.apkUrl).setAutoInstall(true);
        AppLoader.enqueue(task);
        if (AppLoader.getStatus(update.apkUrl) == 6) {
            onInstallRequested(task);
            return;
        }
        final DialogHelper helper = newDialog();
        helper.createDialog(7, new DialogCallback() {
            @Override
            public void onBackPressed() {
                if (!isForced()) {
                    helper.dismiss();
                }
            }
        });
        helper.setProgressText("0");
        helper.show();
        AppLoader.start(update.apkUrl);
    }

    /** Closes the dialog shown before and makes the next one. */
    private DialogHelper newDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new DialogHelper(activity);
        return dialog;
    }

    private boolean isUpdate(DownloadTask task) {
        return update != null && task != null && update.apkUrl.equals(task.getUrl());
    }

    @Override
    public void onProgress(DownloadTask task, long total, long done) {
        if (isUpdate(task) && dialog != null) {
            dialog.setProgressText("" + AppUtils.downloadPermille(done, total) / 10);
        }
    }

    @Override
    public void onInstallRequested(DownloadTask task) {
        if (!isUpdate(task)) {
            return;
        }
        AppLoader.unregister(this);
        dialog.dismiss();
        AppLoader.install(update.apkUrl);
        if (isForced()) {
            showUpdateDialog();
        }
    }

    @Override
    public void onError(DownloadTask task, DownloadError error) {
        if (!isUpdate(task)) {
            return;
        }
        AppLoader.unregister(this);
        final DialogHelper helper = newDialog();
        helper.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                helper.dismiss();
                if (isForced()) {
                    showUpdateDialog();
                }
            }
        });
        helper.showUpdateFailed();
        helper.show();
    }

    @Override
    public void onConnecting(DownloadTask task) {
    }

    @Override
    public void onDownloadStart(DownloadTask task) {
    }

    @Override
    public void onDownloadReset(DownloadTask task) {
    }

    @Override
    public void onDownloadComplete(DownloadTask task) {
    }

    @Override
    public void onInstalling(DownloadTask task) {
    }

    @Override
    public void onInstalled(DownloadTask task, String packageName) {
    }

    @Override
    public void onAppReady(DownloadTask task) {
    }

    @Override
    public void onOldVersionFound(DownloadTask task) {
    }
}
