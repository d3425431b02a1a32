package com.dorsalio.app.model;

import java.util.List;

/**
 * The app task list (appTaskList).
 */
public class tagAppTaskListData {
    public tagDoingTask Doing;
    public tagOpenUsageTask AccessPowerTip;
    public tagHighTaskVerifyData GePreview;
    public tagOtherTask Tag;
    public List<tagAppTaskInfo> List;

    public static class tagAppTaskInfo {
        public String IDTask;
        public String AppName;
        public String Logo;
        public String MarketIcon;
        public String ADFee;
        public String Desc;
        /** 0 free, 1 doing. */
        public int State;
        /** Shares left: 0 none, below 0 plenty. */
        public int Quota;
        public int ForAppTaskType;
        public int NeedVerify;
        public int CanSign;
        public int CanJT;
        public String UrlDownload;
        /** The task app's package name. */
        public String CredentialID;
    }

    /**
     * The request for usage access, with or without a reward.
     */
    public static class tagOpenUsageTask {
        public int HasReward;
        public String RewardTip;
        public String NoRewardTip;
        /** Seconds a launched large task's app is to be used (LargeTaskDetailActivity). */
        public int JeTime;
    }

    /**
     * The tasks under review.
     */
    public static class tagHighTaskVerifyData {
        public boolean IsShow;
        public int GeNum;
        public List<String> LogoList;
    }

    /**
     * The entries to the sign and screenshot (Jt) task lists.
     */
    public static class tagOtherTask {
        public tagSignTask Sign;
        public tagJtTask Jt;
    }

    public static class tagSignTask {
        public int IsOpen;
        public int CanDoNum;
        public int TomorrowNum;
    }

    public static class tagJtTask {
        public int IsOpen;
        public int AllNum;
        public int CanDoNum;
    }
}
