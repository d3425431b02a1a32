/*
 * Shows a tappable picture guiding the user to the system's usage-access settings, with the app's
 * own name filled in. The variant is picked once, at construction, from the device manufacturer.
 * show makes the guide visible and wires the tap to the host activity's openUsageSettings, after
 * which the guide hides itself.
 */
package com.dorsalio.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.common.PackageUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.SignTaskListActivity;

public class ViewUsageGuide extends RelativeLayout {

	private TextView name1Text;
	private TextView name2Text;
	private View whiteSpace;
	private LinearLayout usageLayout1;
	private LinearLayout usageLayout2;
	private ImageView icon1;
	private ImageView icon2;
	private LinearLayout guideBg;

	public ViewUsageGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_usage_guide, this);
		initViews();
	}

	private void initViews() {
		guideBg = findViewById(R.id.guideBg);
		whiteSpace = findViewById(R.id.whiteSpace);
		usageLayout1 = findViewById(R.id.usageLL1);
		usageLayout2 = findViewById(R.id.usageLL2);
		icon1 = findViewById(R.id.icon1);
		icon2 = findViewById(R.id.icon2);
		name1Text = findViewById(R.id.name1);
		name2Text = findViewById(R.id.name2);
		
		// A manufacturer of "oppo" in any letter case gets its own picture and the first name
		// layout; every other device, including one that reports an empty manufacturer, gets the
		// other picture, the white spacer and the second layout.
		if(!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
			guideBg.setBackgroundResource(R.drawable.oppo_pic);
			whiteSpace.setVisibility(View.GONE);
			usageLayout1.setVisibility(View.VISIBLE);
			usageLayout2.setVisibility(View.GONE);
			name1Text.setText(PackageUtils.getAppInfo(getContext().getPackageName()).appName);
		} else {
			guideBg.setBackgroundResource(R.drawable.xiaomi_pic);
			whiteSpace.setVisibility(View.VISIBLE);
			usageLayout1.setVisibility(View.GONE);
			usageLayout2.setVisibility(View.VISIBLE);
			name2Text.setText(PackageUtils.getAppInfo(getContext().getPackageName()).appName);
		}
	}

	public void show(final int type, final Activity activity) {
		setVisibility(View.VISIBLE);
		// Each show replaces the previous listener, so the most recent type and activity are the
		// ones used.
		guideBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity must be an AppTaskListActivity when type is 1 and a
				// SignTaskListActivity otherwise, or the cast throws ClassCastException on tap.
				if (type == 1) {
					((AppTaskListActivity) activity).openUsageSettings();
				} else {
					((SignTaskListActivity) activity).openUsageSettings();
				}
				hide();
			}
		});
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
