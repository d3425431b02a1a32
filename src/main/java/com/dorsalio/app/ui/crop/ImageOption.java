package com.dorsalio.app.ui.crop;

import android.net.Uri;

/**
 * 图片选项。
 */
public class ImageOption {
	/** 标题 */
	public String label;
	/** 标志 */
	public int flags;
	/** uri 结果 */
	public Uri uri;
	/** 排序 */
	public int sortOrder;
	/** 类型 */
	public int type;
	/** 选中 */
	public boolean selected;
	/** 可用 */
	public boolean enabled;

	/** 图片质量 **/
	public int quality;
	{
		// Instance initializer; every option starts at quality 100.
		quality = 100;
	}

	@Override
	public String toString() {
		return label;
	}

	public int getFlags() {
		// Always ORs in bits 16 to 19 on top of the stored flags.
		return this.flags | 0x000F0000;
	}
}
