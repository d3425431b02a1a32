package com.dorsalio.app.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A tap on the monitor's notification: starts the screen that NotificationHelper put in the
 * "realIntent" extra (already flagged to start in a new task).
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent realIntent = intent.getParcelableExtra("realIntent");
        if (realIntent != null) {
            context.startActivity(realIntent);
        }
    }
}
