package com.dorsalio.app.model;

/**
 * One row of the sign task list: a date (type 1) or an app under it (type 2).
 */
public class tagSignTaskModel {
    public int type;
    /** Epoch seconds. */
    public long date;
    /** Null for a date row. */
    public tagSignTaskListData.tagSignTaskListItem signItem;
}
