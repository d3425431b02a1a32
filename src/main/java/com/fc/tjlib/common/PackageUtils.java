package com.fc.tjlib.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fc.tjlib.base.ContextHolder;

/**
 * Installed apps: whether one is there, its name, opening and uninstalling it.
 */
public class PackageUtils {

    public static class AppInfo {
        public String appName;
    }

    public static boolean isInstalled(String packageName) {
        try {
            ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's label in appName; appName is null when the app is not installed.
     */
    public static AppInfo getAppInfo(String packageName) {
        AppInfo info = new AppInfo();
        PackageManager pm = ContextHolder.getContext().getPackageManager();
        try {
            info.appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info;
    }

    /**
     * Starts the app's launcher activity; does nothing when the app has none.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the system's uninstall dialog for the app.
     */
    public static void uninstallApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
