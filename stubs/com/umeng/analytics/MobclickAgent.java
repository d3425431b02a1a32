/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no registry serves. Analytics
 * are an outside service and are not rebuilt: the calls the app makes do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** Would save the session's data before the app ends its process; there is none here. */
    public static void onKillProcess(Context context) {
    }
}
