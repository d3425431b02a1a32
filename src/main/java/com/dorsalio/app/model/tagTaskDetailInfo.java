package com.dorsalio.app.model;

import java.util.List;

/**
 * A task's detail (appTaskDetail, appTaskJtDetail).
 */
public class tagTaskDetailInfo {
    public String IDTask;
    public String IDJT;
    public String AppName;
    public String Title;
    public String Logo;
    public String Gold;
    public String Tips;
    public String Content;
    public String NoticeMsg;
    public String SubmitTip;
    public String Toast;
    public String stepTips;
    public String extraTaskTip;
    public String finishStep;
    public String GoodContent;
    public String SearchKey;
    /** The task app's package name. */
    public String CredentialID;
    public String UrlDownload;
    public String JTUrl_AD;
    public String JTUrl_Allow;
    public int JTNum;
    /** Seconds the app must be used (sign and try-out tasks). */
    public int RequestTime;
    /** Seconds the app must be used (high tasks). */
    public int OpenTime;
    /** Seconds within which a screenshot must have been taken. */
    public int TimeLimit;
    /** Names of the screenshot folders, in lower case. */
    public List<String> ScreenshotsDir;
    public List<String> limitList;
    public List<tagPic> DemoPicList;
    public List<tagPicExtraInfor> OtherInfo;
    public List<tagSignItem> SignDetail;
    public tagMarketInfo MarketInfo;

    /**
     * One day of a sign task.
     */
    public static class tagSignItem {
        public int SignDay;
        /** 0 done, 1 doing, 2 or -1 not yet. */
        public int State;
        public String SignFee;
    }

    /**
     * The app market a task goes through.
     */
    public static class tagMarketInfo {
        public String PackageName;
        public String DownloadUrl;
        /** Non-zero: open the task app's page in the market. */
        public int JumpDetail;
    }
}
