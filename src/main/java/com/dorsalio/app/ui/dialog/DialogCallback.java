/*
 * Base callback with empty handlers; subclasses override only the events they need.
 */
package com.dorsalio.app.ui.dialog;

public class DialogCallback {

	public void onLeftClick() {
	}

	public void onRightClick() {
	}

	public void onButtonClick() {
	}

	public void onBackPressed() {
	}
}
