package com.fc.tjlib.apploader.callback;

/**
 * Why a download stopped; AppUtils.showDownloadResult shows it by type (and by code for type 2).
 */
public class DownloadError extends Exception {
    /** The file can't be stored: code 22 no space left, 23 the folder or file can't be written. */
    public static final int TYPE_STORAGE = 2;
    public static final int CODE_NO_SPACE = 22;
    public static final int CODE_NO_PERMISSION = 23;
    /** The address is unusable: no http url, or the server refuses it (code: the HTTP status). */
    public static final int TYPE_URL = 3;
    /** The connection failed or broke off. */
    public static final int TYPE_NETWORK = 4;
    /** Not started: downloads are set to Wi-Fi only and the device is on another network. */
    public static final int TYPE_WIFI_ONLY = 8;
    /** Not started: there is no network. */
    public static final int TYPE_NO_NETWORK = 9;

    private final int errorType;
    private final int errorCode;

    public DownloadError(int errorType, int errorCode) {
        super(errorType + "_" + errorCode);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
