package com.dorsalio.app.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.dorsalio.app.config.AppConfig;
import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.http.request.RequestConfig;
import com.fc.tjlib.http2.HttpFacade;

/**
 * The application: sets up the library and keeps track of whether the app is in front.
 */
public class ZhuanApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /** How long the app must have been back in front before it counts as the app in front. */
    private static final long RESUME_THRESHOLD = 2000;
    private static ZhuanApplication instance;
    private int resumedCount;
    private long resumedAt;

    public static ZhuanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.setContext(this);
        HttpFacade.init(new RequestConfig.Builder(this).build());
        registerActivityLifecycleCallbacks(this);
        AppConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
        AppConfig.screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * -1 while the X5 web kernel is not ready; there is no X5 kernel here, the platform's web
     * view is ready at once.
     */
    public int getX5State() {
        return 0;
    }

    public boolean isInForeground() {
        return resumedCount > 0;
    }

    public boolean isResumedOverThreshold() {
        return isInForeground() && SystemClock.elapsedRealtime() - resumedAt > RESUME_THRESHOLD;
    }

    /**
     * The app leaves the front on purpose (it opens a task's app): it counts as in front again
     * only after it is resumed anew.
     */
    public void markBackground() {
        resumedAt = Long.MAX_VALUE / 2;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumedCount++ == 0 || resumedAt == Long.MAX_VALUE / 2) {
            resumedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
