/*
 * Loads an app task's details from the appTaskDetail endpoint using the appId and taskType intent
 * extras, then shows the task's page in an embedded web view with a previous-page button, a
 * refresh area and an optional sample-picture viewer. isDataReady reads the extras, initData
 * builds the layout hidden, and loadData's success callback passes the parsed detail to
 * showTaskDetail. showTaskDetail stores it, copies some values into static AppConfig fields and
 * then reveals the layout. The shotPic button sends the task's fields as JSON to
 * ChoicePicActivity, and an OK result from that screen posts an event and closes this one.
 */
package com.dorsalio.app.ui.task.high;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.google.gson.Gson;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.model.tagTaskDetailInfo;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.view.ViewWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HighPicTaskWebGalleryAty extends BaseActivity implements View.OnClickListener{
    private RelativeLayout containerLayout;
    private Button prePageButton;
    private ViewWeb webView;
    private String appId;
    private String taskType;
    private tagTaskDetailInfo taskDetail;
    private PicViewer picViewer;
    private Button exampleButton;
    /**
     * Valid sample pictures built in showTaskDetail; it stays null until a detail arrives, and the
     * first example tap hands it to the PicViewer.
     */
    private List<PicViewerItem> picList;

    @Override
    protected boolean isDataReady() {
        Intent intent = getIntent();
        if(intent != null) {
            appId = intent.getStringExtra("appId");
            taskType = intent.getStringExtra("taskType");
            // Returns false only when both extras are missing or empty, so one non-empty value is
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
        shotBtn.setText("选择截图");
        prePageButton = findViewById(R.id.prePage);
        // Hidden at first; onPageLoaded shows it once the web view has history to go back to.
        prePageButton.setVisibility(View.INVISIBLE);

        exampleButton.setOnClickListener(this);
        shotBtn.setOnClickListener(this);
        prePageButton.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        exampleButton.setOnClickListener(this);
    }
    @Override
    protected void loadData() {
        // The tag "appTaskDetail" and code 1 match the ones passed to showNetTimeoutDialog on
        // failure, tying the retry to this request.
        startLoadingBar("appTaskDetail", 1);
        Map<String,String> params = new HashMap<>();
        params.put("IDTask",appId);
        params.put("ForAppTaskType",taskType);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDetail", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                stopLoadingBar();
                // A null result means the JSON could not be mapped to tagTaskDetailInfo, so the
                // layout stays hidden and only a toast is shown.
                tagTaskDetailInfo taskDetailInfo = JsonParser.fromJson(data, tagTaskDetailInfo.class);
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
                    AppUtils.showNetTimeoutDialog(HighPicTaskWebGalleryAty.this, "appTaskDetail", 1, request);
                }
            }
        });
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void showTaskDetail(tagTaskDetailInfo taskDetail) {
        // With no detail there is nothing to show, so this takes the same discard-confirmation
        // path as a back press.
        if(taskDetail == null) {
            this.onBack();
            return;
        }
        this.taskDetail = taskDetail;
        // TimeLimit, the screenshot directories and the larger-shot flag go into static AppConfig
        // fields, so they outlive this activity and are shared across the process.
        AppConfig.timeLimit = this.taskDetail.TimeLimit;

        if(!TextUtils.isEmpty(taskDetail.NoticeMsg)){
            showNotice(taskDetail.NoticeMsg);
        }
        AppConfig.screenshotDirs = taskDetail.ScreenshotsDir;
        AppConfig.allowLargerShot = isModelVersionSupported(taskDetail.limitList);
        picList = new ArrayList<>();
        boolean hasSample = false;
        if(taskDetail.DemoPicList != null && taskDetail.DemoPicList.size() > 0){
            int count = taskDetail.DemoPicList.size();
            tagPic samplePic;
            PicViewerItem item;
            for(int i = 0; i < count; i++){
                samplePic = taskDetail.DemoPicList.get(i);
                // A sample is kept only if it has a non-empty Src and a positive height and width.
                // For example, with three samples where one has Width 0, two items are added, and
                // hasSample is true if any sample survives.
                if(samplePic != null && !TextUtils.isEmpty(samplePic.Src) && samplePic.High > 0 && samplePic.Width > 0){
                    item = new PicViewerItem();
                    item.url = samplePic.Src;
                    item.height = samplePic.High;
                    item.width = samplePic.Width;
                    picList.add(item);
                    hasSample = true;
                }
            }
        }
        // The button is visible only when the filter kept at least one sample, so picList is
        // non-empty whenever the button can be tapped.
        if(hasSample){
            exampleButton.setVisibility(View.VISIBLE);
        } else {
            exampleButton.setVisibility(View.INVISIBLE);
        }
        containerLayout.setVisibility(View.VISIBLE);
        webView.load(this, taskDetail.JTUrl_AD, 4);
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
        // A back press first goes to the sample viewer; only if that viewer does not consume it
        // does the activity ask to discard the task.
        if(picViewer != null && picViewer.handleBack()) {
            return;
        }
        this.onBack();
    }

    @Override
    public void onBack() {
        // Leaving is routed through confirmDiscardTask with the same ids as the request;
        // closeScreen is the call that actually finishes the activity.
        confirmDiscardTask(appId, taskType);
    }

    @Override
    public void closeScreen() {
        ActivityNavigator.finish(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            // Request code 1 is the picture-choice screen started from the shotPic button; a
            // successful result tells the task list (event 11) before the activity finishes.
            EventManager.getInstance().post(11, 4, 0, "" + appId);
            this.closeScreen();
        }
        // super still receives every result, including the request-code-1 result handled above.
        super.onActivityResult(requestCode, resultCode, data);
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
                // The viewer is created on the first tap from picList starting at index 0, and
                // later taps reopen it at index 0 with show.
                if(picViewer == null) {
                    picViewer = new PicViewer(this, picList, 0, AppConfig.screenWidth, AppConfig.screenHeight);
                } else {
                    picViewer.show(0);
                }
                break;
            case R.id.shotPic:
                // Fast repeated taps are dropped so the picture-choice screen is not started
                // twice.
                if (AppUtils.isFastRepeatClick()) {
                    return;
                }

                Bundle bundle = new Bundle();
                tagChoicePicModel choiceInfo = new tagChoicePicModel();
                choiceInfo.from = 3;
                // DemoPicList is passed unfiltered, unlike picList, which holds only the samples
                // with a source and positive dimensions.
                choiceInfo.IDTask = taskDetail.IDTask;
                choiceInfo.IDJT = taskDetail.IDJT;
                choiceInfo.SubmitTip = taskDetail.SubmitTip;
                choiceInfo.JTNum = taskDetail.JTNum;
                choiceInfo.DemoPicList = taskDetail.DemoPicList;
                choiceInfo.OtherInfo = taskDetail.OtherInfo;
                // The model travels as a Gson JSON string under the "data" key, so the receiving
                // screen has to parse it back into the same tagChoicePicModel shape.
                bundle.putString("data", new Gson().toJson(choiceInfo));
                ActivityNavigator.startForResult(this, ChoicePicActivity.class, 1, bundle);
                break;
            case R.id.prePage:
                // The button's visibility is recomputed only when goBack reports that it moved
                // back; otherwise it is left unchanged.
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
