package com.dorsalio.app.model;

/**
 * The task the user is doing; TaskId empty or "0" when there is none.
 */
public class tagDoingTask {
    public String TaskId;
    public int ForAppTaskType;
    public String VerifyProUrl;
}
