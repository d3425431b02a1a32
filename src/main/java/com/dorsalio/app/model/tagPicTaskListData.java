package com.dorsalio.app.model;

import java.util.List;

/**
 * One page of the screenshot (Jt) task list (appTaskJtList).
 */
public class tagPicTaskListData {
    public int CurPage;
    public int MaxPage;
    public List<tagPicTaskListAppItem> List;

    public static class tagPicTaskListAppItem {
        public String IDTask;
        public String AppName;
        public String Logo;
        public List<tagPicTaskListPicItem> JTList;
    }

    public static class tagPicTaskListPicItem {
        public String IDJT;
        public String Title;
        public String Gold;
        public int Status;
        /** 1 info, 2 gallery, 3 web screenshot. */
        public int JTType;
    }
}
