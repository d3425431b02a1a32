/*
 * Loads an app task's details from the appTaskDetail endpoint and shows the task's page in an
 * embedded web view, where the user captures the live window as proof. On a shotPic tap, onClick
 * checks that the current URL contains JTUrl_Allow and then calls takeScreenshot. takeScreenshot
 * crops the window's drawing cache below the status bar, saves it as a JPEG and leaves the crop in
 * screenshotBitmap, and onClick passes that bitmap and the saved path to a reusable
 * ViewShotSuccess panel with the task ids. The capturing flag and a fast-click check stop
 * overlapping captures. Back presses close the sample viewer first, then the success panel, and
 * only then ask whether to discard the task.
 */
package com.dorsalio.app.ui.task.high;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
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
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.crop.PicSelectHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewShotSuccess;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.view.ViewWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HighPicTaskWebShotAty extends BaseActivity implements View.OnClickListener {
    private RelativeLayout containerLayout;
    private Button prePageButton;
    private ViewWeb webView;
    private String appId;
    private String taskType;
    private tagTaskDetailInfo taskDetail;
    private PicViewer picViewer;
    private ViewShotSuccess shotSuccessView;
    /**
     * Cropped bitmap from the latest capture; onClick reads it right after takeScreenshot returns,
     * and each capture replaces it.
     */
    private Bitmap screenshotBitmap;
    private Button exampleButton;
    /**
     * True only while takeScreenshot runs; onClick ignores shotPic taps while it is set.
     */
    private boolean capturing;

    @Override
    protected boolean isDataReady() {
        Intent intent = getIntent();
        if(intent != null) {
            appId = intent.getStringExtra("appId");
            taskType = intent.getStringExtra("taskType");
            // Returns false only when both extras are missing or empty; one non-empty value is
            // enough to continue.
            return !(TextUtils.isEmpty(appId) && TextUtils.isEmpty(taskType));
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_taskpic_shotweb);
        containerLayout = findViewById(R.id.containerRL);
        RelativeLayout refreshLayout = findViewById(R.id.refresh);
        // The container stays invisible until showTaskDetail reveals it after a successful parse.
        containerLayout.setVisibility(View.INVISIBLE);

        ViewTitle titleView = findViewById(R.id.title);
        titleView.setup(this, "放弃", "应用任务详情");
        webView = findViewById(R.id.viewWeb);
        exampleButton = findViewById(R.id.example);
        Button shotBtn = findViewById(R.id.shotPic);
        prePageButton = findViewById(R.id.prePage);
        prePageButton.setVisibility(View.INVISIBLE);

        exampleButton.setOnClickListener(this);
        shotBtn.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }

    /**
     * Returns the saved JPEG path, or an empty string after a toast when the cache bitmap is
     * missing, the crop is null or saving fails; onClick treats an empty path as no capture.
     */
    @SuppressLint("NewApi")
    private String takeScreenshot() {
        capturing = true;
        String picPath = "";
        View view = getWindow().getDecorView();
        // Enabling and building the drawing cache renders the whole decor view, status bar
        // included, into one bitmap.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // frame.top, the top of the visible display frame, serves as the status bar height.
            // For example, a 1080x2340 cache with top 80 is cropped to 1080x2260, starting at row
            // 80.
            int statusBarHeight = frame.top;
            screenshotBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(),
                    bitmap.getHeight() - statusBarHeight);
            view.setDrawingCacheEnabled(false);
            if(screenshotBitmap != null) {
                // len is the in-memory size, row bytes times rows, not the file size. For example,
                // at 4 bytes per pixel a 1080-pixel row takes 4320 bytes, and 2260 rows give
                // 9,763,200 bytes, about 9534 KB.
                int len = screenshotBitmap.getRowBytes() * screenshotBitmap.getHeight();
                int quality = 70;
                // tall screenshots larger than 1536 KB get a different quality setting
                if (screenshotBitmap.getHeight() > 1280 && len/1024 > 1536) {
                    quality = 150;
                }
                // The file name is fixed, so every capture passes PicSelectHelper.saveBitmap the
                // same name.
                String fileName = "okzhuanwebscreenshot.jpg";
                picPath = PicSelectHelper.saveBitmap(fileName, screenshotBitmap, quality);
                if(TextUtils.isEmpty(picPath)) {
                    ToastHelper.getInstance().showText("截图保存失败请重试", Toast.LENGTH_SHORT);
                }
            } else {
                ToastHelper.getInstance().showText("截图失败请重试", Toast.LENGTH_SHORT);
            }
            // The cache bitmap is recycled after the crop, while screenshotBitmap is kept for the
            // success panel.
            bitmap.recycle();
        } else {
            ToastHelper.getInstance().showText("截图失败请重试", Toast.LENGTH_SHORT);
        }
        // Cleared on every return path, including the failures, so the next tap is accepted.
        capturing = false;
        return picPath;
    }

    @Override
    protected void loadData() {
        // The tag "appTaskDetail" and code 1 match the showNetTimeoutDialog call below, tying the
        // retry to this request.
        startLoadingBar("appTaskDetail", 1);
        Map<String,String> params = new HashMap<>();
        params.put("IDTask",appId);
        params.put("ForAppTaskType",taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                stopLoadingBar();
                tagTaskDetailInfo taskDetailInfo = JsonParser.fromJson(data, tagTaskDetailInfo.class);
                // A null parse leaves taskDetail null and the layout hidden; only a toast is
                // shown.
                if(taskDetailInfo != null) {
                    showTaskDetail(taskDetailInfo);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                // Only error code 10 offers the retry dialog; any other failure just stops the
                // loading bar.
                if(response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(HighPicTaskWebShotAty.this, "appTaskDetail", 1, request);
                }
            }
        });
    }

    /**
     * Stores the detail without filtering samples and sets no AppConfig values. JTUrl_Allow from
     * this detail later decides whether shotPic may capture.
     */
    private void showTaskDetail(tagTaskDetailInfo taskDetail) {
        this.taskDetail = taskDetail;
        if(!TextUtils.isEmpty(this.taskDetail.NoticeMsg)){
            showNotice(this.taskDetail.NoticeMsg);
        }
        // The example button is hidden only when there are no samples at all, so samples with
        // missing sources or sizes still reach the viewer.
        if(this.taskDetail.DemoPicList == null || this.taskDetail.DemoPicList.size() < 1){
            exampleButton.setVisibility(View.INVISIBLE);
        }
        containerLayout.setVisibility(View.VISIBLE);
        webView.load(this, this.taskDetail.JTUrl_AD, 4);
    }

    private void showNotice(String msg) {
        final DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialogHelper.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialogHelper.dismiss();
            }
        });

        dialogHelper.showRefusePicTip(msg);
        dialogHelper.show();
    }

    @Override
    public void onBackPressed() {
        // A back press goes first to the sample viewer if that viewer consumes it, then closes a
        // visible success panel, and only after both asks to discard the task.
        if(picViewer != null && picViewer.handleBack()) {
            return;
        }
        if(shotSuccessView != null && shotSuccessView.isShowing()) {
            shotSuccessView.dismiss();
            return;
        }
        this.onBack();
    }

    @Override
    public void onBack() {
        // Leaving goes through confirmDiscardTask with the same ids as the request; closeScreen is
        // the call that actually finishes the activity.
        confirmDiscardTask(appId, taskType);
    }

    @Override
    public void closeScreen() {
        ActivityNavigator.finish(this);
    }

    @Override
    public void onPageLoaded(boolean loaded, String url) {
        // The loaded flag and url are ignored; only the web view's back history decides whether
        // the previous-page button shows.
        if(webView.canGoBack()) {
            prePageButton.setVisibility(View.VISIBLE);
        } else {
            prePageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.example:
                // Viewer items are built on the first tap straight from DemoPicList, with no
                // validity check, and the viewer is reopened at index 0 on later taps.
                if(picViewer == null) {
                    List<PicViewerItem> picList = new ArrayList<>();
                    int count = taskDetail.DemoPicList.size();
                    tagPic samplePic;
                    PicViewerItem item;
                    for(int i = 0; i < count; i++){
                        samplePic = taskDetail.DemoPicList.get(i);
                        item = new PicViewerItem();
                        item.url = samplePic.Src;
                        item.height = samplePic.High;
                        item.width = samplePic.Width;
                        picList.add(item);
                    }

                    picViewer = new PicViewer(this, picList, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
                break;
            case R.id.shotPic:
                if (AppUtils.isFastRepeatClick()) {
                    return;
                }
                // Taps that arrive while a capture is in progress are ignored.
                if(capturing) {
                    return;
                }
                boolean isMatch = false;
                // A capture needs a non-empty JTUrl_Allow that appears somewhere in the current
                // URL; for example, "detail" matches any URL containing "detail". When JTUrl_Allow
                // is empty, isMatch stays false and the tap does nothing, with no toast.
                if(!TextUtils.isEmpty(taskDetail.JTUrl_Allow)) {
                    String url = webView.getUrl();
                    Logger.debug("tag", "web shot cur url==" + url);
                    if(url.contains(taskDetail.JTUrl_Allow)) {
                        isMatch = true;
                    } else {
                        ToastHelper.getInstance().showText("请按照截图要求进行截图", Toast.LENGTH_SHORT);
                    }
                }
                if(isMatch) {
                    // takeScreenshot also sets screenshotBitmap, which the show call below reads.
                    String picPath = takeScreenshot();
                    if(!TextUtils.isEmpty(picPath)) {
                        if(shotSuccessView == null) {
                            // The success view is built once with the first sample picture (none
                            // without samples) and reused for later captures, getting the new
                            // bitmap and path each time.
                            shotSuccessView = new ViewShotSuccess(this, taskDetail.SubmitTip,
                                    taskDetail.DemoPicList == null || taskDetail.DemoPicList.isEmpty() ? null : taskDetail.DemoPicList.get(0));
                        }
                        shotSuccessView.show(6, screenshotBitmap,
                                picPath, taskDetail.IDTask, taskDetail.IDJT, 0);
                    }
                }
                break;
            case R.id.prePage:
                // The button's visibility is recomputed only when goBack reports that it moved
                // back.
                if(webView.goBack()) {
                    if(webView.canGoBack()) {
                        prePageButton.setVisibility(View.VISIBLE);
                    } else {
                        prePageButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.refresh:
                // Refresh reloads whatever page the web view currently shows, not necessarily
                // JTUrl_AD.
                if(webView != null) {
                    webView.reloadPage();
                }
                break;
        }
    }
}
