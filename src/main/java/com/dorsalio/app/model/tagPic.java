package com.dorsalio.app.model;

/**
 * A sample picture.
 */
public class tagPic {
    public String Src;
    public int High;
    public int Width;
}
