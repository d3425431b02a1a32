/*
 * Each broadcast re-initialises the monitor manager with the receiver's context and asks it to
 * start monitoring, which it ignores when already running.
 */
package com.dorsalio.app.dotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fc.tjlib.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("tag","AlarmReceiver onReceive()");
        MonitorManager.getInstance().init(context);
        MonitorManager.getInstance().startMonitor();
    }
}
