/*
 * Full-screen welcome overlay with a background picture and a frame-by-frame loading indicator.
 * show reveals it and hands the background image to WelcomeUtil. startLoading and stopLoading run
 * the indicator on their own, and hide also stops it.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalio.app.R;
import com.dorsalio.app.helper.WelcomeUtil;

public class ViewWelcome extends RelativeLayout {
	private ImageView loadingImage;
	private ImageView bgImage;
	private AnimationDrawable loadingAnim;
	
	public ViewWelcome(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.view_welcome, this);
		initViews();
	}

	public ViewWelcome(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		View.inflate(context, R.layout.view_welcome, this);
		initViews();
	}

	private void initViews() {
		loadingImage = findViewById(R.id.welcomeLoading);
		bgImage = findViewById(R.id.welcomeBg);
		// The layout's loading image must carry an AnimationDrawable, or this cast fails while the
		// view is being constructed.
		loadingAnim = (AnimationDrawable) loadingImage.getDrawable();
		
		// Consuming every touch blocks the screen beneath while the overlay is present.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
		WelcomeUtil.showWelcomePic(bgImage);
	}
	
	public void hide() {
		setVisibility(View.GONE);
		stopLoading();
	}

	public void startLoading() {
		if(loadingImage != null) {
			loadingImage.setVisibility(View.VISIBLE);
			if(loadingAnim != null) {
				loadingAnim.start();
			}
		}
	}
	
	/**
	 * hide calls this too, so hiding the overlay always stops the indicator.
	 */
	public void stopLoading() {
		if(loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
			if(loadingAnim != null) {
				loadingAnim.stop();
			}
		}
	}
}
