package com.fc.tjlib.picViewer;

/** One picture of a PicViewer: its address and its size in pixels. */
public class PicViewerItem {
    public String url;
    public int width;
    public int height;
}
