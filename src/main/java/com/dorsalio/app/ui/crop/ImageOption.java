package com.dorsalio.app.ui.crop;

import android.net.Uri;

/**
 * 图片选项。
 */
public class ImageOption {
	/** 文件名 */
	public String fileName;
	/** 请求码 */
	public int requestCode;
	/** uri 结果 */
	public Uri uri;
	/** 待处理的步骤 */
	public int step;
	/** 最大边长 */
	public int maxSize;
	/** 是否裁剪 */
	public boolean crop;
	/** 是否校验尺寸 */
	public boolean checkSize;

	/** 最大大小（KB） **/
	public int maxKb;
	{
		// Instance initializer; every option starts at a limit of 100 KB.
		maxKb = 100;
	}

	@Override
	public String toString() {
		return fileName;
	}

	public int getRequestCode() {
		// Always ORs in bits 16 to 19 on top of the stored request code.
		return this.requestCode | 0x000F0000;
	}
}
