package com.dorsalio.app.ui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.common.PackageUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;

/**
 * The task app's status on a task screen. From checkInstalled until updateStatus the screen
 * waits for its app; once the app is installed the status button offers to open it under the
 * kind's label (1 try-out, 2 sign-in, 3 high and 4 screenshot tasks), and the tip shows while
 * usage access, which the task's timing needs, is missing. The status is posted on the screen's
 * handler, so it follows the downloader's callbacks of the same install.
 */
public class TaskStatusHelper {
    private final int kind;
    private final Context context;
    private final Handler handler;
    private final TextView statusView;
    private final TextView tipView;
    /** The package waited for, or null. */
    private String packageName;

    private final Runnable showInstalled = new Runnable() {
        @Override
        public void run() {
            statusView.setText(kind == 1 ? "试玩应用" : (kind == 2 ? "签到应用" : "打开应用"));
            statusView.setBackgroundResource(R.drawable.selector_shape_red);
            statusView.setClickable(true);
            tipView.setVisibility(DisplayUtils.hasUsageStatsPermission(context) ? View.GONE : View.VISIBLE);
        }
    };

    public TaskStatusHelper(int kind, Context context, Handler handler, TextView statusView, TextView tipView) {
        this.kind = kind;
        this.context = context;
        this.handler = handler;
        this.statusView = statusView;
        this.tipView = tipView;
    }

    /** Starts waiting for the package; an app that is there already shows its status at once. */
    public void checkInstalled(String pkg) {
        packageName = pkg;
        if (!TextUtils.isEmpty(pkg) && PackageUtils.isInstalled(pkg)) {
            handler.post(showInstalled);
        }
    }

    /** Stops waiting: the app was launched or has changed. */
    public void updateStatus(String pkg) {
        if (pkg != null && pkg.equals(packageName)) {
            handler.removeCallbacks(showInstalled);
            packageName = null;
        }
    }

    /** The package got installed: shows the status if the screen waits for it. */
    public void onInstalled(BaseActivity activity, String pkg) {
        if (!activity.isFinishing() && pkg != null && pkg.equals(packageName)) {
            handler.post(showInstalled);
        }
    }
}
