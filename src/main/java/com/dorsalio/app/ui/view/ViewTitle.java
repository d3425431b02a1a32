/*
 * Builds a title bar from a layout whose back area forwards clicks to a BaseActivity. setup must
 * be called to register that activity, show or hide the back label and set the title; until then
 * back clicks do nothing. A background colour string in AppConfig, when present, replaces the
 * bar's background during setup.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.common.DisplayUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.AppConfig;

/**
 * Title bar. The back area calls onBack on the activity registered through setup().
 */
public class ViewTitle extends RelativeLayout {
	private RelativeLayout navigationBar;
	private LinearLayout backLayout;
	private TextView titleText;
	private TextView backText;
	private BaseActivity activity;

	public ViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_title, this);

		initViews();
	}

	private void initViews() {
		navigationBar = findViewById(R.id.navigationbar);
		backLayout = findViewById(R.id.backLL);
		titleText = findViewById(R.id.titleTV);
		backText = findViewById(R.id.backTV);

		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity != null) {
					activity.onBack();
				}
			}
		});
	}

	public void setup(BaseActivity activity, String back, String title) {
		this.activity = activity;
		if (TextUtils.isEmpty(back)) {
			backText.setVisibility(View.GONE);
		} else {
			backText.setVisibility(View.VISIBLE);
			backText.setText(back);
			// With a back label the touch area gets 15 dp of left and 12 dp of right padding;
			// without one the layout's padding stays.
			backLayout.setPadding(DisplayUtils.dpToPx(15.0F), 0, DisplayUtils.dpToPx(12.0F), 0);
		}
		titleText.setText(title);
		
		// Applied on every setup after the title, so a later setBgColor call can still replace it.
		if(!TextUtils.isEmpty(AppConfig.titleBgColor)) {
			setBgColor(AppConfig.titleBgColor);
		}
	}

	public void setTitle(String title) {
		// A null and an empty title both end up as an empty string on screen.
		if (TextUtils.isEmpty(title)) {
			title = "";
		}
		titleText.setText(title);
	}
	
	/**
	 * An unparseable colour (Color.parseColor throws IllegalArgumentException) keeps the layout
	 * background.
	 */
	public void setBgColor(String color) {
		try {
			navigationBar.setBackgroundColor(Color.parseColor(color));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
