package com.dorsalio.app.dotask;

/**
 * The task MonitorManager times: a task screen fills it when it launches the task's app, the
 * monitor counts it and marks it done; it is kept in prefs as JSON.
 */
public class TaskInfo {
    public String taskId;
    public int taskType;
    /** The app's name, shown in the notification and the finish dialog. */
    public String taskName;
    /** The reward shown in the finish dialog. */
    public String gold;
    /** The package whose seconds in front count. */
    public String packageName;
    /** A second package of the task (the app a market task installs); only its opening counts. */
    public String extraPackageName;
    public boolean extraPackageOpened;
    /** 0 running, 1 done. */
    public int status;
    /** Seconds counted with packageName in front. */
    public int experienceTime;
    /** Seconds needed before the task is done. */
    public int requiredTime;
    /** When the app was launched, in ms since the epoch. */
    public long openTime;

    /**
     * True once the monitor has marked the task done.
     */
    public boolean isValid() {
        return status == 1;
    }
}
