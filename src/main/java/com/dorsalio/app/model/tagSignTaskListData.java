package com.dorsalio.app.model;

import java.util.List;

/**
 * The sign task list: the task being done (null when none) and the sign tasks by day.
 */
public class tagSignTaskListData {
    public tagDoingTask Doing;
    public List<tagSignDay> List;

    public static class tagSignDay {
        /** Epoch seconds of the day. */
        public long Date;
        public List<tagSignTaskListItem> List;
    }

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
