/*
 * A dialog whose layout and click wiring are both picked by one integer layout code. The
 * constructor inflates the layout from getLayoutId, then binds handlers through
 * setupClickListeners, which must run second because findViewById needs the inflated views. Button
 * taps and the back key are forwarded to an optional DialogCallback. Code 8 also gets a checkbox
 * whose toggled state is read back through isChecked.
 */
package com.dorsalio.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorsalio.app.R;

public class CommonDialog extends Dialog {

	/**
	 * May be null; every forwarding handler checks it first, so a missing callback just makes taps
	 * do nothing.
	 */
	private DialogCallback listener;
	/**
	 * Starts false and flips on each checkbox tap; only layout code 8 binds that checkbox.
	 */
	private boolean checked;

	CommonDialog(Context context, int themeResId, int layoutCode, DialogCallback listener) {
		super(context, themeResId);
		this.listener = listener;
		setContentView(getLayoutId(layoutCode));
		setupClickListeners(layoutCode);
	}

	/**
	 * Single-button codes 1, 5, 10, 11 and 12 bind dialog_btn, code 2 binds the left and right
	 * buttons, and code 8 binds dialog_btn plus the checkbox; codes 0, 7 and unknown codes get no
	 * handlers here.
	 */
	private void setupClickListeners(int layoutCode) {
		switch (layoutCode) {
		case 0:
			break;
		case 1:
			bindClickListener(1);
			break;
		case 2:
			bindClickListener(2);
			break;
		case 5:
			bindClickListener(1);
			break;
		case 7:
			break;
		case 8:
			bindClickListener(1);
			bindClickListener(3);
			break;
		case 10:
			bindClickListener(1);
			break;
		case 11:
			bindClickListener(1);
			break;
		case 12:
			bindClickListener(1);
			break;
		default:

			break;
		}
	}

	private void bindClickListener(int type) {
		switch (type) {
		case 1: // 单个按钮
			TextView btn = findViewById(R.id.dialog_btn);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonClick();
					}
				}
			});
			break;
		case 2: // 两个按钮
			TextView left = findViewById(R.id.dialog_btn_left);
			TextView right = findViewById(R.id.dialog_btn_right);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onLeftClick();
					}
				}
			});
			right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onRightClick();
					}
				}
			});
			break;
		case 3:
			// Declared final so the anonymous listener can capture it and swap its drawable.
			final TextView checkBox = findViewById(R.id.checkbox);
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: the first tap sees false, so it sets true and shows dialog_check2;
					// a second tap restores dialog_check1.
					if (checked) {
						checked = false;
						checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check1, 0, 0, 0);
					} else {
						checked = true;
						checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_check2, 0, 0, 0);
					}
				}
			});
			break;
		default:
			break;
		}
	}

	boolean isChecked() {
		return checked;
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Returning true consumes the back key, so the base handling never runs and the dialog
		// stays open even when cancelable; closing it is left to the callback.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (listener != null) {
				listener.onBackPressed();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***
	 * 获取弹窗布局id
	 */
	private int getLayoutId(int layoutCode) {
		// Unknown codes fall back to the no-button layout, for example code 3 gives dialog_btn_no.
		switch (layoutCode) {
		case 0:
			return R.layout.dialog_btn_no;
		case 1:
			return R.layout.dialog_btn_one;
		case 2:
			return R.layout.dialog_btn_two;
		case 5:
			return R.layout.dialog_net_timeout;
		case 7:
			return R.layout.dialog_app_update;
		case 8:
			return R.layout.dialog_checkbox_onebtn;
		case 10:
			return R.layout.dialog_onebtn_finishtask;
		case 11:
			return R.layout.dialog_install_tip;
		case 12:
			return R.layout.dialog_permission_force;
		default:
			return R.layout.dialog_btn_no;
		}
	}
}
