/*
 * A Toast stretched to the screen width whose view is inflated from a layout and filled with
 * HTML-formatted text, plus an optional icon when the picture layout is used.
 */
package com.dorsalio.app.ui.toast;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalio.app.R;

class NativeToast extends Toast {

	private Context context;
	
	NativeToast(Context context) {
		super(context);

		this.context = context;
		// FILL_HORIZONTAL widens the toast across the screen.
		setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
	}

	/**
	 * resId chooses the layout and which views get filled; any other layout is set as the view but
	 * left as inflated. A resIcon of 0 hides the icon while keeping its space.
	 */
	void setContent(String content, int resId, int resIcon) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent.
		View view = inflater.inflate(resId, null, false);
		setView(view);
		if (view == null)
			return;

		switch (resId) {
			case R.layout.view_native_toast:
				TextView msg = view.findViewById(R.id.native_toast_msg);
				msg.setText(Html.fromHtml(content));
				break;
			case R.layout.view_native_toast_pic:
				msg = view.findViewById(R.id.native_toast_msg);
				msg.setText(Html.fromHtml(content));
				ImageView icon = view.findViewById(R.id.native_toast_icon);
				if (resIcon != 0) {
					icon.setVisibility(View.VISIBLE);
					icon.setBackgroundResource(resIcon);
				} else {
					icon.setVisibility(View.INVISIBLE);
				}
				break;
				default:
					break;
		}
	}
}
