/*
 * Shows one app trial task, fetched by the id and task type in the launching intent, and drives
 * its download, install and launch through AppLoader while MonitorManager tracks the running task.
 * isDataReady reads the extras and registers the download listener, initData builds the views,
 * loadData posts appTaskDetail, and showTaskInfo fills the views, enqueues the download and may
 * start it automatically. Download callbacks redraw the single status button, and its click
 * handler picks the next action from the AppLoader status. After completeTask launches the app,
 * onRestart and type-2 events check the monitored task and show the finish dialog. Leaving goes
 * through the discard dialog, appTaskDiscard and closeScreen.
 */
package com.dorsalio.app.ui.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.base.ZhuanApplication;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.TaskStatusHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 试玩任务
 *
 */

public class PlayTaskDetailActivity extends BaseActivity implements EventListener {

	/**
	 * 广告id
	 */
	private String appId;
	/**
	 * 是否自动下载，"1" 表示自动下载
	 */
	private String autoDown;

	/**
	 * Parsed from the "taskType" extra; it is sent as ForAppTaskType, compared with an event's
	 * arg1 in onEvent, and stored on or compared with the monitored TaskInfo.
	 */
	private int taskType;
	private ScrollView scrollView;

	private RelativeLayout awardLayout;
	private TextView awardView;
	private ImageView iconView;
	private TextView nameView, goldView, stepView, downStatusView, openTipView;
	private ProgressBar downProgress;

	/**
	 * Stays null until appTaskDetail succeeds, so most paths check it first; the click listener
	 * and completeTask do not, and rely on the button listener being attached only inside
	 * showTaskInfo.
	 */
	private tagTaskDetailInfo taskInfo;

	/**
	 * 是否已显示过任务完成的弹框
	 */
	private boolean finishDialogShown;

	/**
	 * Created in initData; it is used for the 200 ms automatic click and the 1000 ms toast after
	 * launching the app.
	 */
	private Handler handler;
	private TaskDownloadListener downloadListener;
	private TaskStatusHelper taskStatusHelper;

	@Override
	protected boolean isDataReady() {
		if (getIntent() == null) {
			return false;
		}

		appId = getIntent().getStringExtra("appId");
		String taskTypeStr = getIntent().getStringExtra("taskType");
		autoDown = getIntent().getStringExtra("autoDown");

		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskTypeStr)) {
			return false;
		}
		// Integer.valueOf throws NumberFormatException if the extra is not a number, so taskType
		// must be a decimal integer string.
		taskType = Integer.valueOf(taskTypeStr);
		// The listener is registered here, before any layout exists. It is removed in
		// closeScreen, or in onDestroy when the screen ends another way.
		downloadListener = new TaskDownloadListener();
		AppLoader.register(downloadListener);
		return true;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_taskdowninfor);
		EventManager.getInstance().register(this);
		handler = new Handler();

		ViewTitle title = findViewById(R.id.title);
		title.setup(this, "放弃", "应用任务详情");

		scrollView = findViewById(R.id.sc);
		// Hidden until showTaskInfo makes it visible, so the empty layout is not shown while
		// details load or after they fail to load.
		scrollView.setVisibility(View.INVISIBLE);

		awardLayout = findViewById(R.id.paRL);
		awardView = findViewById(R.id.picAward);

		iconView = findViewById(R.id.icon);
		nameView = findViewById(R.id.name);
		goldView = findViewById(R.id.rmb);
		stepView = findViewById(R.id.taskStep);
		downStatusView = findViewById(R.id.downStatus);
		openTipView = findViewById(R.id.openTip);
		openTipView.setVisibility(View.GONE);
		downProgress = findViewById(R.id.downProgress);

		LinearLayout containerLL = findViewById(R.id.containerLL);
		// Screens at most 480 pixels wide get 25dp side padding and 10dp bottom padding on the
		// container.
		if (AppConfig.screenWidth <= 480) {
			int padding = DisplayUtils.dpToPx(25.0F);
			containerLL.setPadding(padding, 0, padding, DisplayUtils.dpToPx(10.0F));
		}

		taskStatusHelper = new TaskStatusHelper(1, getApplicationContext(), handler, downStatusView, openTipView);
	}

	/**
	 * Acts only once details have loaded with a non-empty CredentialID. When the installed package
	 * matches, it scrolls to the bottom of the content (content 1200 px tall, view 800 px:
	 * scrollTo(0, 400)) and then passes the package to taskStatusHelper.
	 */
	private void checkInstalledPackage(String packageName) {
		if (taskInfo == null || TextUtils.isEmpty(taskInfo.CredentialID)) {
			return;
		}

		Logger.debug("tag", "packageName===" + packageName + ",data.CredentialID==" + taskInfo.CredentialID);
		if (packageName.equals(taskInfo.CredentialID)) {
			LinearLayout ll = findViewById(R.id.ll);
			int contentHeight = ll.getHeight();
			int viewHeight = scrollView.getHeight();
			if (contentHeight > viewHeight) {
				scrollView.scrollTo(0, contentHeight - viewHeight);
			}
			taskStatusHelper.onInstalled(this, packageName);
		}
	}

	@Override
	protected void loadData() {
		startLoadingBar("appTaskDetail", 1);
		Map<String, String> params = new HashMap<>();
		params.put("IDTask", appId);
		params.put("ForAppTaskType", "" + taskType);
		HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				stopLoadingBar();
				tagTaskDetailInfo info = JsonParser.fromJson(response, tagTaskDetailInfo.class);// 解析
				if (null != info) {
					showTaskInfo(info);
				} else {
					ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(JsonResponse errorRsp, Request request) {
				stopLoadingBar();
				// Only error code 10 shows the timeout dialog with the failed request; any other
				// failure just stops the bar, which leaves the scroll view hidden.
				if (errorRsp.getErrorCode() == 10) {
					AppUtils.showNetTimeoutDialog(PlayTaskDetailActivity.this, "appTaskDetail", 1, request);
				}
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("tag", "PlayTaskDetailActivity onRestart()");

		// Passing false means no toast is shown when no task is being monitored.
		startTaskIfNeeded(false);
	}

	/**
	 * 检查是否需要开始任务
	 * 
	 * @param showContinueToast
	 *            是否显示继续完成任务的提示
	 */
	private synchronized void startTaskIfNeeded(boolean showContinueToast) {
		// finishDialogShown makes the finish dialog appear at most once per screen instance,
		// because every later call returns here.
		if (finishDialogShown) {
			return;
		}
		if (!TextUtils.isEmpty(appId)) {
			TaskInfo task = MonitorManager.getInstance().getCurrentTask();

			// Any current monitored task counts, whatever id it carries: status 1 opens the finish
			// dialog, any other status shows the in-progress toast. With no current task, only
			// showContinueToast true shows the toast and saves a new record.
			if (task != null) {
				if (task.status == 1) {
					showFinishTaskDialog(task);
					finishDialogShown = true;
				} else {
					Logger.debug("tag", "show toast");
					ToastHelper.getInstance().showText("任务正在进行中，请点击“试玩应用”继续完成！", Toast.LENGTH_LONG);					
				}
			}else if(showContinueToast) {
				ToastHelper.getInstance().showText("任务正在进行中，请点击“试玩应用”继续完成！", Toast.LENGTH_LONG);
				saveDotaskRecord();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("tag", "PlayTaskDetailActivity onResume()");
		// Refreshing the status makes AppLoader replay callbacks so the button matches the file's
		// state after the user returns; the open tip is hidden until onAppReady shows it again.
		if (taskInfo != null) {
			AppLoader.refreshStatus(taskInfo.UrlDownload);
			openTipView.setVisibility(View.GONE);
		}
	}

	private void showFinishTaskDialog(TaskInfo task) {
		final DialogHelper dialog = new DialogHelper(this);
		dialog.createDialog(10, new DialogCallback() {
			@Override
			public void onButtonClick() {
				super.onButtonClick();
				dialog.dismiss();
				// The monitored task is reset before closeScreen, so a later check finds no
				// current task.
				MonitorManager.getInstance().reset();
				closeScreen();
			}
		});
		// Task type 1 gets the label "试玩", 2 gets "签到", and any other type gets an empty label.
		String typeLabel = task.taskType == 1 ? "试玩" : (task.taskType == 2 ? "签到" : "");
		dialog.showFinishTask(typeLabel, task.taskName, task.gold);
		dialog.show();
	}

	private void showTaskInfo(tagTaskDetailInfo info) {
		this.taskInfo = info;

		scrollView.setVisibility(View.VISIBLE);

		// extraTaskTip is rendered as HTML; when it is empty, the whole award row is hidden
		// instead.
		if (!TextUtils.isEmpty(this.taskInfo.extraTaskTip)) {
			awardView.setText(Html.fromHtml(taskInfo.extraTaskTip));
		} else {
			awardLayout.setVisibility(View.GONE);
		}

		// The listener sets the bitmap itself; on failure the view keeps whatever image it already
		// had.
		ImageLoader.display(taskInfo.Logo, iconView, new ImageLoadListener() {

			@Override
			public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
				iconView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadFailed(String imageUri, View view, String reason) {
			}
		});

		String name = String.format(getResources().getString(R.string.downtask_appname), taskInfo.AppName);
		nameView.setText(name);
		goldView.setText(taskInfo.Gold);
		stepView.setText(Html.fromHtml(taskInfo.stepTips));

		downStatusView.setText("下载");
		setDownloadButtonEnabled(true);

		// The download is keyed by UrlDownload and carries the task id and package so that
		// listener callbacks and the auto-install can use them. refreshStatus then reports the
		// current state, and status 0 or 5, the same cases the click handler starts, allows the
		// automatic start.
		AppLoader.enqueue(new DownloadTask(taskInfo.UrlDownload)//
				.setTaskId(taskInfo.IDTask).setPackageName(taskInfo.CredentialID).setAutoInstall(true));
		AppLoader.refreshStatus(taskInfo.UrlDownload);
		DownloadClickListener listener = new DownloadClickListener();
		downStatusView.setOnClickListener(listener);
		int fileStatus = AppLoader.getStatus(taskInfo.UrlDownload);
		if (fileStatus == 0 || fileStatus == 5) {
			autoStartDownload();
		}

		taskStatusHelper.checkInstalled(taskInfo.CredentialID);
	}

	/**
	 * 保存任务记录
	 */
	private void saveDotaskRecord() {
		// Example: if the current task has this IDTask, this taskType, status 0 and experienceTime
		// 30, the new record starts at 30; a different task, type or status starts at 0.
		TaskInfo currentTask = MonitorManager.getInstance().getCurrentTask();
		int elapsedTime = 0;
		// 同一个进行中的任务沿用已记录的时间
		if (currentTask != null && currentTask.taskId.equals(taskInfo.IDTask) && currentTask.taskType == taskType && currentTask.status == 0) {
			elapsedTime = currentTask.experienceTime;
		}

		TaskInfo taskInfoTemp = new TaskInfo();
		taskInfoTemp.taskId = taskInfo.IDTask;
		taskInfoTemp.experienceTime = elapsedTime;
		taskInfoTemp.taskName = taskInfo.AppName;
		taskInfoTemp.gold = taskInfo.Gold;
		taskInfoTemp.taskType = taskType;
		// openTime is reset to now on every save, even when elapsed time is carried over.
		taskInfoTemp.openTime = System.currentTimeMillis();
		taskInfoTemp.requiredTime = taskInfo.RequestTime;
		taskInfoTemp.packageName = taskInfo.CredentialID;
		taskInfoTemp.status = 0;
		MonitorManager.getInstance().setCurrentTask(taskInfoTemp);
		// The record is stored before monitoring is enabled, so the monitor starts with this task
		// as current.
		MonitorManager.getInstance().enableMonitor();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void onBack() {
		final DialogHelper dialog = new DialogHelper(PlayTaskDetailActivity.this);
		dialog.createDialog(2, new DialogCallback() {
			@Override
			public void onLeftClick() {
				dialog.dismiss();
				discardTask();
			}

			@Override
			public void onRightClick() {
				dialog.dismiss();
			}
		});
		// Installed package gives (true, false); not installed with download status 2 gives
		// (false, true); any other status, or details not yet loaded, gives (false, false).
		if (taskInfo != null) {
			if (PackageUtils.isInstalled(taskInfo.CredentialID)) {
				dialog.showTaskInstalledOrLimited(true, false);
			} else {
				int fileStatus = AppLoader.getStatus(taskInfo.UrlDownload);
				if (fileStatus == 2) {
					dialog.showTaskInstalledOrLimited(false, true);
				} else {
					dialog.showTaskInstalledOrLimited(false, false);
				}
			}
		} else {
			dialog.showTaskInstalledOrLimited(false, false);
		}
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Covers exits that skip closeScreen; after closeScreen both unregister calls run a second
		// time here.
		AppLoader.unregister(downloadListener);
		EventManager.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Teardown on closing: it unregisters both listeners, cancels the download, resets the
	 * monitored task and finishes the screen. MonitorManager.reset runs here even after
	 * showFinishTaskDialog has already reset it.
	 */
	@Override
	public void closeScreen() {
		AppLoader.unregister(downloadListener);
		EventManager.getInstance().unregister(this);
		if (taskInfo != null) {
			AppLoader.cancel(taskInfo.UrlDownload);
		}

		MonitorManager.getInstance().reset();
		ActivityNavigator.finish(this);
	}

	/**
	 * The download is cancelled before the request, so it stops even if the server call then
	 * fails.
	 */
	private void discardTask() {
		if (taskInfo != null) {
			AppLoader.cancel(taskInfo.UrlDownload);
		}
		startLoadingBar("appTaskDiscard", 1);
		Map<String, String> params = new HashMap<>();
		params.put("IDTask", appId);
		params.put("ForAppTaskType", "" + taskType);
		HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				stopLoadingBar("appTaskDiscard");
				// On success, event 7 carries appId to other listeners before this screen closes.
				EventManager.getInstance().post(7, 1, 0, appId);// 试玩任务放弃
				closeScreen();
			}

			@Override
			public void onFailure(JsonResponse errorRsp, Request request) {
				stopLoadingBar("appTaskDiscard");
				// Error 10 shows the timeout dialog and keeps the screen open; -1 posts event 9
				// and closes; any other code only stops the bar and the screen stays.
				if (errorRsp.getErrorCode() == 10) {
					AppUtils.showNetTimeoutDialog(PlayTaskDetailActivity.this, "appTaskDiscard", 1, request);
					return;
				} else if (errorRsp.getErrorCode() == -1) {
					EventManager.getInstance().post(9, 1, 0, appId);
					closeScreen();
				}
			}
		});
	}

	/**
	 * Enabled means a red clickable button; disabled means a gray, unclickable one.
	 */
	private void setDownloadButtonEnabled(boolean enable) {
		if (enable) {
			downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
			downStatusView.setClickable(true);
		} else {
			downStatusView.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			downStatusView.setClickable(false);
		}
	}

	/**
	 * Callbacks do not compare the task's url with this screen's download, so they redraw this
	 * screen's button for whichever task they receive.
	 */
	private class TaskDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(DownloadTask task) {
			// Task status is reported with step 1 here, 2 on completion, 3 on install, and 4 when
			// completeTask launches the app.
			AppUtils.reportTaskStatus(taskType, 1, task.getTaskId());
		}

		@Override
		public void onProgress(DownloadTask task, long total, long done) {
			// The bar gets the permille value and the button shows text built from the same done
			// and total counts.
			int progress = AppUtils.downloadPermille(done, total);
			downStatusView.setText(AppUtils.downloadProgressText(done, total));
			downProgress.setProgress(progress);
		}

		@Override
		public void onDownloadReset(DownloadTask task) {
			downStatusView.setText("下载");
			downProgress.setVisibility(View.INVISIBLE);
			setDownloadButtonEnabled(true);
		}

		@Override
		public void onDownloadComplete(DownloadTask task) {
			if (taskInfo != null) {
				// Uses this screen's IDTask rather than the task's own id, so nothing is reported
				// before details have loaded.
				AppUtils.reportTaskStatus(taskType, 2, taskInfo.IDTask);
			}
			downProgress.setVisibility(View.INVISIBLE);
			downStatusView.setText("安装");
			setDownloadButtonEnabled(true);
		}

		@Override
		public void onInstallRequested(DownloadTask task) {
			// When a hold-install bitmap exists, it is shown in a dialog instead of installing at
			// once; the click handler makes the same choice for status 6.
			Bitmap bitmap = AppUtils.getHoldInstallBitmap();
			if (bitmap != null) {
				AppUtils.showHoldInstallDialog(PlayTaskDetailActivity.this, bitmap);
			} else {
				AppLoader.install(task.getUrl());
			}
		}

		@Override
		public void onInstalling(DownloadTask task) {
			downProgress.setVisibility(View.INVISIBLE);
			downStatusView.setText("安装中");
			// The button keeps its red background while installing but stops accepting clicks.
			downStatusView.setClickable(false);
			downStatusView.setBackgroundResource(R.drawable.selector_shape_red);
		}

		@Override
		public void onError(DownloadTask task, DownloadError error) {
			AppUtils.showDownloadResult(PlayTaskDetailActivity.this, task, error);
		}

		@Override
		public void onInstalled(final DownloadTask task, String packageName) {
			AppUtils.reportTaskStatus(taskType, 3, task.getTaskId());

			// Another download can install before this screen's details have loaded.
			if (task != null && taskInfo != null) {
				// The APK path is rebuilt from the file's parent directory and name before
				// cleanup.
				AppUtils.deleteApkAfterInstall(taskInfo.AppName, taskInfo.CredentialID, task.getLocalFile().getParent() + File.separator + task.getLocalFile().getName());
			}
			checkInstalledPackage(task.getPackageName());
		}

		@Override
		public void onAppReady(DownloadTask task) {
			// The permission tip appears only when the guide is needed; onResume hides it again.
			if (AppUtils.needsPermissionGuide()) {
				openTipView.setVisibility(View.VISIBLE);
			}
			downProgress.setVisibility(View.INVISIBLE);
			downStatusView.setText("试玩应用");
			setDownloadButtonEnabled(true);
		}

		public void onQueued(DownloadTask task) {
		}

		@Override
		public void onConnecting(DownloadTask task) {
		}

		public void onCancelled(DownloadTask task) {
		}

		public void onRemoved(DownloadTask task) {
		}

		@Override
		public void onOldVersionFound(DownloadTask task) {
		}

		public void onPackageChanged(DownloadTask task) {
			// Package changes are passed straight to the status helper to update the button text.
			taskStatusHelper.updateStatus(task.getPackageName());
		}
	}

	private class DownloadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The status is read on every click. 0 or 5 starts the download, 8 runs completeTask,
			// and 6 installs or shows the hold dialog; any other status does nothing.
			int fileStatus = AppLoader.getStatus(taskInfo.UrlDownload);
			Logger.debug("tag", "status:" + fileStatus);
			if (v.getId() == R.id.downStatus) {
				switch (fileStatus) {
				case 0:
				case 5:
					Logger.debug("tag", "start click");
					if (downProgress.getVisibility() == View.INVISIBLE) {
						downProgress.setVisibility(View.VISIBLE);
					}
					downStatusView.setClickable(false);
					// The background is cleared while downloading; onDownloadReset and
					// onDownloadComplete restore it through setDownloadButtonEnabled.
					downStatusView.setBackgroundResource(0);
					AppLoader.start(taskInfo.UrlDownload);
					break;
				case 8:
					completeTask();
					break;
				case 6:
					Bitmap bitmap = AppUtils.getHoldInstallBitmap();
					if (bitmap != null) {
						AppUtils.showHoldInstallDialog(PlayTaskDetailActivity.this, bitmap);
					} else {
						AppLoader.install(taskInfo.UrlDownload);
					}
					break;
				}
			}
		}
	}

	public void completeTask() {
		// The order matters: the record is saved and monitoring enabled before the app is
		// launched, so time spent in it is tracked. The launched package is stored in AppConfig
		// and the application is marked as being in the background.
		taskStatusHelper.updateStatus(taskInfo.CredentialID);
		AppUtils.reportTaskStatus(taskType, 4, taskInfo.IDTask);
		saveDotaskRecord();

		PackageUtils.launchApp(PlayTaskDetailActivity.this, taskInfo.CredentialID);
		AppConfig.launchedPackage = taskInfo.CredentialID;
		ZhuanApplication.getInstance().markBackground();

		// The task's Content text is toasted 1000 ms later, after the launched app has had time to
		// appear.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ToastHelper.getInstance().showText(taskInfo.Content, Toast.LENGTH_LONG);
			}
		}, 1000L);
	}

	private void autoStartDownload() {
		// A "1" flag is used once and then set to "0", so only the first showTaskInfo call can
		// auto-start. The 200 ms delayed performClick goes through DownloadClickListener like a
		// real tap.
		if (!TextUtils.isEmpty(autoDown) && autoDown.equals("1")) {
			autoDown = "0";
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					downStatusView.performClick();
				}
			}, 200L);
		}
	}

	@Override
	public void onEvent(int type, int arg1, int arg2, Object obj) {
		// Only events of type 2 for this screen's task type re-check the monitored task.
		if (type == 2 && arg1 == taskType) {
			startTaskIfNeeded(false);
		}
	}

	@Override
	public void onLogout() {
		super.onLogout();
		// On logout, a download in status 6 is handed to AppLoader.install.
		if (taskInfo != null && AppLoader.getStatus(taskInfo.UrlDownload) == 6) {
			AppLoader.install(taskInfo.UrlDownload);
		}
	}
}
