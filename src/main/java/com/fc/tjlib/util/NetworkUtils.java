package com.fc.tjlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fc.tjlib.base.ContextHolder;

public class NetworkUtils {

    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) ContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.NETWORK_WIFI : NetworkType.NETWORK_MOBILE;
    }
}
