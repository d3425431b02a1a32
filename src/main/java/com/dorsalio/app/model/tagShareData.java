package com.dorsalio.app.model;

/**
 * A share asked for by the web page.
 */
public class tagShareData {
    public String share_id;
    /** 1 QQ, 2 Qzone, 10 WeChat chat, 11 WeChat Moments. */
    public int type;
    public String title;
    public String content;
    public String shareUri;
    public String shareImg;
}
