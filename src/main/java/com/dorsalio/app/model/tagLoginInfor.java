package com.dorsalio.app.model;

import java.util.List;

/**
 * The login answer: the app's configuration.
 */
public class tagLoginInfor {
    /** Address of the H5 main page. */
    public String mainUrl;
    public String tokenWeb;
    public tagUpdate updateInfo;
    public List<WelcomeConfig> welcomePicConfig;
    public tagSysConfig sysConfig;

    /**
     * A splash picture set, shown between begintime and endtime (epoch seconds).
     */
    public static class WelcomeConfig {
        public String id;
        public long begintime;
        public long endtime;
        public String[] pic;
        /** Seconds on screen. */
        public int stay;
    }

    public static class tagUpdate {
        /** 1: check for the update after login. */
        public int updateType;
        /** Seconds to wait before checking. */
        public int delayTime;
        /** Address of the new version's APK. */
        public String apkUrl;
        public String version;
        /** What the new version brings. */
        public String content;
        /** 1: the update may not be put off. */
        public int isForce;
    }

    public static class tagSysConfig {
        public tagHoldInstall HoldInstall;
    }

    /**
     * The picture and HTML text of the dialog shown before an install.
     */
    public static class tagHoldInstall {
        public String Pic;
        public String Content;
    }
}
