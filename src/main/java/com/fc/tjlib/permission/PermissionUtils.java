package com.fc.tjlib.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for the permissions. A headless fragment added to the activity makes the request
     * and receives the answer, so the activity has nothing to forward. Before Android 6 permissions
     * are granted at install.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, "tjlib_permission").commitAllowingStateLoss();
    }

    /**
     * Opens this app's page in the system settings; works from any context.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Requests once when created (it is kept across a rotation) and removes itself on the answer.
     */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            List<String> denied = new ArrayList<>();
            boolean isAll = true;
            for (String permission : permissions) {
                if (!hasPermission(getActivity(), permission)) {
                    denied.add(permission);
                    isAll &= !shouldShowRequestPermissionRationale(permission);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.onGranted();
            } else {
                callback.onDenied(denied, isAll);
            }
        }
    }
}
