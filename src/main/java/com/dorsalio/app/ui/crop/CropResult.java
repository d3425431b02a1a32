/*
 * Plain mutable holder for a crop's outcome fields, including the resulting bitmap.
 */
package com.dorsalio.app.ui.crop;

import android.graphics.Bitmap;

/**
 * 剪裁结果。
 */
public class CropResult {
	public String sourceUri;
	public String path;
	public int saved;
	public int requestCode;
	public Bitmap bitmap;
}
