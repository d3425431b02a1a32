/*
 * Renders one row of a daily sign-in list from a tagSignItem: a day label, a reward amount or an
 * in-progress marker, and a divider. Only the one-argument constructor inflates the layout and
 * finds the child views, so setData depends on that constructor having been used.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagTaskDetailInfo;

public class ViewSignItem extends RelativeLayout {
	private TextView dayIndexText;
	private LinearLayout goldLayout;
	private TextView rmbText;
	private TextView doingText;
	private ImageView divider;
	private int grayColor;
	private int blackColor;

	public ViewSignItem(Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.signlist_item, this);
		initViews();
	}

	public ViewSignItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		dayIndexText = findViewById(R.id.dayIndex);
		goldLayout = findViewById(R.id.gold);
		rmbText = findViewById(R.id.rmb);
		doingText = findViewById(R.id.doing);
		divider = findViewById(R.id.divider);

		// The two label colours are read once here so that setData can switch between them without
		// further resource lookups.
		grayColor = getResources().getColor(R.color.gray_12);
		blackColor = getResources().getColor(R.color.black);
	}

	/**
	 * 绑定数据
	 */
	public void setData(tagTaskDetailInfo.tagSignItem item, boolean isLast) {
		dayIndexText.setText("第" + item.SignDay + "天签到");

		// The divider is only ever hidden here; passing false leaves it as it was.
		if (isLast) {
			divider.setVisibility(View.GONE);
		}

		// State 0 shows the claimed fee in the gold row, 1 shows the in-progress label in black,
		// and 2 and -1 gray out the day with nothing else. Any other value leaves the colours and
		// visibilities from before.
		switch (item.State) {
		case 0:// 0已领取
			dayIndexText.setTextColor(grayColor);
			goldLayout.setVisibility(View.VISIBLE);
			rmbText.setText(item.SignFee);
			doingText.setVisibility(View.GONE);
			break;
		case 1:// 1进行中
			dayIndexText.setTextColor(blackColor);
			goldLayout.setVisibility(View.GONE);
			doingText.setVisibility(View.VISIBLE);
			break;
		case 2:
		case -1:
			dayIndexText.setTextColor(grayColor);
			goldLayout.setVisibility(View.GONE);
			doingText.setVisibility(View.GONE);
			break;
		}
	}
}
