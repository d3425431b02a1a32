package com.dorsalio.app.model;

/**
 * A text field the user fills in beside the screenshots.
 */
public class tagPicExtraInfor {
    public String Name;
    public String Tips;
    public int CharLimit;
    /** Shown when the text is empty or does not match Rule. */
    public String Alter;
    /** A regular expression; empty accepts any text. */
    public String Rule;
}
