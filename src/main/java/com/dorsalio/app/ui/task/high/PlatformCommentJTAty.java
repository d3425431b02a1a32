/*
 * Shows one app task fetched from the server and walks the user through its steps: copy a comment,
 * start the task (download, install and launch the target app), then pick screenshots. isDataReady
 * reads the task id and type from the intent, initData binds views and registers with the event
 * bus and the downloader, and loadData posts the detail request whose success feeds
 * showTaskDetail. The downloader callbacks drive the start button and progress bar, while onEvent
 * unlocks the screenshot button. The qualified and taskStarted flags, set by clicks, events and
 * the monitored record, decide which arrow animates and which buttons respond. closeScreen and
 * onDestroy undo both registrations.
 */
package com.dorsalio.app.ui.task.high;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.google.gson.Gson;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.dotask.TaskInfo;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlatformCommentJTAty extends BaseActivity implements DownloadListener, EventListener {

	/**
	 * Created in isDataReady, so it exists only when that method returned true; launchTargetApp
	 * uses it to post a delayed toast.
	 */
	private Handler handler;
	private String appId;
	/**
	 * Null until the appTaskDetail request succeeds; discardTask, closeScreen, onRestart, onLogout
	 * and onPackageInstalled check it, while the click listener is attached only after it is set.
	 */
	private tagTaskDetailInfo taskDetail;
	/**
	 * Parsed from the taskType string extra, sent as ForAppTaskType, and compared with the
	 * monitored record and with incoming events.
	 */
	private int taskType;

	private ScrollView rootScroll;
	private ImageView iconView;
	private TextView nameView;
	private TextView goldText;
	private TextView tipText;
	private ImageView lineView;
	private TextView stepText;
	private TextView exampleButton;
	private TextView copyButton;
	private TextView startButton;
	private TextView choicePicButton;
	private ImageView arrowView1;
	private ImageView arrowView2;
	private ImageView arrowView3;
	private ProgressBar downloadProgress;

	/**
	 * Filled in showTaskDetail only from DemoPicList entries with a non-empty Src and positive
	 * height and width.
	 */
	private List<PicViewerItem> demoPics;

	/**
	 * Loaded once in initData and reused for whichever arrow marks the current step.
	 */
	private TranslateAnimation slideAnimation;
	/**
	 * Set by the first start click; before that, download callbacks leave the start button text
	 * alone and onRestart does nothing.
	 */
	private boolean taskStarted;
	/**
	 * Created lazily by the first example click and given first chance at the back key in
	 * onBackPressed.
	 */
	private PicViewer picViewer;
	/**
	 * True once enough usage is recorded, found either by isDotaskQualified in showTaskDetail or
	 * by enableChoicePic; it unlocks the screenshot button and stops copying from animating the
	 * second arrow.
	 */
	private boolean qualified;

	@Override
	protected boolean isDataReady() {
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
			String taskTypeStr = getIntent().getStringExtra("taskType");
			// Both extras must be non-empty strings, otherwise the screen reports its data as not
			// ready.
			if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taskTypeStr)) {
				return false;
			}
			taskType = Integer.valueOf(taskTypeStr);
			handler = new Handler();
			return true;
		}
		return false;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// These two registrations are paired with unregistration in both closeScreen and
		// onDestroy.
		setContentView(R.layout.activity_platform_commentjt);
		EventManager.getInstance().register(this);
		AppLoader.register(this);
		ViewTitle viewTitle = findViewById(R.id.title);
		viewTitle.setup(this, "放弃", "应用任务详情");
		rootScroll = findViewById(R.id.rootContainer);
		// The content stays hidden until showTaskDetail has data to fill it.
		rootScroll.setVisibility(View.INVISIBLE);
		iconView = findViewById(R.id.icon);
		nameView = findViewById(R.id.name);
		goldText = findViewById(R.id.rmb);
		tipText = findViewById(R.id.taskTip);
		lineView = findViewById(R.id.line);
		stepText = findViewById(R.id.taskStep);
		exampleButton = findViewById(R.id.example);
		copyButton = findViewById(R.id.copyComments);
		startButton = findViewById(R.id.taskStart);
		choicePicButton = findViewById(R.id.choicePic);
		arrowView1 = findViewById(R.id.arrow1);
		arrowView2 = findViewById(R.id.arrow2);
		arrowView3 = findViewById(R.id.arrow3);
		downloadProgress = findViewById(R.id.downProgress);
		slideAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translateh);
	}

	@Override
	protected void loadData() {
		// The key "appTaskDetail" and the value 1 are passed again to the timeout dialog on
		// failure, together with the original request.
		startLoadingBar("appTaskDetail", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		params.put("ForAppTaskType", taskType + "");
		HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {

			@Override
			public void onSuccess(JSONObject json) {
				stopLoadingBar();
				tagTaskDetailInfo taskDetailInfo = JsonParser.fromJson(json, tagTaskDetailInfo.class);
				// A parse that yields null shows an error toast and leaves the content hidden.
				if (taskDetailInfo != null) {
					showTaskDetail(taskDetailInfo);
				} else {
					ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(JsonResponse response, Request request) {
				stopLoadingBar();
				// Only error code 10 gets a dialog; any other failure just stops the loading bar
				// and leaves the screen hidden.
				if (response.getErrorCode() == 10) {
					AppUtils.showNetTimeoutDialog(PlatformCommentJTAty.this, "appTaskDetail", 1, request);
				}
			}
		});
	}

	private void showTaskDetail(tagTaskDetailInfo taskDetailInfo) {
		taskDetail = taskDetailInfo;
		rootScroll.setVisibility(View.VISIBLE);
		ImageLoader.display(taskDetail.Logo, iconView, new ImageLoadListener() {

			@Override
			public void onLoadComplete(String url, View v, Bitmap bitmap) {
				// The bitmap is set explicitly on completion; a failed load leaves the icon view
				// unchanged.
				iconView.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadFailed(String url, View v, String failCause) {
			}
		});
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskDetail.Title));
		goldText.setText(taskDetail.Gold);
		// An empty Tips hides both the tip text and its divider line.
		if (!TextUtils.isEmpty(taskDetail.Tips)) {
			tipText.setText(taskDetail.Tips);
		} else {
			tipText.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		stepText.setText(Html.fromHtml(taskDetail.Content));
		demoPics = new ArrayList<PicViewerItem>();
		boolean hasDemo = false;
		// Entries failing the checks are skipped, so for example two entries where one has High 0
		// give one item and still show the example button.
		if (taskDetail.DemoPicList != null && taskDetail.DemoPicList.size() > 0) {
			int len = taskDetail.DemoPicList.size();
			for (int i = 0; i < len; i++) {
				tagPic demo = taskDetail.DemoPicList.get(i);
				if (demo != null && !TextUtils.isEmpty(demo.Src) && demo.High > 0 && demo.Width > 0) {
					PicViewerItem item = new PicViewerItem();
					item.url = demo.Src;
					item.height = demo.High;
					item.width = demo.Width;
					demoPics.add(item);
					hasDemo = true;
				}
			}
		}
		if (hasDemo) {
			exampleButton.setVisibility(View.VISIBLE);
		} else {
			exampleButton.setVisibility(View.GONE);
		}
		copyButton.setText("复制评论");
		startButton.setText("开始任务");
		downloadProgress.setProgress(0);
		downloadProgress.setVisibility(View.INVISIBLE);
		// The task is registered with the downloader as soon as details arrive, before any click,
		// so getStatus in handleDownloadAction has an entry for this URL.
		DownloadTask downloadTask = new DownloadTask(taskDetail.MarketInfo.DownloadUrl)
				.setPackageName(taskDetail.MarketInfo.PackageName).setCredentialId(taskDetail.CredentialID)
				.setTaskId(taskDetail.IDTask).setAutoInstall(true);
		AppLoader.enqueue(downloadTask);

		TaskClickListener clickListener = new TaskClickListener();
		exampleButton.setOnClickListener(clickListener);
		copyButton.setOnClickListener(clickListener);
		startButton.setOnClickListener(clickListener);
		choicePicButton.setOnClickListener(clickListener);

		// The time limit, screenshot directories and larger-shot flag are stored in shared
		// AppConfig fields rather than on this activity.
		AppConfig.timeLimit = taskDetail.TimeLimit;
		if (!TextUtils.isEmpty(taskDetail.NoticeMsg)) {
			showNoticeDialog(taskDetail.NoticeMsg);
		}
		AppConfig.screenshotDirs = taskDetail.ScreenshotsDir;
		AppConfig.allowLargerShot = isModelVersionSupported(taskDetail.limitList);

		// the monitored app has already been used long enough
		if (isDotaskQualified()) {
			qualified = true;
		}
		// Four layouts follow from two facts. Without GoodContent the copy step is dropped and
		// start is enabled at once; with it, start is enabled only when already qualified. When
		// qualified, arrow3 animates and the screenshot button is red and clickable; otherwise
		// that button is grey and unclickable, and arrow2 (no comment) or arrow1 (comment to copy)
		// marks the next step.
		if (TextUtils.isEmpty(taskDetail.GoodContent)) {
			// no comment to copy: skip straight to the start step
			copyButton.setVisibility(View.GONE);
			arrowView1.setVisibility(View.GONE);
			updateStartButton(true);

			if (qualified) {
				arrowView2.setVisibility(View.INVISIBLE);
				arrowView3.setVisibility(View.VISIBLE);
				arrowView3.startAnimation(slideAnimation);
				choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
				choicePicButton.setClickable(true);
			} else {
				arrowView2.setVisibility(View.VISIBLE);
				arrowView2.startAnimation(slideAnimation);
				arrowView3.setVisibility(View.INVISIBLE);
				choicePicButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
				choicePicButton.setClickable(false);
			}
		} else {
			if (qualified) {
				arrowView1.setVisibility(View.INVISIBLE);
				arrowView2.setVisibility(View.INVISIBLE);
				updateStartButton(true);
				arrowView3.setVisibility(View.VISIBLE);
				arrowView3.startAnimation(slideAnimation);
				choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
				choicePicButton.setClickable(true);
			} else {
				arrowView1.startAnimation(slideAnimation);
				updateStartButton(false);
				arrowView2.setVisibility(View.INVISIBLE);
				arrowView3.setVisibility(View.INVISIBLE);
				choicePicButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
				choicePicButton.setClickable(false);
			}
		}
	}

	private void showNoticeDialog(String msg) {
		final DialogHelper dialog = new DialogHelper(PlatformCommentJTAty.this);
		// Back and the button both only dismiss, so the notice never blocks the task.
		dialog.createDialog(1, new DialogCallback() {

			@Override
			public void onBackPressed() {
				dialog.dismiss();
			}

			@Override
			public void onButtonClick() {
				dialog.dismiss();
			}
		});
		dialog.showRefusePicTip(msg);
		dialog.show();
	}

	private void updateStartButton(boolean enabled) {
		// Background and clickability change together here; onProgress and onInstalling set
		// clickability without going through this method.
		if (enabled) {
			startButton.setBackgroundResource(R.drawable.selector_shape_red);
			startButton.setClickable(true);
		} else {
			startButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
			startButton.setClickable(false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After the user returns from another app, a started task shows the continue label, start
		// becomes clickable again, and the downloader is asked to refresh this URL's status.
		if (taskStarted) {
			startButton.setText("继续任务");
			startButton.setClickable(true);
			if (taskDetail != null && taskDetail.MarketInfo != null) {
				AppLoader.refreshStatus(taskDetail.MarketInfo.DownloadUrl);
			}
		}
	}

	private void handleDownloadAction() {
		int state = AppLoader.getStatus(taskDetail.MarketInfo.DownloadUrl);
		Logger.debug("tag", "state===" + state);
		// Only states 0, 5, 6 and 8 act: 0 or 5 start the download and show the bar, 6 installs, 8
		// launches the app, and any other state makes the click do nothing.
		if (state == 0 || state == 5) {
			AppLoader.start(taskDetail.MarketInfo.DownloadUrl);
			if(downloadProgress.getVisibility()== View.INVISIBLE){
				downloadProgress.setVisibility(View.VISIBLE);
			}
			startButton.setClickable(false);
			// Removing the background marks the button busy; onDownloadStart, onDownloadComplete
			// or onDownloadReset restore it through updateStartButton.
			startButton.setBackgroundResource(0);
			return;
		}
		if (state == 6) {
			// When a hold-install bitmap exists, the dialog is shown instead of installing, and
			// the same check runs in onInstallRequested so both paths behave alike.
			Bitmap bitmap = AppUtils.getHoldInstallBitmap();
			if (bitmap != null) {
				AppUtils.showHoldInstallDialog(this, bitmap);
				return;
			}
			AppLoader.install(taskDetail.MarketInfo.DownloadUrl);
			return;
		}
		if (state == 8) {
			launchTargetApp();
		}
	}

	private void launchTargetApp() {
		// Status 4 is reported and the monitor record saved before leaving, so the new record's
		// openTime is the launch time.
		AppUtils.reportTaskStatus(taskType, 4, taskDetail.IDTask);
		saveDotaskRecord();
		// The market page is tried only when JumpDetail is non-zero; a zero value or a false
		// result from openMarket falls back to launching the package directly.
		if (taskDetail.MarketInfo.JumpDetail == 0
				|| !AppUtils.openMarket(this, taskDetail.MarketInfo.PackageName, taskDetail.CredentialID)) {
			PackageUtils.launchApp(this, taskDetail.MarketInfo.PackageName);
		}
		// The reminder toast is posted 1000 ms after the launch, on the handler built in
		// isDataReady.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ToastHelper.getInstance().showText("请按任务要求截图", Toast.LENGTH_LONG);
			}
		}, 1000);
	}

	private boolean isDotaskQualified() {
		TaskInfo currentTaskInfo = MonitorManager.getInstance().getCurrentTask();
		if (currentTaskInfo == null || !currentTaskInfo.taskId.equals(taskDetail.IDTask)
				|| currentTaskInfo.taskType != taskType) {
			return false;
		}

		// Qualified only when the monitored task is this task, its used time has reached this
		// task's OpenTime and its state is 1; no current task or another one counts as not
		// qualified, so the screenshot step stays locked.
		if (currentTaskInfo.experienceTime >= taskDetail.OpenTime && currentTaskInfo.status == 1) {
			// For example, with OpenTime 180, a record with experienceTime 200 and status 1
			// qualifies, while experienceTime 150 does not.
			return true;
		}
		return false;
	}

	private void saveDotaskRecord() {
		TaskInfo currentTaskInfo = MonitorManager.getInstance().getCurrentTask();
		int lastUseTime = 0;
		// Usage already counted for this same task id and type is carried over, so relaunching
		// keeps the count; a record for any other task restarts it at 0.
		if (currentTaskInfo != null && currentTaskInfo.taskId.equals(taskDetail.IDTask)
				&& currentTaskInfo.taskType == taskType) {
			lastUseTime = currentTaskInfo.experienceTime;
		}
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.taskId = taskDetail.IDTask;
		taskInfo.experienceTime = lastUseTime;
		taskInfo.taskName = taskDetail.AppName;
		taskInfo.gold = taskDetail.Gold;
		taskInfo.taskType = taskType;
		taskInfo.openTime = System.currentTimeMillis();
		taskInfo.requiredTime = taskDetail.OpenTime;
		taskInfo.packageName = taskDetail.MarketInfo.PackageName;
		// Status goes back to 0 on each launch, and isDotaskQualified needs 1, so the screenshot
		// step stays locked until the record's status becomes 1 again.
		taskInfo.status = 0;
		// This replaces whatever task was monitored before and turns monitoring on.
		MonitorManager.getInstance().setCurrentTask(taskInfo);
		MonitorManager.getInstance().enableMonitor();
	}

	private void discardTask() {
		if (taskDetail != null) {
			// The download is cancelled before the server call, so it stays cancelled even if the
			// discard request fails.
			AppLoader.cancel(taskDetail.MarketInfo.DownloadUrl);
		}
		startLoadingBar("appTaskDiscard", 1);
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		params.put("ForAppTaskType", taskType + "");
		HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {

			@Override
			public void onSuccess(JSONObject json) {
				stopLoadingBar("appTaskDiscard");
				// Success posts event type 7 with appId and closes; on failure, code -1 posts type
				// 9 and also closes, code 10 offers the timeout dialog, and other codes leave the
				// screen open.
				EventManager.getInstance().post(7, 3, 0, appId);
				closeScreen();
			}

			@Override
			public void onFailure(JsonResponse response, Request request) {
				stopLoadingBar("appTaskDiscard");
				if (response.getErrorCode() == 10) {
					AppUtils.showNetTimeoutDialog(PlatformCommentJTAty.this, "appTaskDiscard", 1, request);
				} else if (response.getErrorCode() == -1) {
					EventManager.getInstance().post(9, 3, 0, appId);
					closeScreen();
				}
			}
		});
	}

	/**
	 * Only an install of this task's package counts; it reports status 3 and launches immediately.
	 * Before the detail has arrived there is no task to match.
	 */
	private void onPackageInstalled(String packageName) {
		if (taskDetail != null && packageName.equals(taskDetail.MarketInfo.PackageName)) {
			AppUtils.reportTaskStatus(taskType, 3, taskDetail.IDTask);
			launchTargetApp();
		}
	}

	@Override
	public void onDownloadStart(DownloadTask downloadTask) {
		// Before a start click the button state follows the step layout, so only a started task is
		// re-enabled here; status 1 is reported either way.
		if (taskStarted) {
			updateStartButton(true);
		}
		AppUtils.reportTaskStatus(taskType, 1, downloadTask.getTaskId());
	}

	@Override
	public void onProgress(DownloadTask downloadTask, long total, long currentLength) {
		// Start stays unclickable while bytes arrive, and the label shows progress text only after
		// a start click.
		startButton.setClickable(false);
		int progress = AppUtils.downloadPermille(currentLength, total);
		if (taskStarted) {
			startButton.setText(AppUtils.downloadProgressText(currentLength, total));
		}
		downloadProgress.setProgress(progress);
	}

	@Override
	public void onDownloadReset(DownloadTask downloadTask) {
		// A reset offers the continue label and hides the bar only for a started task, but start
		// is re-enabled in every case.
		if (taskStarted) {
			startButton.setText("继续任务");
			downloadProgress.setVisibility(View.INVISIBLE);
		}
		updateStartButton(true);
	}

	public void onDownloadAborted(DownloadTask downloadTask) {
	}

	@Override
	public void onDownloadComplete(DownloadTask downloadTask) {
		downloadProgress.setVisibility(View.INVISIBLE);
		updateStartButton(true);
		// Status 2 is reported with the downloader's task id, which showTaskDetail set to IDTask.
		AppUtils.reportTaskStatus(taskType, 2, downloadTask.getTaskId());
	}

	public void onDownloadStopped(DownloadTask downloadTask) {
	}

	@Override
	public void onInstallRequested(DownloadTask downloadTask) {
		Bitmap bitmap = AppUtils.getHoldInstallBitmap();
		if (bitmap != null) {
			AppUtils.showHoldInstallDialog(this, bitmap);
			return;
		}
		// Without a hold-install bitmap the install runs straight away for the callback's own URL.
		AppLoader.install(downloadTask.getUrl());
	}

	@Override
	public void onInstalling(DownloadTask downloadTask) {
		// The button shows the red background but refuses clicks until installation ends.
		downloadProgress.setVisibility(View.INVISIBLE);
		// 正在安装
		startButton.setText("安装中");
		startButton.setBackgroundResource(R.drawable.selector_shape_red);
		startButton.setClickable(false);
	}

	@Override
	public void onError(DownloadTask downloadTask, DownloadError taskError) {
		AppUtils.showDownloadResult(this, downloadTask, taskError);
	}

	@Override
	public void onInstalled(DownloadTask downloadTask, String packageName) {
		// Install events for other packages are passed through too and filtered by
		// onPackageInstalled.
		onPackageInstalled(packageName);
	}

	@Override
	public void onOldVersionFound(DownloadTask downloadTask) {

	}

	@Override
	public void onAppReady(DownloadTask downloadTask) {

	}

	public void onDownloadCancelled(DownloadTask downloadTask) {
		// Hides the bar and re-enables start, the same result as a completed download.
		downloadProgress.setVisibility(View.INVISIBLE);
		updateStartButton(true);
	}

	@Override
	public void onConnecting(DownloadTask downloadTask) {

	}

	public void onDownloadPaused(DownloadTask downloadTask) {

	}

	/**
	 * One listener serves all four buttons, dispatching by view id; it is attached only in
	 * showTaskDetail, so taskDetail is set whenever it runs.
	 */
	class TaskClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.copyComments) {
				// Copying ends the first step: arrow1 stops, start becomes clickable, and arrow2
				// points at start unless screenshots are already unlocked.
				arrowView1.clearAnimation();
				arrowView1.setVisibility(View.GONE);
				AppUtils.copyToClipboard(taskDetail.GoodContent, "复制评论成功，点击【开始任务】");
				updateStartButton(true);
				if (!qualified) {
					arrowView2.setVisibility(View.VISIBLE);
					arrowView2.startAnimation(slideAnimation);
				}
			} else if (v.getId() == R.id.taskStart) {
				// The flag is set before acting so the download callbacks that follow update the
				// start button text.
				taskStarted = true;
				handleDownloadAction();
			} else if (v.getId() == R.id.choicePic) {
				// A quick repeat click returns early and opens no second picker.
				if (AppUtils.isFastRepeatClick()) {
					return;
				}
				tagChoicePicModel choicePicModel = new tagChoicePicModel();
				// The picker is opened with request code 1, and a RESULT_OK for that code closes
				// this screen in onActivityResult.
				choicePicModel.from = 4;
				choicePicModel.IDTask = taskDetail.IDTask;
				choicePicModel.IDJT = taskDetail.IDJT;
				choicePicModel.SubmitTip = taskDetail.SubmitTip;
				choicePicModel.JTNum = taskDetail.JTNum;
				choicePicModel.DemoPicList = taskDetail.DemoPicList;
				choicePicModel.OtherInfo = taskDetail.OtherInfo;
				final Gson gson = new Gson();
				String jsonStr = gson.toJson(choicePicModel);
				Bundle bundle = new Bundle();
				bundle.putString("data", jsonStr);
				ActivityNavigator.startForResult(PlatformCommentJTAty.this, ChoicePicActivity.class,
						1, bundle);
			} else if (v.getId() == R.id.example) {
				// The first click only constructs the viewer at index 0 with the screen size;
				// later clicks reuse it through show(0).
				if (picViewer == null) {
					picViewer = new PicViewer(PlatformCommentJTAty.this, demoPics, 0, AppConfig.screenWidth,
							AppConfig.screenHeight);
				} else {
					picViewer.show(0);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open picture viewer consumes back first; otherwise the discard dialog appears.
		if (picViewer != null && picViewer.handleBack()) {
			return;
		}
		onBack();
	}

	@Override
	public void onBack() {
		final DialogHelper dialog = new DialogHelper(this);
		// The left button discards the task on the server; the right one only dismisses the
		// dialog.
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
		dialog.showTaskInstalledOrLimited(false, false);
		dialog.show();
	}

	@Override
	public void closeScreen() {
		// The downloader and event listeners are dropped, the download is cancelled and the
		// monitored task reset before the screen finishes.
		AppLoader.unregister(this);
		EventManager.getInstance().unregister(this);
		if (taskDetail != null) {
			AppLoader.cancel(taskDetail.MarketInfo.DownloadUrl);
		}
		MonitorManager.getInstance().reset();
		ActivityNavigator.finish(this);
	}

	@Override
	protected void onDestroy() {
		// A screen closed otherwise (the logout closes every screen) stops listening as well.
		AppLoader.unregister(this);
		EventManager.getInstance().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onEvent(int type, int taskType, int arg2, Object obj) {
		// Only event type 2 carrying this screen's task type unlocks screenshots; arg2 and obj are
		// not checked.
		if (type == 2 && taskType == this.taskType) {
			enableChoicePic();
		}
	}

	/**
	 * Reaches the same state as the qualified layouts in showTaskDetail, except that arrow1 always
	 * ends up gone and arrow2 invisible.
	 */
	private synchronized void enableChoicePic() {
		qualified = true;
		arrowView1.clearAnimation();
		arrowView1.setVisibility(View.GONE);
		arrowView2.clearAnimation();
		arrowView2.setVisibility(View.INVISIBLE);
		arrowView3.setVisibility(View.VISIBLE);
		arrowView3.startAnimation(slideAnimation);
		choicePicButton.setBackgroundResource(R.drawable.selector_shape_red);
		choicePicButton.setClickable(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the screenshot picker, and its RESULT_OK ends this task screen.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			closeScreen();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLogout() {
		super.onLogout();
		if (taskDetail != null) {
			int downloadState = AppLoader.getStatus(taskDetail.MarketInfo.DownloadUrl);
			// On logout, a download already in state 6 still has its install started.
			if (downloadState == 6) {
				AppLoader.install(taskDetail.MarketInfo.DownloadUrl);
			}
		}
	}
}
