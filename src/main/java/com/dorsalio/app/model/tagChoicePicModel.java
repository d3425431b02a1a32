package com.dorsalio.app.model;

import java.util.List;

/**
 * What a task screen hands to ChoicePicActivity.
 */
public class tagChoicePicModel {
    /** The screen it comes from, 1 to 5. */
    public int from;
    public String IDTask;
    public String IDJT;
    public String SubmitTip;
    /** Number of screenshots. */
    public int JTNum;
    public List<tagPic> DemoPicList;
    public List<tagPicExtraInfor> OtherInfo;
}
