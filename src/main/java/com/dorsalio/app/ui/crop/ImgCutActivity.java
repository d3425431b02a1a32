/*
 * Hosts the crop screen: it decodes the image at the "resdata" extra, shrinks it to the app size
 * limit and hands it to the crop view with the requested output size. The confirm button cuts the
 * chosen region, compresses it, writes it as JPEG to the "output" uri and returns that uri with
 * RESULT_OK; the rotate button turns the image. Back, or any failure while saving, returns
 * RESULT_CANCELED.
 */
package com.dorsalio.app.ui.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fc.tjlib.util.BitmapUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片剪裁界面
 */
public class ImgCutActivity extends Activity{

	Uri sourceUri;
	Uri outputUri;
	int outputX,outputY;
	
	Crop_Canvas cropCanvas;
	Button ensureButton, rotateButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_img_cut);
		
		cropCanvas = findViewById(R.id.myCanvas);
		ensureButton = findViewById(R.id.cutEnsure);
		rotateButton = findViewById(R.id.cutRotate);
		
		Intent intent=getIntent();
		if(intent!=null){
			// Expects the caller to supply the outputX, outputY, resdata and output extras.
			Bundle bundle = intent.getExtras();
			outputX = bundle.getInt("outputX");
			outputY = bundle.getInt("outputY");
			sourceUri = bundle.getParcelable("resdata");
			outputUri = bundle.getParcelable("output");
			
			byte[] imageData = BitmapUtils.readUriData(getApplication(), sourceUri);
			Bitmap compressedBitmap = BitmapUtils.decodeBitmap(imageData);
			// If decoding fails, no bitmap reaches the view.
			if(compressedBitmap!=null) {
				compressedBitmap = BitmapUtils.compressToLimit(compressedBitmap, AppConfig.imageMaxSize);
				cropCanvas.setBitmap(compressedBitmap, outputX, outputY);
			}
			
		}
		
		ensureButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.cutEnsure:
					OutputStream os = null;
					try{
						// Any exception from cropping, opening the uri or writing ends in
						// cancelCrop, after the stream is closed if it was opened.
						Bitmap bitmap = cropCanvas.cropBitmap();
						//Save Output Uri bitmap
						bitmap = BitmapUtils.compressToLimit(bitmap, 200);
						os = getContentResolver().openOutputStream(outputUri);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						os.flush();
						os.close();
						// Recycled only after writing; the result intent carries only the uri, not
						// pixels.
						bitmap.recycle();
						
						Intent cutData = new Intent();
						cutData.setData(outputUri);
						setResult(RESULT_OK, cutData);
						finish();
					}catch (Exception e){
						e.printStackTrace();
						if(os!=null){
							try {
								os.flush();
								os.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						// 异常取消剪切
						cancelCrop();
					}
					break;
				case R.id.cutRotate:
					cropCanvas.rotate();
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the activity directly; it reports RESULT_CANCELED in the same way as
		// a failed save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelCrop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 取消剪切图片
	public void cancelCrop() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
}
