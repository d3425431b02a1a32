package com.dorsalio.app.model;

/**
 * One row of the screenshot task list: a Jt task with its app.
 */
public class tagPicTaskListItemModel {
    public String IDTask;
    public String AppName;
    public String Logo;
    public String IDJT;
    public String Title;
    public String Gold;
    /** 1 doing. */
    public int Status;
    public int JTType;
}
