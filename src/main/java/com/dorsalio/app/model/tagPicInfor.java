package com.dorsalio.app.model;

/**
 * A screenshot found on the device, with the rotation (degrees) that shows it upright.
 */
public class tagPicInfor {
    public String path;
    public int rotate;
}
