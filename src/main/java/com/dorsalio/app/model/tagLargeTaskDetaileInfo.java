package com.dorsalio.app.model;

import java.util.List;

/**
 * The large task's download, as the web page gives it (onShowDownloadBtn).
 */
public class tagLargeTaskDetaileInfo {
    public String appId;
    public String appPackage;
    public String apkUrl;
    /** 1 through the app downloader, 2 opened in another app. */
    public int downType;
    public int Disabled;
    public int fileUniqueOpen;
    public List<String> fileUniqueVal;
}
