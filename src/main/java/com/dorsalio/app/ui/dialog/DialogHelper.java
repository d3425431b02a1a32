/*
 * Holds one CommonDialog for an activity and fills it in through view-id setters. The caller runs
 * createDialog, then setters or one of the show* presets, then show. Each setter returns silently
 * while no dialog exists. The presets only combine setters, so the chosen layout must contain
 * every view id a preset touches, or the lookup finds no view.
 */
package com.dorsalio.app.ui.dialog;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.tjlib.util.Logger;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.common.DisplayUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.AppConfig;

public class DialogHelper {

	private BaseActivity activity;
	/**
	 * Null until createDialog runs; each later createDialog call replaces the reference.
	 */
	private CommonDialog dialog;

	public DialogHelper(BaseActivity activity) {
		this.activity = activity;
	}

	public CommonDialog getDialog() {
		return dialog;
	}

	/***
	 * 创建弹窗,可传入不同的布局,点击弹窗外部不关闭
	 */
	public void createDialog(int layoutCode, DialogCallback listener) {
		// Built with dialogStyle, and outside touches do not close it unless
		// setCanceledOnTouchOutside(true) is called afterwards.
		dialog = new CommonDialog(activity, R.style.dialogStyle, layoutCode, listener);
		dialog.setCanceledOnTouchOutside(false);
	}

	/***
	 * 设置弹窗图片
	 */
	public void setPicture(Bitmap bitmap) {
		if (dialog == null) {
			return;
		}
		ImageView pic = dialog.findViewById(R.id.dialog_pic);
		pic.setImageBitmap(bitmap);
	}

	/***
	 * 设置标题对齐方式
	 */
	public void setTitleGravity(int grav) {
		if (dialog == null) {
			return;
		}
		TextView title = dialog.findViewById(R.id.dialog_title);
		title.setGravity(grav);
	}

	/***
	 * 设置内容对齐方式
	 */
	public void setContentGravity(int grav) {
		if (dialog == null) {
			return;
		}
		TextView content = dialog.findViewById(R.id.dialog_content);
		content.setGravity(grav);
	}

	/***
	 * 设置点击弹窗外部是否关闭
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		if (dialog == null) {
			return;
		}
		dialog.setCanceledOnTouchOutside(cancel);
	}

	/***
	 * 设置是否可以通过返回键取消
	 */
	public void setCancelable(boolean flag) {
		if (dialog == null) {
			return;
		}
		dialog.setCancelable(flag);
	}

	/**
	 * 显示弹窗
	 */
	public void show() {
		if (dialog == null) {
			return;
		}
		// Skipped while the activity is finishing; a BadTokenException from a window token that is
		// no longer valid is only printed, so show then has no effect.
		if (!activity.isFinishing()) {
			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * 关闭弹窗
	 */
	public void dismiss() {
		if (dialog == null) {
			return;
		}
		// Uses cancel, so any cancel listener set on the dialog runs before it is dismissed.
		dialog.cancel();
	}

	/***
	 * 设置左键文字颜色
	 */
	public void setLeftButtonTextColor(int color) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_left);
		btn.setTextColor(color);
	}

	/***
	 * 设置右键文字颜色
	 */
	public void setRightButtonTextColor(int color) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_right);
		btn.setTextColor(color);
	}

	/***
	 * 设置单按钮文字颜色
	 */
	public void setButtonTextColor(int color) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn);
		btn.setTextColor(color);
	}

	/***
	 * 设置标题内容
	 */
	public void setTitle(String title) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_title);
		// A null or empty title hides the view instead of clearing it. Nothing here sets it
		// visible again, so a later call with text sets the text but the view stays hidden.
		if (!TextUtils.isEmpty(title)) {
			Logger.debug("tag", "titile===" + title);
			textView.setText(title);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/***
	 * 设置标题内容
	 */
	public void setTitleRes(int resId) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_title);
		// Unlike setTitle, the resource variant never hides the view.
		textView.setText(resId);
	}

	/***
	 * 设置标题内容
	 */
	public void setTitleHtml(String title) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_title);
		if (!TextUtils.isEmpty(title)) {
			// The string is parsed as HTML markup; an empty string hides the title as in setTitle.
			textView.setText(Html.fromHtml(title));
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/***
	 * 设置Dialog内容可滚动
	 */
	public void setContentScrollable() {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_content);
		// Caps the height only when a screen height is known. Example: with screenHeight 1920 and
		// dpToPx(200) giving 600, the maximum height is 1320 px. Scrolling is enabled either way.
		if (AppConfig.screenHeight > 0) {
			textView.setMaxHeight(AppConfig.screenHeight - DisplayUtils.dpToPx(200.0F));
		}
		textView.setMovementMethod(new ScrollingMovementMethod());
	}

	/***
	 * 设置升级进度文字
	 */
	public void setProgressText(String progress) {
		// Example: progress "45" gives the prefix text followed by "45%".
		String text = "正在升级，请稍后..." + progress + "%";
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_content);
		// Keeps the raw progress string on the view as a tag, apart from the display text.
		textView.setTag(progress);
		textView.setText(text);
	}

	/***
	 * 设置弹窗内容
	 */
	public void setContent(String content) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_content);
		// As with the title, empty content hides the view, and nothing here shows it again.
		if (!TextUtils.isEmpty(content)) {
			textView.setText(content);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/***
	 * 设置弹窗内容
	 */
	public void setContentHtml(String html) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_content);
		if (!TextUtils.isEmpty(html)) {
			textView.setText(Html.fromHtml(html));
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/***
	 * 设置弹窗内容
	 */
	public void setContentRes(int resId) {
		if (dialog == null) {
			return;
		}
		TextView textView = dialog.findViewById(R.id.dialog_content);
		textView.setText(resId);
	}

	/***
	 * 设置左按钮文本
	 */
	public void setLeftButtonText(String text) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_left);
		btn.setText(text);

	}

	/***
	 * 设置左按钮文本
	 */
	public void setLeftButtonRes(int resId) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_left);
		btn.setText(resId);
	}

	/***
	 * 设置右按钮文本
	 */
	public void setRightButtonText(String text) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_right);
		btn.setText(text);
	}

	/***
	 * 设置右按钮文本
	 */
	public void setRightButtonRes(int resId) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn_right);
		btn.setText(resId);
	}

	/***
	 * 设置单按钮文本
	 */
	public void setButtonText(String text) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn);
		btn.setText(text);
	}

	/***
	 * 设置单按钮文本
	 */
	public void setButtonRes(int resId) {
		if (dialog == null) {
			return;
		}
		TextView btn = dialog.findViewById(R.id.dialog_btn);
		btn.setText(resId);
	}

	/**
	 * Has no null guard, so createDialog must have run first; the value only changes for layout
	 * code 8.
	 */
	public boolean isChecked() {
		return dialog.isChecked();
	}

	/**
	 * 这里封装一下常用弹窗
	 */

	/***
	 * 网络请求超时
	 */
	public void showNetTimeout() {
		// Writes content and the single button, so the layout must contain dialog_content and
		// dialog_btn.
		setContentRes(R.string.dialog_content_nettimeout);
		setButtonRes(R.string.dialog_btn_clickrefresh);
		setContentGravity(Gravity.CENTER_HORIZONTAL);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 应用版本过低，点击去下载
	 */
	public void showVersionBroken() {
		// Turns off both back-key and outside-touch cancelling so the user has to use the button.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitleRes(R.string.dialog_title_warm);
		setContentRes(R.string.dialog_content_version_broken);
		setButtonRes(R.string.dialog_btn_down);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 锁定账号
	 */
	public void showAccountLock() {
		setTitleRes(R.string.dialog_title_accountLock);
		setContentRes(R.string.dialog_content_lock);
		setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/***
	 * 没有内存卡
	 */
	public void showNoSdCard() {
		setTitleRes(R.string.dialog_title_warm);
		setContentRes(R.string.dialog_content_nosd);
		setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/***
	 * 强制更新弹窗
	 */
	public void showForceUpdate() {
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setTitleRes(R.string.dialog_title_forceupdate);
		setButtonRes(R.string.dialog_btn_update);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
		// The update text itself is not set here; the caller passes it in afterwards through a
		// content setter, and scrolling keeps long text inside the height cap.
		setContentGravity(Gravity.CENTER_VERTICAL);
		setContentScrollable();
	}

	/***
	 * 普通更新弹窗
	 */
	public void showNormalUpdate() {
		// Two-button variant: left cancels, right updates, and it stays cancelable.
		setTitleRes(R.string.dialog_title_normalupdate);
		setLeftButtonRes(R.string.dialog_btn_cancel);
		setRightButtonRes(R.string.dialog_btn_update);
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
		setContentGravity(Gravity.CENTER_VERTICAL);
		setContentScrollable();
	}

	/***
	 * 更新失败弹窗
	 */
	public void showUpdateFailed() {
		setTitleRes(R.string.dialog_title_update_fail);
		setContentRes(R.string.dialog_content_update_fail);
		setButtonRes(R.string.dialog_btn_ok);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 模拟器检测警告
	 */
	public void showSimulatorWarning() {
		setTitleRes(R.string.dialog_title_warm);
		setContentRes(R.string.dialog_content_is_simulator);
		setButtonText("确定");
		setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/***
	 * 退出弹窗
	 */
	public void showExit(String title) {
		// Passing an empty string hides the content view, leaving only the title and the two
		// buttons.
		setContent("");
		setTitle(title);
		setLeftButtonRes(R.string.dialog_btn_exit);
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
		setRightButtonRes(R.string.dialog_btn_cancel);
	}

	/***
	 * 使用统计权限
	 */
	public void showUsagePermission() {
		setTitleRes(R.string.dialog_title_systip);
		// The dialog_content_usage string is filled through String.format with the app name that
		// PackageUtils returns for this package.
		setContent(String.format(activity.getResources().getString(R.string.dialog_content_usage),
				PackageUtils.getAppInfo(activity.getPackageName()).appName));
		setLeftButtonRes(R.string.dialog_btn_cancel);
		setRightButtonRes(R.string.dialog_btn_to_set);
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
		setCancelable(false);
	}

	/***
	 * 正在做任务
	 */
	public void showTaskDoing() {
		setContent("");
		setTitleRes(R.string.dialog_content_taskdoing);
		setLeftButtonRes(R.string.dialog_btn_giveup);
		setRightButtonRes(R.string.dialog_btn_gofinish);
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 放弃任务提示（任务已安装或份数有限）
	 */
	public void showTaskInstalledOrLimited(boolean installed, boolean isDownloading) {
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		// The content view is hidden so the title carries the whole message.
		setContent("");
		if (installed) {
			// The title switches on installed: an installed task warns that it cannot be rejoined,
			// otherwise it warns that slots are limited.
			setTitle("该任务已安装，放弃后将无法再次参与，请勿随意放弃！");
		} else {
			setTitle("任务份数有限，放弃后可能无法再次参与，请勿随意放弃！");
		}
		// The left label changes when a download is running, so the same left-click callback
		// covers both cases.
		if (isDownloading) {
			setLeftButtonText("放弃并暂停下载");
		} else {
			setLeftButtonText("放弃");
		}
		setRightButtonText("继续任务");
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 放弃任务
	 */
	public void showGiveUpTask(boolean inProgress) {
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContent("");
		if (inProgress) {
			setTitleRes(R.string.dialog_content_giveup_taskpro);
		} else {
			setTitleRes(R.string.dialog_content_giveup_tasknotpro);
		}
		setLeftButtonRes(R.string.dialog_btn_giveup);
		setRightButtonRes(R.string.dialog_btn_continuefinish);
		setRightButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 完成任务
	 */
	public void showFinishTask(String typeLabel, String taskName, String gold) {
		setCancelable(false);
		// Checked directly because these two views are reached without going through a
		// null-guarded setter.
		if (dialog != null) {
			TextView title = dialog.findViewById(R.id.dialog_title);
			title.setTextColor(activity.getResources().getColor(R.color.red));
			TextView rmbView = dialog.findViewById(R.id.dialog_rmb);
			// The gold amount goes into the dialog_rmb view as plain text, so the layout must
			// contain it.
			rmbView.setText(gold);
		}
		// The finish_task string takes two arguments in order: typeLabel, then taskName. It is rendered as
		// HTML.
		setContentHtml(String.format(activity.getResources().getString(R.string.finish_task), typeLabel, taskName));
	}

	/***
	 * 下载任务失败
	 */
	public void showTaskDownloadFailed() {
		// All texts here are literal strings rather than resources.
		setTitle("任务下载失败");
		setContent("请检查您的网络，如网络没有问题，请通过“在线客服”反馈该问题！");
		setButtonText("好的");
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/***
	 * 拒绝访问图片容器权限弹窗
	 */
	public void showRefusePicTip(String html) {
		setTitleRes(R.string.dialog_title_refusepic_tip);
		// The caller passes HTML markup.
		setContentHtml(html);
		setButtonRes(R.string.dialog_btn_i_know);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 拒绝访问SD卡权限弹窗
	 */
	public void showRefuseSdTip(String html) {
		// Same shape as showRefusePicTip, with a different title; the caller passes HTML content.
		setTitleRes(R.string.dialog_title_refusepic_sd_tip);
		setContentHtml(html);
		setButtonRes(R.string.dialog_btn_i_know);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 检测到手机截屏
	 */
	public void showScreenshotWarning() {
		setTitleRes(R.string.dialog_title_garreryscreenshot);
		setContentRes(R.string.dialog_content_garreryscreenshot);
		// Left-aligned content, unlike the centered presets.
		setContentGravity(Gravity.LEFT);
		setButtonRes(R.string.dialog_btn_ok_i_know);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 关闭推送
	 */
	public void showClosePush() {
		// The buttons keep their default colors here; no color setter is called.
		setTitleRes(R.string.dialog_title_closePush);
		setContentRes(R.string.dialog_content_closePush);
		setLeftButtonRes(R.string.dialog_btn_cancelclose);
		setRightButtonRes(R.string.dialog_btn_close);
		setContentGravity(Gravity.LEFT);
	}

	/**
	 * Title-only confirmation with one button; the empty content hides the content view, and both
	 * kinds of cancel are turned off.
	 */
	public void showSubmitSuccess() {
		setTitle("提交成功，请等待审核！");
		setContent("");
		setButtonText("继续下一个任务");
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}

	/***
	 * 检测截屏时未找到该截屏目录
	 */
	public void showScreenshotNoDir() {
		// Single-button notice, shown when the screenshot directory is not found; the dialog stays
		// cancelable.
		setTitleRes(R.string.dialog_title_screenshot);
		setContentRes(R.string.dialog_content_not_find_dir);
		setButtonRes(R.string.dialog_btn_i_know);
		setButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
	}
}
