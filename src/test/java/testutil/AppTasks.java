package testutil;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.robolectric.Shadows.shadowOf;

/** The app task list as the main page opens it, its rows, and what the backend holds. */
public final class AppTasks {

    /** The task list that the main page's jump 1 opens, with its rows loaded. */
    public static ActivityController<AppTaskListActivity> open(AppRun run) {
        run.bridge().dispatch("onJump", "{\"type\":1}", null);
        Intent intent = shadowOf(run.main).getNextStartedActivity();
        if (!AppTaskListActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not the task list: " + intent);
        }
        ActivityController<AppTaskListActivity> list = Robolectric.buildActivity(AppTaskListActivity.class, intent).setup();
        Wait.until(() -> ((RecyclerView) list.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1);
        return list;
    }

    /** The sign task list that the main page's jump 3 opens, with its rows loaded. */
    public static SignTaskListActivity openSigns(AppRun run) {
        run.bridge().dispatch("onJump", "{\"type\":3}", null);
        SignTaskListActivity list = AppRun.follow(run.main, SignTaskListActivity.class);
        Wait.until(() -> ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1);
        return list;
    }

    /** The list's row of the app, laid out as on a phone's screen, or null. */
    public static View row(Activity list, String appName) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.appName);
            if (name != null && appName.contentEquals(name.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the app's row (grabbing sends its request a second later). */
    public static void tap(Activity list, String appName) {
        row(list, appName).findViewById(R.id.itemRL).performClick();
        Wait.idle(1000);
    }

    /** The text of the app's last toast. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.native_toast_msg)).getText().toString();
    }

    /** Waits for the end of a monitor thread that an earlier step stopped (it ends within a second). */
    public static void monitorStopped() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("com.dorsalio.app.dotask.MonitorManager$MonitorThread")) {
                thread.join();
            }
        }
    }

    /** Sets the app's usage access (an AppOpsManager mode: MODE_ALLOWED, MODE_DEFAULT). */
    public static void usageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The system reports the app in front from now on (the last used of the usage stats). */
    public static void inFront(String pkg) {
        long now = System.currentTimeMillis();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 600000)
                        .setLastTimeUsed(now).build());
    }

    /** The id of the task the backend holds in progress for the user, or null. */
    public static String doing(AppRun run) {
        synchronized (run.server.state) {
            JsonObject doing = user(run).getAsJsonObject("appTask");
            return doing == null ? null : doing.get("IDTask").getAsString();
        }
    }

    /** The device's user on the backend (read it under synchronized (run.server.state)). */
    public static JsonObject user(AppRun run) {
        return run.server.state.getAsJsonArray("users").get(0).getAsJsonObject();
    }
}
