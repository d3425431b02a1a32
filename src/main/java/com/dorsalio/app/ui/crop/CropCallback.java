/*
 * Abstract callback whose one method receives a finished crop's result.
 */
package com.dorsalio.app.ui.crop;

/**
 * 剪裁回调。
 */
public abstract class CropCallback {
	public abstract void onResult(CropResult cropResult);
}
