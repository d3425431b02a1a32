package com.dorsalio.app.model;

/**
 * The large red packet the web page loads (onLoadLargeHB), kept in AppConfig.largeHB.
 */
public class tagLargeHB {
    /** Address of the picture shown over the page. */
    public String pic;
}
