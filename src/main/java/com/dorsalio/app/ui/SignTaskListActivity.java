package com.dorsalio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.util.JsonParser;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.helper.TimeUtil;
import com.dorsalio.app.model.tagDoingTask;
import com.dorsalio.app.model.tagSignTaskListData;
import com.dorsalio.app.model.tagSignTaskModel;
import com.dorsalio.app.ui.adapter.SignTaskAdapter;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.view.ViewUsageGuide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 签到任务列表: the sign tasks of today and the next days (signTaskList), each day's apps under a
 * date row. A sign task done (event 2) or given up (7, 9) with task type 2 reloads the list.
 */
public class SignTaskListActivity extends BaseActivity implements EventListener {

    private RecyclerView recyclerView;
    private SignTaskAdapter adapter;
    private ViewUsageGuide usageGuide;
    private tagDoingTask doingTask;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_apptask);
        EventManager.getInstance().register(this);
        ViewTitle titleView = findViewById(R.id.viewTitle);
        titleView.setup(this, "", "签到任务");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        usageGuide = findViewById(R.id.usageGuide);
        adapter = new SignTaskAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        startLoadingBar("signTaskList", 2);
        HttpFacade.post(ApiConfig.baseUrl + "signTaskList", null, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopLoadingBar("signTaskList");
                tagSignTaskListData data = JsonParser.fromJson(jsonObject, tagSignTaskListData.class);
                if (data != null) {
                    bindSignData(data);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse errorResponse, Request request) {
                stopLoadingBar("signTaskList");
                if (errorResponse.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(SignTaskListActivity.this, "signTaskList", 2, request);
                }
            }
        });
    }

    /** Rows by day: a date row, then the day's apps, the first of them marked. */
    private void bindSignData(tagSignTaskListData data) {
        boolean doing = data.Doing != null && !TextUtils.isEmpty(data.Doing.TaskId) && !"0".equals(data.Doing.TaskId);
        doingTask = doing ? data.Doing : null;
        List<tagSignTaskModel> rows = new ArrayList<>();
        if (data.List != null) {
            for (tagSignTaskListData.tagSignDay day : data.List) {
                rows.add(newRow(1, day.Date, null));
                if (day.List != null) {
                    for (int i = 0; i < day.List.size(); i++) {
                        day.List.get(i).isFirst = i == 0;
                        rows.add(newRow(2, day.Date, day.List.get(i)));
                    }
                }
            }
        }
        adapter.clear();
        if (rows.isEmpty()) {
            adapter.setEmptyView(R.layout.view_app_empty, recyclerView);
        }
        adapter.setData(rows);
    }

    private tagSignTaskModel newRow(int type, long date, tagSignTaskListData.tagSignTaskListItem item) {
        tagSignTaskModel row = new tagSignTaskModel();
        row.type = type;
        row.date = date;
        row.signItem = item;
        return row;
    }

    public void refreshData() {
        loadData();
    }

    /** Today as the rows' dates are written ("yyyy年MM月dd日"). */
    public String getTodayDate() {
        return TimeUtil.formatTimestamp(getCurrentTime(), "yyyy年MM月dd日");
    }

    /** Now, in seconds. */
    public long getCurrentTime() {
        return TimeUtil.getServerTime() / 1000;
    }

    public tagDoingTask getDoingTask() {
        return doingTask;
    }

    public void clearDoingTask() {
        doingTask = null;
    }

    /** The usage-access guide (step 1 reported); its tap opens the settings. */
    public void showUsageGuide() {
        AppUtils.reportUsageTask(1, null, null);
        usageGuide.show(2, this);
    }

    public void openUsageSettings() {
        AppUtils.reportUsageTask(2, null, null);
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (Exception e) {
            ToastHelper.getInstance().showText("跳转授权页面失败", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void closeScreen() {
        EventManager.getInstance().unregister(this);
        ActivityNavigator.finish(this);
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        if ((type == 2 || type == 7 || type == 9) && arg1 == 2) {
            refreshData();
        }
    }
}
