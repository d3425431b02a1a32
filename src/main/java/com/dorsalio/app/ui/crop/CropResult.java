package com.dorsalio.app.ui.crop;

import android.graphics.Bitmap;

/**
 * 剪裁结果。
 */
public class CropResult {
	public String label;
	public String path;
	public int width;
	public int height;
	public Bitmap bitmap;
}
