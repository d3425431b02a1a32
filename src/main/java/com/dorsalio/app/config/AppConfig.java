package com.dorsalio.app.config;

import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.model.tagLargeHB;
import com.dorsalio.app.model.tagLoginInfor;

import java.util.List;

/**
 * The app's state shared between screens: the login's configuration, the screen's size and the
 * rules of the screenshot task under way.
 */
public class AppConfig {
    /** The login answer. */
    public static tagLoginInfor config;
    public static tagLoginInfor.tagSysConfig sysConfig;
    public static String userId;
    public static String downloadUrl;
    public static boolean needsCleanup;
    /** The page that shows the review of submitted tasks. */
    public static String verifyProUrl;
    public static int screenWidth;
    public static int screenHeight;
    /** The colour of the next screen's title bar, given by the web page. */
    public static String titleBgColor;
    public static tagLargeHB largeHB;
    public static tagAppTaskListData.tagOpenUsageTask usageTask;
    /** The app that a task screen last opened. */
    public static String launchedPackage;
    /** The package in front as the monitor last saw it ("unknown" at home or recents). */
    public static String foregroundPackage;
    /** Reasons of the system's close-dialogs broadcast that mean home or recents. */
    public static List<String> closeDialogReasons;

    /** Screenshot rules of the task under way: age in seconds, folders, larger shots allowed. */
    public static int timeLimit;
    public static List<String> screenshotDirs;
    public static boolean allowLargerShot;
    public static int imageMaxSize;
    public static int standardWidth;
    public static int standardHeight;
    public static boolean rotateEnabled;
}
