/*
 * Shows a task's web page and lets the user screenshot it for submission. After isDataReady reads
 * the ids, loadData fetches the detail from appTaskJtDetail and showTaskDetail loads JTUrl_AD into
 * the ViewWeb. onPageLoaded and the previous-page button keep that button's visibility in step
 * with the web history. A shot checks the current URL against JTUrl_Allow, then captureScreenshot
 * saves the window minus the status bar to a file. A reused ViewShotSuccess shows the bitmap and
 * path; the screenshot field carries the bitmap from capture to that view.
 */
package com.dorsalio.app.ui.task.jt;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.util.JsonParser;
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
import com.dorsalio.app.ui.view.ViewWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PicTaskWebShotAty extends BaseActivity implements View.OnClickListener {

    private RelativeLayout contentLayout;
    private ViewWeb webView;
    private Button exampleButton, prePageButton;
    private ViewShotSuccess successView;
    private String appId, jtId;
    private tagTaskDetailInfo taskInfo;
    private PicViewer picViewer;
    /**
     * Set for the length of captureScreenshot and checked by the shot click before capturing.
     */
    private boolean shotInProgress;
    /**
     * Cropped bitmap of the latest capture, passed to successView.show with its saved path.
     */
    private Bitmap screenshot;

    @Override
    protected boolean isDataReady() {
        if (null != getIntent()) {
            appId = getIntent().getStringExtra("appId");
            jtId = getIntent().getStringExtra("jtId");
            // Returns false only when both appId and jtId are empty.
            return !(TextUtils.isEmpty(appId) && TextUtils.isEmpty(jtId));
        }
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Content stays hidden until details load, and prePage stays hidden until there is web
        // history; this activity handles every click.
        setContentView(R.layout.activity_taskpic_shotweb);
        contentLayout = findViewById(R.id.containerRL);
        RelativeLayout failView = findViewById(R.id.refresh);
        contentLayout.setVisibility(View.INVISIBLE);
        ((ViewTitle) findViewById(R.id.title)).setup(this, "", "深度任务详情");
        webView = findViewById(R.id.viewWeb);
        exampleButton = findViewById(R.id.example);
        Button shotButton = findViewById(R.id.shotPic);
        prePageButton = findViewById(R.id.prePage);
        prePageButton.setVisibility(View.INVISIBLE);
        exampleButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        failView.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }

    private String captureScreenshot() {
        shotInProgress = true;
        // The decor view's drawing cache gives a bitmap of the whole window, status bar included.
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        String imagePath = "";
        if (bitmap != null) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The top of the visible display frame is taken as the status bar height; e.g. a
            // 1080x1920 bitmap with top 72 is cropped to 1080x1848 starting at row 72.
            int statusBarHeight = frame.top;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            screenshot = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);
            view.setDrawingCacheEnabled(false);
            if (screenshot != null) {
                int bytes = screenshot.getByteCount();
                // large screenshots are saved with 150, all others with 70
                int quality = 70;
                // Large means taller than 1280 and over 1536 KB; e.g. 1080x1848 at 4 bytes per
                // pixel is 7,983,360 bytes, about 7796 KB, so it counts.
                if (screenshot.getHeight() > 1280 && bytes / 1024 > 1536) {
                    quality = 150;
                }
                imagePath = PicSelectHelper.saveBitmap("okzhuanwebscreenshot.jpg", screenshot, quality);
                // An empty path means the save failed; the caller then opens nothing.
                if (TextUtils.isEmpty(imagePath)) {
                    ToastHelper.getInstance().showText("截图保存失败请重试", Toast.LENGTH_SHORT);
                }

            } else {
                ToastHelper.getInstance().showText("截图失败请重试", Toast.LENGTH_SHORT);
            }
            bitmap.recycle();
        } else {
            ToastHelper.getInstance().showText("截图失败请重试", Toast.LENGTH_SHORT);
        }
        shotInProgress = false;
        return imagePath;
    }

    @Override
    protected void loadData() {
        startLoadingBar("appTaskJtDetail", 1);
        Map<String, String> params = new HashMap<String, String>();
        params.put("IDTask", appId);
        params.put("IDJT", jtId);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskJtDetail", params, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject json) {
                stopLoadingBar();
                tagTaskDetailInfo info = JsonParser.fromJson(json, tagTaskDetailInfo.class);
                // Only null is rejected here; no URL fields are required, unlike the app-download
                // screen.
                if (info == null) {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                    return;
                }
                showTaskDetail(info);
            }

            @Override
            public void onFailure(JsonResponse resp, Request req) {
                stopLoadingBar();
                if (resp.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(PicTaskWebShotAty.this, "appTaskJtDetail", 1, req);
                }
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void showTaskDetail(tagTaskDetailInfo detailInfo) {
        if (null == detailInfo) {
            onBack();
            return;
        }
        taskInfo = detailInfo;
        if (!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
            showNoticeDialog(taskInfo.NoticeMsg);
        }
        if (taskInfo.DemoPicList == null || taskInfo.DemoPicList.size() < 1) {
            exampleButton.setVisibility(View.INVISIBLE);
        }

        contentLayout.setVisibility(View.VISIBLE);
        // The 4 is passed as is; prePage visibility is then updated in onPageLoaded.
        webView.load(this, taskInfo.JTUrl_AD, 4);
    }

    private void showNoticeDialog(String msg) {
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(1, new DialogCallback() {

            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showRefuseSdTip(msg);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The viewer takes the back key first; while the success view is showing, back is ignored;
        // otherwise the screen closes.
        if (null != picViewer && picViewer.handleBack()) {
            return;
        }
        if (null != successView && successView.isShowing()) {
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


    @Override
    public void onPageLoaded(boolean loaded, String url) {
        if (webView.canGoBack()) {
            prePageButton.setVisibility(View.VISIBLE);
        } else {
            prePageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prePage:
                // Visibility is recomputed only when goBack reports that it navigated.
                if (webView.goBack()) {
                    if (webView.canGoBack()) {
                        prePageButton.setVisibility(View.VISIBLE);
                    } else {
                        prePageButton.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.refresh:
                if (null != webView) {
                    webView.reloadPage();
                }
                break;
            case R.id.shotPic:
                // Rapid repeat taps and a capture already in progress are both skipped.
                if (!AppUtils.isFastRepeatClick()) {
                    if (shotInProgress) {
                        return;
                    }
                    boolean urlAllowed = true;
                    // An empty JTUrl_Allow allows any page; otherwise the current URL must contain
                    // it, e.g. with "item/" a URL without that text is refused with a toast.
                    if (!TextUtils.isEmpty(taskInfo.JTUrl_Allow) && !webView.getUrl().contains(taskInfo.JTUrl_Allow)) {
                        ToastHelper.getInstance().showText("请按照截图要求进行截图", Toast.LENGTH_SHORT);
                        urlAllowed = false;
                    }
                    if (urlAllowed) {
                        String imagePath = captureScreenshot();
                        // An empty path means capture or saving failed, and captureScreenshot has
                        // already shown a toast.
                        if (!TextUtils.isEmpty(imagePath)) {
                            // The success view is built once with the first demo picture, if
                            // any, and reused for later shots.
                            if (successView == null) {
                                successView = new ViewShotSuccess(this, taskInfo.SubmitTip, taskInfo.DemoPicList == null
                                        || taskInfo.DemoPicList.isEmpty() ? null : taskInfo.DemoPicList.get(0));
                            }
                            // The 2 and 0 are passed as is, together with the bitmap, its path and
                            // the two task ids.
                            successView.show(2, screenshot, imagePath, taskInfo.IDTask, taskInfo.IDJT, 0);
                        }
                    }
                }
                break;
            case R.id.example:
                // Built on the first tap from all demo pictures, starting at index 0; the example
                // button is hidden when there are none.
                if (picViewer == null) {
                    List<PicViewerItem> data = new ArrayList<PicViewerItem>();
                    int size = taskInfo.DemoPicList.size();
                    for (int i = 0; i < size; i++) {
                        tagPic demoPic = taskInfo.DemoPicList.get(i);
                        PicViewerItem item = new PicViewerItem();
                        item.url = demoPic.Src;
                        item.height = demoPic.High;
                        item.width = demoPic.Width;
                        data.add(item);
                    }
                    picViewer = new PicViewer(PicTaskWebShotAty.this, data, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
                break;
        }

    }

}
