/*
 * Loads one task's details by appId and taskType, shows its icon, title, reward, steps and demo
 * pictures, and lets the user pick one screenshot for it. isDataReady reads the ids, loadData
 * posts them to appTaskDetail, and bindTaskInfo fills the views, copies the time limit, screenshot
 * dirs and a model support check into AppConfig, and may show a notice dialog. Choosing a picture
 * starts a picker with request code 2; onActivityResult decodes and rotates the returned file,
 * saves it under a temporary name and shows a ViewShotSuccess with the task ids. Back goes first
 * to the picture viewer, then to the success view, and only then to confirmDiscardTask.
 */
package com.dorsalio.app.ui.task.high;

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
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewShotSuccess;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HighPicTaskGalleryAty extends BaseActivity implements View.OnClickListener {

    /**
     * Hidden until bindTaskInfo runs, so neither a failed request nor an unparsable response ever
     * shows the empty layout.
     */
    private ScrollView rootScroll;

    private ImageView iconView;
    private TextView nameView;
    private TextView rmbView;
    private TextView stepView;
    private TextView exampleView;
    private Button choosePicButton;

    /**
     * The latest decoded screenshot; saveScreenshot reads this field, so it must be set before
     * that call.
     */
    private Bitmap screenshot;

    private String appId;
    private String taskType;
    /**
     * Null until the detail request succeeds; the click listeners are attached only in
     * bindTaskInfo, so the picker and example paths run with it set.
     */
    private tagTaskDetailInfo taskInfo;

    @Override
    protected boolean isDataReady() {

        if(getIntent() == null) {
            return false;
        }

        appId = getIntent().getStringExtra("appId");
        taskType = getIntent().getStringExtra("taskType");

        // Ready when either id is nonempty, so one of them may still be null when both go into the
        // request params.
        return !TextUtils.isEmpty(appId) || !TextUtils.isEmpty(taskType);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setContentView(R.layout.activity_taskpic_gallery);

        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "放弃", "应用任务详情");

        rootScroll = findViewById(R.id.rootContainer);//任务主体容器
        rootScroll.setVisibility(View.INVISIBLE);

        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        rmbView = findViewById(R.id.rmb);
        stepView = findViewById(R.id.taskStep);
        exampleView = findViewById(R.id.example);
        choosePicButton = findViewById(R.id.choosePic);

        LinearLayout container = findViewById(R.id.containerLL);

        // Screens 480 px wide or narrower get 25 dp of horizontal padding on the content
        // container.
        if (AppConfig.screenWidth <= 480) {
            int padding = DisplayUtils.dpToPx(25f);
            container.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    protected void loadData() {

        // The same name and 2 are passed to showNetTimeoutDialog with the failed request on error
        // code 10; other failures only stop the loading bar.
        startLoadingBar("appTaskDetail", 2);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("IDTask", appId);
        params.put("ForAppTaskType", taskType);

        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject responseData) {
                stopLoadingBar();

                // A response that does not parse into a model shows a parse-error toast and leaves
                // the content hidden.
                tagTaskDetailInfo info = JsonParser.fromJson(responseData, tagTaskDetailInfo.class);
                if(info != null) {
                    bindTaskInfo(info);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                stopLoadingBar();
                if (response.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(HighPicTaskGalleryAty.this, "appTaskDetail", 2, request);
                }
            }
        });
    }

    private void bindTaskInfo(tagTaskDetailInfo info) {
        this.taskInfo = info;

        // These are static AppConfig fields, so each detail response overwrites the values left by
        // any earlier task.
        AppConfig.timeLimit = taskInfo.TimeLimit;
        AppConfig.screenshotDirs = taskInfo.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(taskInfo.limitList);

        rootScroll.setVisibility(View.VISIBLE);

        // Loaded without a target view; the listener puts the bitmap into iconView, and a failed
        // load leaves the icon unset.
        ImageLoader.display(taskInfo.Logo, null, new ImageLoadListener() {

            @Override
            public void onLoadFailed(String imageUri, View view, String failReason) {}

            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                iconView.setImageBitmap(loadedImage);
            }
        });

        nameView.setText(String.format(getResources().getString(R.string.pictask_taskname), taskInfo.Title));
        rmbView.setText(taskInfo.Gold);
        stepView.setText(Html.fromHtml(taskInfo.Content));
        choosePicButton.setOnClickListener(this);

        exampleView.setOnClickListener(this);
        // Hidden when DemoPicList is null or empty, so the example branch of onClick runs only
        // when demo pictures exist.
        if (taskInfo.DemoPicList == null || taskInfo.DemoPicList.size() < 1) {
            exampleView.setVisibility(View.GONE);
        }

        //显示通知框
        if(!TextUtils.isEmpty(taskInfo.NoticeMsg)) {
            showNoticeDialog(taskInfo.NoticeMsg);
        }
    }

    /**
     * Both the button and back only dismiss the dialog; nothing else follows from the notice.
     */
    private void showNoticeDialog(String notice) {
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
        dialog.showRefusePicTip(notice);
        dialog.show();
    }

    private PicViewer picViewer;

    private ViewShotSuccess successView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //截图返回
        if(resultCode == RESULT_OK && requestCode == 2) {

            // An empty path does nothing, with no toast.
            String path = data.getExtras().getString("path");

            if(!TextUtils.isEmpty(path)) {

                // A missing "rotate" extra reads as 0, which skips rotation.
                screenshot = loadCroppedBitmap(path, data.getExtras().getInt("rotate"));
                if(screenshot != null) {

                    path = saveScreenshot();

                    if(TextUtils.isEmpty(path)) {
                        ToastHelper.getInstance().showText("保存图片失败，请重新截图", Toast.LENGTH_SHORT);

                    } else {
                        // Created once with the first demo picture, or none when there are no
                        // demos; later screenshots reuse it with the same tip and demo.
                        if (successView == null) {
                            // Created once with the first demo picture (none without demos); later
                            // screenshots reuse it with the original tip and demo.
                            successView = new ViewShotSuccess(this, taskInfo.SubmitTip,
                                    taskInfo.DemoPicList == null || taskInfo.DemoPicList.isEmpty() ? null : taskInfo.DemoPicList.get(0));
                        }

                        successView.show(5, screenshot, path, taskInfo.IDTask, taskInfo.IDJT, 0);
                    }
                } else {
                    ToastHelper.getInstance().showResource(R.string.get_picresource_fail, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Screens taller than 1280 px decode through decodeSampled with 2, others decode the whole
     * file; rotation runs only for a positive angle on a decoded bitmap, so a null result passes
     * straight back.
     */
    private Bitmap loadCroppedBitmap(String path, int angle) {
        Bitmap bitmap;

        if(AppConfig.screenHeight > 1280) {
            bitmap = BitmapUtils.decodeSampled(path, 2);
        } else {
            bitmap = BitmapUtils.decodeFile(path);
        }
        if(bitmap != null && angle > 0) {
            bitmap =  PicSelectHelper.rotateBitmap(angle, bitmap);
        }

        return bitmap;
    }

    @Override
    public void onBackPressed() {

        if(picViewer != null && picViewer.handleBack()) {
            return;
        }

        // An open success view is closed by back before the discard confirmation is reached.
        if(successView != null && successView.isShowing()) {
            successView.dismiss();
            return;
        }

        onBack();
    }

    @Override
    public void onBack() {

        confirmDiscardTask(appId, taskType);
    }

    @Override
    public void closeScreen() {
        ActivityNavigator.finish(this);
    }

    /**
     * Returns the path from saveBitmap, which onActivityResult treats as a failed save when it is
     * empty.
     */
    public String saveScreenshot() {

        String filepath = PicSelectHelper.generateTempName();

        int quality;

        // Screens taller than 1280 px pass 200 as the quality value, others pass 100.
        if(AppConfig.screenHeight > 1280) {
            quality = 200;
        } else {
            quality = 100;
        }

        //将crop图片保存到临时路径
        filepath = PicSelectHelper.saveBitmap(filepath, screenshot, quality);
        return filepath;
    }


    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.choosePic:

                // Request code 2 is the value onActivityResult checks before handling the returned
                // picture.
                ActivityNavigator.startForResult(this, PicTaskFilterActivity.class,
                        2, null);

                break;

            case R.id.example:
                // The viewer is built once from every demo picture, without the size filtering
                // ChoicePicActivity applies, and opens at the first one; later clicks reopen it at
                // position 0.
                if (picViewer == null) {

                    List<PicViewerItem> picViewerItems = new ArrayList<PicViewerItem>();
                    //截图样例
                    int len = taskInfo.DemoPicList.size();
                    for (int i = 0; i < len; i++) {
                        tagPic pic = taskInfo.DemoPicList.get(i);

                        PicViewerItem item = new PicViewerItem();
                        item.url = pic.Src;
                        item.height = pic.High;
                        item.width = pic.Width;
                        picViewerItems.add(item);
                    }

                    picViewer = new PicViewer(HighPicTaskGalleryAty.this, picViewerItems, 0,
                            AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
                break;
        }
    }
}
