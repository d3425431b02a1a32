/*
 * Builds a screen from a JSON task model passed in the launching intent, with one picture slot per
 * required screenshot and one text field per extra info item, and uploads them together.
 * isDataReady parses the model, initData wires the submit button and the root touch listener, and
 * loadData creates the slot and field views from the model. Slots call back through onPickPicture
 * and onShowExample, and onActivityResult routes a picker result to its slot by request code. The
 * submitting flag, set in submitPics and cleared only in the upload failure callback, blocks
 * repeat submits, root touches and back navigation. A successful upload goes to onUploadSuccess,
 * which posts an event, may open a progress web page, and finishes with RESULT_OK.
 */
package com.dorsalio.app.ui.task.high;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.picViewer.PicViewer;
import com.fc.tjlib.picViewer.PicViewerItem;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.picture.ResultCallback;
import com.dorsalio.app.picture.UploadExecutor;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.model.tagChoicePicModel;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.ui.WebActivity;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;
import com.dorsalio.app.ui.view.ViewChoiceInforItem;
import com.dorsalio.app.ui.view.ViewChoicePicItem;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoicePicActivity extends BaseActivity implements TaskCallback{

    /**
     * Parsed from the "data" extra; its from field picks the upload endpoint and the success path,
     * while JTNum and OtherInfo size the slot and field arrays.
     */
    private tagChoicePicModel model;

    /**
     * One slot per JTNum, indexed so that a slot's index is also the request code of its picker
     * activity; null when JTNum is not positive.
     */
    private ViewChoicePicItem[] picItems;

    /**
     * Null when OtherInfo is null or empty; otherwise the field texts are sent in this order as
     * the OtherInfo JSON array.
     */
    private ViewChoiceInforItem[] inforItems;

    private PicViewer picViewer;
    /**
     * Holds only demo pictures with a nonempty Src and positive height and width, so its positions
     * need not match slot indices.
     */
    private List<PicViewerItem> picViewerItems;

    /**
     * 防重复提交
     */
    private boolean submitting;

    @Override
    protected boolean isDataReady() {

        // Always reports ready; a null model is handled in loadData, which closes the screen.
        String json = getIntent().getStringExtra("data");

        model = JsonParser.fromJson(json, tagChoicePicModel.class);

        return true;
    }

    private TextView submitTipView;
    private Button submitButton;
    private LinearLayout picListLayout, infoListLayout;

    @Override
    protected void initData(Bundle savedInstanceState) {

        setContentView(R.layout.activity_choice_pic);

        ViewTitle title = findViewById(R.id.title);
        title.setup(this, "", "选择截图");

        LinearLayout rootLayout = findViewById(R.id.LL);

        picListLayout = findViewById(R.id.picList);
        infoListLayout = findViewById(R.id.inforList);

        submitTipView = findViewById(R.id.submitTip);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the upload runs sends nothing more.
                if(submitting) {
                    return;
                }

                //检查截图
                if(picItems != null) {
                    for(ViewChoicePicItem item : picItems) {
                        if(!item.hasPicPath()) {
                            ToastHelper.getInstance().showText("请先选择所有截图！", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                }

                // An invalid field stops the submit here without a toast of its own.
                if(inforItems != null) {
                    for(ViewChoiceInforItem item : inforItems) {
                        if(!item.isValid()) {
                            return;
                        }
                    }
                }

                submitPics();
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //当正在提交的时候，屏蔽其它操作。
                return submitting;
            }
        });
    }

    /**
     * Marks the screen as submitting and greys the button before building params, so later taps
     * and back presses are ignored until the failure callback resets the flag.
     */
    private void submitPics() {
        submitting = true;

        submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
        submitButton.setText("提交截图中，请稍后");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("IDTask", model.IDTask);
        // Whole seconds since the epoch as a string, e.g. 1700000000123 ms gives "1700000000".
        params.put("tokenTime", "" + System.currentTimeMillis() / 1000);

        // Paths keep slot order, so the first path belongs to slot 0; the click handler checked
        // hasPicPath for each slot first.
        List<String> paths = new ArrayList<String>();
        if(picItems != null) {

            for(ViewChoicePicItem item : picItems) {
                paths.add(item.getPicPath());
            }
        }

        if(inforItems != null && inforItems.length > 0) {

            JSONArray array = new JSONArray();
            for(ViewChoiceInforItem item : inforItems) {
                array.put(item.getText());
            }

            params.put("OtherInfo", array);
        }

        String url = "";

        // from 1 also sends IDJT to appTaskJtUpload, from 2 uses appTaskGeUpload and any other
        // value uses appTaskGeUploadList; showError repeats this choice so its log names the same
        // URL.
        if(model.from == 1) {

            params.put("IDJT", model.IDJT);
            url = ApiConfig.baseUrl + "appTaskJtUpload";

        } else if(model.from == 2) {

            url = ApiConfig.baseUrl + "appTaskGeUpload";

        } else {
            url =  ApiConfig.baseUrl + "appTaskGeUploadList";
        }

        // onResult is left empty; only onData and onFailure change the screen, and onData casts
        // its payload to JSONObject.
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onResult(int tag, int index, int status) {

            }

            @Override
            public void onData(int tag, int index, Object data) {
                onUploadSuccess((JSONObject)data);
            }

            @Override
            public void onFailure(int tag, int index, int errorCode, String message) {
                // Clearing the flag and restoring the red background allows a retry and lets back
                // leave the screen again.
                submitting = false;
                submitButton.setBackgroundResource(R.drawable.selector_shape_red);
                submitButton.setText("提交失败，重新提交");

                showError(errorCode, message);
            }
        };

        UploadExecutor.getInstance().upload(params, paths, url, 0, 2, callback);
    }

    /**
     * Rebuilds the endpoint URL from model.from exactly as submitPics does and logs it with the
     * message and code.
     */
    private void showError(int errorCode, String message) {

        String url = "";

        if(model.from == 1) {
            url = ApiConfig.baseUrl + "appTaskJtUpload";
        } else if(model.from == 2) {
            url = ApiConfig.baseUrl + "appTaskGeUpload";
        } else {
            url = ApiConfig.baseUrl + "appTaskGeUploadList";
        }

        logHttpError(url, message, errorCode);
    }

    /**
     * 提交截图成功后处理
     */
    private void onUploadSuccess(JSONObject result) {

        // For from 1 the event text joins IDTask, IDJT and the response Content with "@%", e.g.
        // 12, 3 and "abc" give "12@%3@%abc"; a missing Content leaves the last part empty. Every
        // other from value opens the review progress page with doNext 1 and posts event 11 before
        // finishing.
        if(model.from == 1) {

            //提交统计
            String taskname = result.optString("Content", "");

            EventManager.getInstance().post(8, model.from, 0, model.IDTask + "@%" + model.IDJT + "@%" + taskname);

            setResult(RESULT_OK);
            closeScreen();

        } else {

            Bundle bundle = new Bundle();
            bundle.putInt("doNext", 1);
            bundle.putString("url", AppConfig.verifyProUrl);
            bundle.putString("title", "审核进度");
            ActivityNavigator.open(this, WebActivity.class, bundle);

            //提交截图统计
            EventManager.getInstance().post(11, model.from, 0, model.IDTask);

            setResult(RESULT_OK);
            closeScreen();
        }
    }

    /**
     * Looks up url among picViewerItems by equality and falls back to position 0 when absent; the
     * viewer is built once from the list as it stands, and later calls only show the chosen
     * position.
     */
    public void showPicViewer(String url) {

        int index = 0;//默认第一张

        for(int i=0; i < picViewerItems.size(); i++) {
            if(picViewerItems.get(i).url.equals(url)) {
                index = i;
                break;
            }
        }

        if(picViewer == null) {
            picViewer = new PicViewer(this, picViewerItems, index,
                    AppConfig.screenWidth, AppConfig.screenHeight);
        } else {
            picViewer.show(index);
        }
    }

    @Override
    protected void loadData() {
        if(model != null) {

            // 提交截图按钮的提示
            if (TextUtils.isEmpty(model.SubmitTip)) {
                submitTipView.setVisibility(View.GONE);
            } else {
                submitTipView.setText(Html.fromHtml(model.SubmitTip));
            }

            // Slot i uses demo i only when DemoPicList has more than i entries and that entry is
            // complete; otherwise its example is an empty string. E.g. JTNum 3 with two demos
            // gives examples to slots 0 and 1 and "" to slot 2.
            picViewerItems = new ArrayList<PicViewerItem>();

            if(model.JTNum > 0) {
                picItems = new ViewChoicePicItem[model.JTNum];

                String example;

                for(int i=0; i<model.JTNum; i++) {
                    picItems[i] = new ViewChoicePicItem(getApplicationContext());
                    example = "";
                    //截图样例
                    if(model.DemoPicList != null && model.DemoPicList.size() > i) {
                        tagPic pic = model.DemoPicList.get(i);
                        if(pic != null && !TextUtils.isEmpty(pic.Src) && pic.High > 0 && pic.Width > 0) {
                            example = pic.Src;

                            PicViewerItem item = new PicViewerItem();
                            item.url = pic.Src;
                            item.height = pic.High;
                            item.width = pic.Width;
                            picViewerItems.add(item);
                        }
                    }

                    // The slot gets this activity and its index i; onPickPicture uses its position
                    // as the request code and onActivityResult indexes picItems by request code,
                    // so these must stay the same number.
                    picItems[i].setData(this, i, example);
                    picListLayout.addView(picItems[i]);
                }

            } else {
                picListLayout.setVisibility(View.GONE);
            }

            // Stays 0 for a null or empty OtherInfo, which hides the field list.
            int inforItemNum = 0;
            if(model.OtherInfo != null && model.OtherInfo.size() > 0) {
                inforItemNum = model.OtherInfo.size();
            }

            if(inforItemNum > 0) {

                inforItems = new ViewChoiceInforItem[inforItemNum];

                for(int i=0; i<inforItemNum; i++) {
                    inforItems[i] = new ViewChoiceInforItem(getApplicationContext());
                    inforItems[i].setData(model.OtherInfo.get(i));
                    infoListLayout.addView(inforItems[i]);
                }

            } else {
                infoListLayout.setVisibility(View.GONE);
            }

        } else {
            //没有任务数据，直接关闭
            closeScreen();
        }
    }

    @Override
    public void onBackPressed() {

        // The picture viewer gets the first chance to consume back; only if it declines does
        // onBack run.
        if(picViewer != null && picViewer.handleBack()) {
            return;
        }

        onBack();
    }

    @Override
    public void onBack() {

        //提交中不允许退出
        if(!submitting) {
            // RESULT_CANCELED tells the caller that nothing was submitted.
            setResult(RESULT_CANCELED);
            closeScreen();
        }
    }

    @Override
    public void closeScreen() {

        ActivityNavigator.finish(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes below the slot count come from onPickPicture and go to that slot; the
        // superclass is called for every result either way.
        if(picItems != null && requestCode < picItems.length) {
            picItems[requestCode].onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShowExample(String url) {
        showPicViewer(url);
    }

    @Override
    public void onPickPicture(int position) {
        // The slot position becomes the request code that onActivityResult uses to find the slot
        // again.
        ActivityNavigator.startForResult(this, PicTaskFilterActivity.class, position, null);
    }
}
