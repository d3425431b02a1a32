/*
 * Shows one screenshot task fetched from the server and lets the user submit a screenshot for it.
 * loadData posts the IDs from the intent to appTaskJtDetail. showTaskDetail then fills the views,
 * stores the task's time limit, screenshot folders and larger-shot rule in AppConfig, and only
 * then wires the buttons. The choose button opens PicTaskFilterActivity with request code 2, which
 * reads those AppConfig values. onActivityResult decodes and rotates the returned file, saves a
 * copy with saveScreenshot and shows it in a ViewShotSuccess.
 */
package com.dorsalio.app.ui.task.jt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.crop.PicSelectHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewShotSuccess;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PicTaskGalleryAty extends BaseActivity implements View.OnClickListener {

	private String appId;
	private String jtId;
	
	private ScrollView contentScroll;
	
	private TextView nameView;
	private ImageView iconView;
	private TextView rmbView;
	private TextView stepView;
	private TextView exampleView;
	private Button choosePicButton;
	
	/**
	 * Null until the detail request succeeds. The buttons whose handlers read it are wired in
	 * showTaskDetail only after it is set.
	 */
	private tagTaskDetailInfo taskDetail;
	
	private PicViewer picViewer;
	private ViewShotSuccess successView;
	
	/**
	 * Decoded and rotated screenshot, kept between onActivityResult and saveScreenshot, which
	 * writes it out.
	 */
	private Bitmap shotBitmap;

	@Override
	protected boolean isDataReady() {
		// Either ID alone is enough; the screen refuses to open only when both are empty or there
		// is no intent.
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("appId");
			jtId = getIntent().getStringExtra("jtId");
			if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(jtId)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_taskpic_gallery);
		
		ViewTitle title = findViewById(R.id.title);
		title.setup(this, "", "深度任务详情");
		contentScroll = findViewById(R.id.rootContainer);
		// Hidden until showTaskDetail has data to show.
		contentScroll.setVisibility(View.INVISIBLE);
		nameView = findViewById(R.id.name);
		iconView = findViewById(R.id.icon);
		rmbView = findViewById(R.id.rmb);
		stepView = findViewById(R.id.taskStep);
		exampleView = findViewById(R.id.example);
		choosePicButton = findViewById(R.id.choosePic);
		LinearLayout containerLL=findViewById(R.id.containerLL);
		// Screens 480 pixels wide or narrower get 25dp of side padding.
		if(AppConfig.screenWidth<=480){
			int padding= DisplayUtils.dpToPx(25.0f);
			containerLL.setPadding(padding,0,padding,0);
		}
	}

	@Override
	protected void loadData() {
		startLoadingBar("appTaskJtDetail", 2);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("IDTask", appId);
		params.put("IDJT", jtId);
		// Only error code 10 brings up the timeout dialog; any other failure just stops the
		// loading bar.
		HttpFacade.post(ApiConfig.baseUrl + "appTaskJtDetail", params, new JsonCallback() { // 请求数据

			@Override
			public void onSuccess(JSONObject json) {
				stopLoadingBar();
				tagTaskDetailInfo info = JsonParser.fromJson(json, tagTaskDetailInfo.class);
				// On a parse failure the content stays hidden and the buttons stay unwired.
				if (info == null) {
					ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);// 数据解析失败
				} else {
					showTaskDetail(info);
				}
			}

			@Override
			public void onFailure(JsonResponse response, Request request) {
				stopLoadingBar();
				if (response.getErrorCode() == 10) {
					AppUtils.showNetTimeoutDialog(PicTaskGalleryAty.this, "appTaskJtDetail", 2, request);
				}
			}
		});
	}
	
	private void showTaskDetail(tagTaskDetailInfo detailInfo) {
		taskDetail = detailInfo;
		// PicTaskFilterActivity.scanImages reads these globals, so they must be set before the
		// choose button gets its listener below.
		AppConfig.timeLimit = taskDetail.TimeLimit;
		AppConfig.screenshotDirs = taskDetail.ScreenshotsDir;
		AppConfig.allowLargerShot = isModelVersionSupported(taskDetail.limitList);
		contentScroll.setVisibility(View.VISIBLE);
		ImageLoader.display(taskDetail.Logo, null, new ImageLoadListener(){
			@Override
			public void onLoadFailed(String imageUri, View view, String reason) {
				
			}
			@Override
			public void onLoadComplete(String imageUri, View view, Bitmap bitmap) {
				iconView.setImageBitmap(bitmap);
			}
		});
		nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskDetail.Title));
		rmbView.setText(taskDetail.Gold);
		stepView.setText(Html.fromHtml(taskDetail.Content));
		choosePicButton.setOnClickListener(this);
		exampleView.setOnClickListener(this);
		// Hiding the example link when there are no demo pictures keeps onClick from reading a
		// null or empty DemoPicList.
		if (taskDetail.DemoPicList == null || taskDetail.DemoPicList.size() < 1) {
			exampleView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(taskDetail.NoticeMsg)) {
			showNoticeDialog(taskDetail.NoticeMsg);
		}
	}
	
	private void showNoticeDialog(String msg) {
		final DialogHelper dialog = new DialogHelper(this);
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
		dialog.showRefuseSdTip(msg);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Code 2 matches the request started in onClick. An empty path is how
			// PicTaskFilterActivity reports that nothing was picked.
			if (requestCode == 2) {
				String path = data.getExtras().getString("path");
				if (!TextUtils.isEmpty(path)) {
					shotBitmap = loadRotatedBitmap(path,data.getExtras().getInt("rotate"));
					if (shotBitmap == null) { // 无法获取图片资源
						ToastHelper.getInstance().showResource(R.string.get_picresource_fail, Toast.LENGTH_SHORT);
					} else {
						String tempPicPath = saveScreenshot();
						// An empty path from saveScreenshot means the copy could not be written.
						if (TextUtils.isEmpty(tempPicPath)) {
							ToastHelper.getInstance().showText("保存图片失败，请重新截图", Toast.LENGTH_SHORT);
						}else {
							// Created once with the submit tip and first demo picture, then reused
							// for later shots.
							if (successView == null) {
								// Without a demo picture the view hides its example box.
								successView = new ViewShotSuccess(this, taskDetail.SubmitTip, taskDetail.DemoPicList == null
										|| taskDetail.DemoPicList.isEmpty() ? null : taskDetail.DemoPicList.get(0));
							}
							successView.show(3, shotBitmap, tempPicPath, taskDetail.IDTask,
									taskDetail.IDJT, 0);
						}
					}
				}
			}
		}
	}

	private Bitmap loadRotatedBitmap(String path, int imgRotate) {
		Bitmap bitmap = null;
		// Screens taller than 1280 use BitmapUtils.decodeSampled with 2 instead of a full decode.
		// A positive rotation, 90 from the filter screen, is then applied to the decoded bitmap.
		if (AppConfig.screenHeight > 1280) {
			bitmap = BitmapUtils.decodeSampled(path, 2);
		} else {
			bitmap = BitmapUtils.decodeFile(path);
		}
		if (bitmap != null && imgRotate > 0) {
			bitmap = PicSelectHelper.rotateBitmap(imgRotate, bitmap);
		}
		return bitmap;
	}

	@Override
	public void onBackPressed() {
		// Back first goes to the picture viewer if it consumes it, then closes the success view,
		// and only then finishes.
		if (picViewer != null && picViewer.handleBack()) {
			return;
		}
		if (successView != null && successView.isShowing()) {
			successView.dismiss();
			return;
		}
		onBack();
	}

	@Override
	public void onBack() {
		closeScreen();
	}

	@Override
	public void closeScreen() {
		ActivityNavigator.finish(this);
	}

	public String saveScreenshot() {
		String name = PicSelectHelper.generateTempName();
		int compressSize = 100;
		// The value passed to saveBitmap is 200 on screens taller than 1280 and 100 otherwise.
		if (AppConfig.screenHeight > 1280) {
			compressSize = 200;
		}
		return PicSelectHelper.saveBitmap(name, shotBitmap, compressSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choosePic:
			ActivityNavigator.startForResult(this, PicTaskFilterActivity.class,2, null);
			break;
		case R.id.example:
			// The viewer is built from DemoPicList on the first click, starting at picture 0;
			// later clicks reuse it with show(0).
			if (picViewer == null) {
				List<PicViewerItem> picViewerItems = new ArrayList<>();
				int size = taskDetail.DemoPicList.size();
				for (int i = 0; i < size; i++) {
					tagPic demoPic = taskDetail.DemoPicList.get(i);
					PicViewerItem picViewerItem = new PicViewerItem();
					picViewerItem.url = demoPic.Src;
					picViewerItem.height = demoPic.High;
					picViewerItem.width = demoPic.Width;
					picViewerItems.add(picViewerItem);
				}
				picViewer = new PicViewer(this, picViewerItems, 0, AppConfig.screenWidth, AppConfig.screenHeight);
			} else {
				picViewer.show(0);
			}
			break;
		default:
			break;
		}
	}

}
