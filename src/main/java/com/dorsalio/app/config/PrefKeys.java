package com.dorsalio.app.config;

/**
 * Keys of the app's preferences.
 */
public class PrefKeys {
    public static final String welcomeConfig = "welcomeConfig";
    public static final String PERMISSION_GUIDE_CONFIRMED = "permissionGuideConfirmed";
    public static final String KEY_MONITOR_FLAG = "monitorFlag";
    public static final String KEY_CURRENT_TASK = "currentTask";
    public static final String X5_KERNEL = "x5Kernel";
    public static final String USER_APPS_MD5 = "userAppsMd5";
    public static final String PUSH_ENABLED = "pushEnabled";
    public static final String signTaskDateKey = "signTaskDate";
    public static final String picTaskDateKey = "picTaskDate";
}
