package com.fc.tjlib.utils;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.permission.PermissionUtils;

public class DeviceUtils {

    /**
     * The phone's device id, null while the phone-state permission is not granted. Where the
     * system keeps the id from apps (Android 10 and later) the Android id stands in for it.
     */
    public static String getDeviceId() {
        Context context = ContextHolder.getContext();
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        String id = null;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException ignored) {
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }
}
