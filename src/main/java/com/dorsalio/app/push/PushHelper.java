package com.dorsalio.app.push;

import android.content.Context;

import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.PrefKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's link to the push service. The push service (its SDK and servers) is
 * outside and not rebuilt: a push reaches the app as MainActivity's "pushExtra" extra. register /
 * unregister keep whether this device takes pushes (saved under "pushRegistered"), following the
 * settings' push switch; reportPush tells the backend of a push the app got.
 */
public class PushHelper {
    private static final String KEY_REGISTERED = "pushRegistered";

    /** Registers the device, unless push is switched off in the settings. */
    public static void register(Context context) {
        SharedPrefs.getInstance().putBoolean(KEY_REGISTERED,
                SharedPrefs.getInstance().getBoolean(PrefKeys.PUSH_ENABLED, true));
    }

    public static void unregister(Context context) {
        SharedPrefs.getInstance().putBoolean(KEY_REGISTERED, false);
    }

    /** Posts the push's type and data to the backend's "pushReport"; the answer is not used. */
    public static void reportPush(int type, String data) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "" + type);
        params.put("data", data);
        HttpFacade.post(ApiConfig.baseUrl + "pushReport", params, null);
    }
}
