/*
 * Draws a full-width progress strip over a BaseActivity, either as a sized bar or as an endless
 * sliding animation. The views are inflated and attached on the first show or start. start records
 * a tag and a stage, then loops two 3000 ms slides, in from the left and out to the right, each
 * restarting the other until stop, or stopByTag with the same tag, sets stopped. The stage chooses
 * which of three overlay layers swallows touches; stage 0 lets all of them pass.
 */
package com.dorsalio.app.ui.view;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.AppConfig;

public class NetLoading {
	private BaseActivity activity;
	private ImageView progressView;
	private TranslateAnimation slideInAnim;
	private TranslateAnimation slideOutAnim;
	private boolean initialized;
	private String tag;
	private RelativeLayout firstInterrupt;
	private RelativeLayout secondInterrupt;
	private RelativeLayout thirdInterrupt;
	private boolean stopped;
	/**
	 * A value of 1, 2 or 3 blocks touches on that overlay layer; both stop methods reset it to 0.
	 */
	private int stage;

	public NetLoading(BaseActivity activity) {
		this.activity = activity;
	}

	private void initViews() {
		RelativeLayout.LayoutParams params;
		View view = LayoutInflater.from(activity).inflate(R.layout.view_net_loading, null);
		progressView = view.findViewById(R.id.imgProgress);
		firstInterrupt = view.findViewById(R.id.firstInterrupt);
		secondInterrupt = view.findViewById(R.id.secondInterrupt);
		thirdInterrupt = view.findViewById(R.id.thirdInterrupt);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		activity.addContentView(view, params);
		initialized = true;
		firstInterrupt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(stage == 1) {
					return true;
				}

				return false;
			}
		});

		secondInterrupt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(stage == 2) {
					return true;
				}

				return false;
			}
		});

		thirdInterrupt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(stage == 3) {
					return true;
				}

				return false;
			}
		});
	}

	public void show() {
		if (!initialized) {
			initViews();
		}
		progressView.setVisibility(View.VISIBLE);
		setProgress(0);
	}

	public void setProgress(int progress) {
		ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
		// Width scales linearly with progress as a percent of screen width: 1080 px at 50 gives
		// 540. Values above 100 make the strip wider than the screen.
		layoutParams.width = (int) (AppConfig.screenWidth * progress * 1.0 / 100);
		progressView.setLayoutParams(layoutParams);
	}

	public void start(String tag, int stage) {
		this.tag = tag;
		this.stage = stage;
		if (!initialized) {
			initViews();
		}
		progressView.setVisibility(View.VISIBLE);
		// The in animation moves from one screen width to the left back to its resting place; the
		// out animation continues from there to one screen width to the right, so the strip sweeps
		// across the screen.
		slideInAnim = new TranslateAnimation(-AppConfig.screenWidth, 0, 0, 0);
		slideInAnim.setDuration(3000);
		slideInAnim.setInterpolator(new LinearInterpolator());
		progressView.startAnimation(slideInAnim);
		slideOutAnim = new TranslateAnimation(0, AppConfig.screenWidth, 0, 0);
		slideOutAnim.setDuration(3000);
		slideOutAnim.setInterpolator(new LinearInterpolator());
		slideInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(!stopped) {
					progressView.startAnimation(slideOutAnim);
				}
			}
		});
		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(!stopped) {
					progressView.startAnimation(slideInAnim);
				}
			}
		});
		// Cleared only after the animations are wired, so a loop halted by an earlier stop runs
		// again; both end callbacks check this flag before chaining.
		stopped = false;
	}

	public void stop() {
		stage = 0;
		// Before any show or start the views do not exist, so only the stage is reset.
		if(progressView != null) {
			stopped = true;
			progressView.clearAnimation();
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	public void stopByTag(String tag) {
		// Only a run started with the same tag is stopped this way; tag must not be null because
		// equals is called on it.
		if (tag.equals(this.tag)) {
			stage = 0;
			if(progressView != null) {
				stopped = true;
				progressView.clearAnimation();
				progressView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
