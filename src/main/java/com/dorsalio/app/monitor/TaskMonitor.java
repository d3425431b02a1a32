package com.dorsalio.app.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fc.tjlib.event.EventManager;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.dotask.ForegroundAppDetector;
import com.dorsalio.app.helper.AppUtils;

/**
 * Times the app a large task opened: once it has been in front for the given seconds, the usage
 * task (AppConfig.usageTask) is reported done to statPowerUse (step 3, which marks it rewarded)
 * and event 17 tells the task list that the reward is granted. The app in front is read once a
 * second the way the task monitor reads it (ForegroundAppDetector).
 */
public class TaskMonitor {
    private static final long INTERVAL = 1000L;
    private static TaskMonitor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String packageName;
    private int requiredSeconds;
    private int seconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (packageName.equals(ForegroundAppDetector.getInstance().getCurrentApp())) {
                seconds++;
            }
            if (seconds < requiredSeconds) {
                handler.postDelayed(this, INTERVAL);
                return;
            }
            stop();
            AppUtils.reportUsageTask(3, null, AppConfig.usageTask);
            EventManager.getInstance().post(17, 0, 0, null);
        }
    };

    private TaskMonitor() {
    }

    public static TaskMonitor getInstance() {
        if (instance == null) {
            instance = new TaskMonitor();
        }
        return instance;
    }

    /** The seconds the app must be in front; reset counts them from zero again. */
    public void start(boolean reset, int seconds) {
        requiredSeconds = seconds;
        if (reset) {
            this.seconds = 0;
        }
    }

    /** Starts counting the seconds the package is in front. */
    public void watchApp(Context context, String pkg) {
        ForegroundAppDetector.getInstance().init(context);
        packageName = pkg;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
