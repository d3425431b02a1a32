package com.fc.tjlib.common;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Process;

public class DisplayUtils {

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * An absolute url (one with a scheme) as it is, else the url appended to base.
     */
    public static String buildUrl(String base, String url) {
        if (url == null || Uri.parse(url).getScheme() != null) {
            return url;
        }
        return base + url;
    }

    /**
     * The usage-access check: whether the user let this app read the usage stats (Android 5+).
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
