package com.dorsalio.app.model;

/**
 * The sign task list.
 */
public class tagSignTaskListData {

    public static class tagSignTaskListItem {
        /** The first app under its date. */
        public boolean isFirst;
        public String IDTask;
        public String AppName;
        public String Logo;
        public String SignFee;
        /** 1 doing. */
        public int State;
    }
}
