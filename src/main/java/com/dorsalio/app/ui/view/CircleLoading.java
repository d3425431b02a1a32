/*
 * Shows a full-screen overlay with a spinning image on top of a BaseActivity's content. The
 * overlay is inflated and attached on the first show and reused after that. show makes it visible
 * and starts the rotation if it is not already running; hide stops the rotation and makes the
 * overlay invisible. The flags passed to show decide whether touches on the overlay are swallowed
 * and what isCancellable reports.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;

public class CircleLoading {
	private RelativeLayout callLayout;
	private ImageView animView;
	private boolean inflated;
	/**
	 * Stops show from restarting the rotation when it is called while the image is already
	 * spinning.
	 */
	private boolean animating;
	private RotateAnimation rotateAnim;
	private boolean blocking;
	private boolean cancellable;
	private BaseActivity activity;

	public CircleLoading(BaseActivity activity) {
		this.activity = activity;
	}

	private void initView() {
		RelativeLayout.LayoutParams layoutParams;
		View view = LayoutInflater.from(activity).inflate(R.layout.view_circle_loading, null);
		animView = view.findViewById(R.id.webAnim);
		callLayout = view.findViewById(R.id.webCallRL);
		callLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming the touch keeps it from reaching the content underneath; when not
				// blocking, touches pass through.
				if (blocking) {
					return true;
				}
				return false;
			}
		}
		);

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(view, layoutParams);
		inflated = true;
		Context context = activity.getApplicationContext();
		rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.web_refresh_rotate_ani);
	}

	public void show(boolean blocking, boolean cancellable) {
		if(!inflated) {
			initView();
		}
		this.blocking = blocking;
		this.cancellable = cancellable;
		callLayout.setVisibility(View.VISIBLE);
		if(!animating) {
			animating = true;
			animView.startAnimation(rotateAnim);
		}
	}
	
	public void hide() {
		// Resetting both flags means isCancellable reports false and touches pass through until
		// the next show.
		blocking = false;
		cancellable = false;
		if (animating) {
			animating = false;
			if (animView != null) {
				animView.clearAnimation();
			}
		}
		if (callLayout != null) {
			callLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isCancellable() {
		return cancellable;
	}
}
