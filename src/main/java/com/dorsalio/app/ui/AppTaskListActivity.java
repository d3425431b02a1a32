/*
 * Shows the list of app tasks fetched from the server, with header views for usage-access
 * permission, a preview entry and other tasks placed above the adapter rows. initData builds the
 * RecyclerView, the headers and a load-more footer; loadData then calls loadTaskList, which posts
 * the request and hands the parsed result to bindTaskData. EventManager events set needReload and
 * pendingExperience, and onResume refreshes the list when needReload is set. bindTaskData may then
 * grab the first task at once if pendingExperience was set. The usage-access header is toggled
 * from bindTaskData, onResume and onEvent, and waitingUsageSettings tracks a trip to the system
 * settings screen.
 */
package com.dorsalio.app.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.tjlib.adapter.ItemDelegate;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.util.JsonParser;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.model.tagDoingTask;
import com.dorsalio.app.ui.adapter.AppTaskListAdapter;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewHeaderOtherTask;
import com.dorsalio.app.ui.view.ViewHeaderReqUsage;
import com.dorsalio.app.ui.view.ViewHeaderVerifyEnter;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.view.ViewUsageGuide;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * App任务列表
 */
public class AppTaskListActivity extends BaseActivity implements EventListener {

    /**
     * Added as an adapter header only when the response's GePreview is present with IsShow true.
     */
    private ViewHeaderVerifyEnter headerVerifyEnter;
    /**
     * Taken from the layout, not added to the adapter, so it sits outside the list rows and is
     * only toggled with setShow.
     */
    private ViewHeaderReqUsage headerReqUsage;
    /**
     * Added as a header on every bind, after headerVerifyEnter when that one is present.
     */
    private ViewHeaderOtherTask headerOtherTask;
    private AppTaskListAdapter adapter;
    private ViewUsageGuide usageGuide;
    /**
     * Set by events 2 and 11; onResume consumes it by clearing the list and loading it again.
     */
    private boolean needReload;
    private RecyclerView recyclerView;
    /**
     * Set by the same events, but only while the screen is not paused; bindTaskData reads it to
     * decide whether to start the first task, and onFailure and the end of bindTaskData clear it.
     */
    private boolean pendingExperience;
    /**
     * Only set to false within this class, in onResume; setPaused lets callers set it either way.
     */
    private boolean isPaused;
    /**
     * In-progress task from the last response; events 2, 7 and 11 reset it to null, and
     * getDoingTask exposes it.
     */
    private tagDoingTask doingTask;
    private RelativeLayout toastLayout;
    /**
     * Copied from AccessPowerTip on each bind; the usage header is only shown while it is
     * non-null.
     */
    private tagAppTaskListData.tagOpenUsageTask openUsageTask;
    /**
     * True between openUsageSettings and the next onResume, which then checks whether access was
     * granted.
     */
    private boolean waitingUsageSettings;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Must run before the findViewById calls below, which read views from this layout.
        setContentView(R.layout.activity_apptask);
        // Registered here and unregistered in closeScreen, or in onDestroy when the screen
        // ends another way.
        EventManager.getInstance().register(this);
        ViewTitle titleView = findViewById(R.id.viewTitle);
        titleView.setup(this, "", "应用任务");
        recyclerView = findViewById(R.id.recyclerView);
        // 在初始化阶段就设置好LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built in code rather than found in the layout, because they are handed to the adapter as
        // header rows.
        headerVerifyEnter=new ViewHeaderVerifyEnter(this);
        headerOtherTask = new ViewHeaderOtherTask(this);
        headerReqUsage = findViewById(R.id.headerUsage);
        usageGuide = findViewById(R.id.usageGuide);
        adapter = new AppTaskListAdapter(this);
        adapter.setFlags(true, false);

        // Overlay shown and hidden by showToastLayout and hideToastLayout; it starts gone.
        toastLayout = findViewById(R.id.toastRL);
        toastLayout.setVisibility(View.GONE);
        toastLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 阻止中间文字，中 箭头 事件穿透 到 下面一层
                return true;
            }
        });
        // Footer row for loading more: onAttach and onRecycle hide it, and onBind shows it and
        // restarts its spinner.
        ItemDelegate loadMoreDelegate=new ItemDelegate() {
            public int getLayoutId() {
                return R.layout.listview_loading_more;
            }

            @Override
            public void onAttach() {
                viewHolder.setVisibility(R.id.loadmoreRL,View.INVISIBLE);
            }

            @Override
            public void onBind() {
                viewHolder.setVisibility(R.id.loadmoreRL,View.VISIBLE);
                ImageView loadmoreImage=(ImageView) viewHolder.getView(R.id.loadmoreImage);
                AnimationDrawable animationDrawable=(AnimationDrawable)loadmoreImage.getDrawable();
                // AnimationDrawable.start does nothing while the animation is already running, so
                // it is stopped first to restart it from the first frame.
                if(animationDrawable.isRunning()){
                    animationDrawable.stop();
                }
                animationDrawable.start();
            }
            public void onRecycle() {
                viewHolder.setVisibility(R.id.loadmoreRL,View.INVISIBLE);
            }
        };
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The delegate is set before setAdapter so that the first layout pass already has the
        // footer.
        adapter.setLoadMoreDelegate(loadMoreDelegate);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reports usage step 1, then shows the guide for case 1.
     */
    public void showUsageGuide() { // 权限赋予
        AppUtils.reportUsageTask(1, null, null);
        usageGuide.show(1, this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openUsageSettings() {
        // Set before leaving so that onResume knows to recheck access on return; it also stays set
        // when the settings screen fails to open.
        waitingUsageSettings = true;
        //数据上报
        AppUtils.reportUsageTask(2, null, null);
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (Exception e) {
            ToastHelper.getInstance().showText("跳转授权页面失败", Toast.LENGTH_SHORT);
        }
    }

    public void showToastLayout() {
        toastLayout.setVisibility(View.VISIBLE);
    }

    public void hideToastLayout() {
        toastLayout.setVisibility(View.GONE);
    }

    public tagDoingTask getDoingTask() {
        return doingTask;
    }

    public void clearDoingTask() {
        doingTask = null;
    }

    @Override
    protected void loadData() {
        loadTaskList();
    }

    /**
     * Empties the adapter before the request so old rows are gone while loading; bindTaskData
     * clears it again on success.
     */
    public void refreshTaskList() {
        adapter.clear();
        adapter.setData(null);
        loadTaskList();
    }

    private void loadTaskList() {
        // The tag "appTaskList" pairs this loading message with the stopLoadingBar calls in both
        // callbacks, which dismiss it.
        startLoadingBar("appTaskList", 2);
        HashMap<String, Object> params = new HashMap<>();
        params.put("ReturnNotCode", 1);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskList", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                stopLoadingBar("appTaskList");
                // A null result shows the data-parse error toast and leaves the list as it was.
                tagAppTaskListData data = JsonParser.fromJson(jsonObject, tagAppTaskListData.class);
                if (data != null) {
                    doingTask = data.Doing;
                    if (doingTask != null) {
                        // Stored in shared config so that code outside this screen can read the
                        // current task's verify URL.
                        AppConfig.verifyProUrl = doingTask.VerifyProUrl;
                    }
                    bindTaskData(data);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(JsonResponse errorResponse, Request request) {
                // Cleared so that a later successful load does not start the first task on its
                // own.
                pendingExperience = false;
                stopLoadingBar("appTaskList");
                // Only error code 10 opens the net-timeout dialog, given the same tag and request;
                // other failures just end the loading bar.
                if (errorResponse.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(AppTaskListActivity.this, "appTaskList", 2, request);
                }
            }
        });
    }

    /**
     * Rebuilds the list from a response: headers first, then rows or the empty view, then the
     * optional automatic start of the first task.
     */
    private void bindTaskData(tagAppTaskListData data) {
        adapter.clear();

        // Kept both here and in AppConfig so that other screens see the same tip.
        this.openUsageTask = data.AccessPowerTip;
        AppConfig.usageTask = data.AccessPowerTip;
        //授权布局
        if (AppUtils.needsPermissionGuide() && this.openUsageTask != null) {
            headerReqUsage.setShow(true);
            headerReqUsage.setData(1, this, this.openUsageTask);
        }
        if (data.GePreview != null && data.GePreview.IsShow) {
            adapter.addHeaderView(headerVerifyEnter);
            headerVerifyEnter.setData(this,data.GePreview);
        }

        adapter.addHeaderView(headerOtherTask);
        headerOtherTask.setData(this,data.Tag);

        // A null or empty list shows the empty view instead of rows.
        if (data.List != null && data.List.size() > 0) {
            adapter.setData(data.List);
        } else {
            adapter.setEmptyView(R.layout.view_app_empty,recyclerView);
        }

        // Starts the first task only when an event asked for it and that task has State 0 and a
        // nonzero Quota. For example, State 0 and Quota 5 with usage access present calls
        // grabTask; State 1 skips it.
        if (pendingExperience && data.List != null && data.List.size() > 0) {
            tagAppTaskListData.tagAppTaskInfo firstTask = data.List.get(0);
            if (firstTask.State == 0 && firstTask.Quota != 0) {
                boolean noUsageAccess = false;
                try {
                    // If the check throws, a toast is shown and the method returns before
                    // pendingExperience is cleared.
                    noUsageAccess = adapter.lacksUsageAccess(firstTask.ForAppTaskType);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.getInstance().showText("设备无法体验该任务",Toast.LENGTH_SHORT);
                    return;
                }
                if (noUsageAccess) {
                    AppUtils.showUsagePermissionDialog(this, 1);
                } else {
                    adapter.grabTask(firstTask);
                }
            }
        }
        pendingExperience = false;
    }

    /**
     * The return from the settings screen is handled first, so the branches below see the header's
     * updated visibility.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.setPaused(false);

        // After returning from usage access with the access granted, the header is hidden and
        // step 3 is reported.
        if (waitingUsageSettings) {// 点击授权按钮后，跳转至授权页面返回
            waitingUsageSettings = false;
            if (DisplayUtils.hasUsageStatsPermission(getApplicationContext())) {
                headerReqUsage.setShow(false);
                AppUtils.reportUsageTask(3, headerReqUsage.getText(), openUsageTask);
            }
        }

        // A reload rebuilds the headers through bindTaskData, so the header checks below are
        // skipped for it.
        if (needReload) {
            needReload = false;
            refreshTaskList();
        } else if (headerReqUsage.isShow()) { //刷新任务需要授权布局显示
            if (DisplayUtils.hasUsageStatsPermission(getApplicationContext())) {
                headerReqUsage.setShow(false);
                AppUtils.reportUsageTask(3, headerReqUsage.getText(), openUsageTask);
            }
        } else {//刷新
            //授权赋予布局
            if (AppUtils.needsPermissionGuide() && this.openUsageTask != null) {
                headerReqUsage.setShow(true);
                headerReqUsage.setData(1, this, this.openUsageTask);
            }
        }
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back calls onBack, which in turn calls closeScreen. That unregisters from the
        // EventBus and closes this activity.
        onBack();
    }

    @Override
    public void onBack() {
        closeScreen();
    }

    @Override
    protected void onDestroy() {
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void closeScreen() {
        EventManager.getInstance().unregister(this);
        ActivityNavigator.finish(this);
    }

    /**
     * Types 2 and 11 are handled the same way; other unlisted types are ignored.
     */
    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        switch (type) {
            case 2:
                if (doingTask != null) {
                    doingTask = null;
                }
                needReload = true;
                if (!isPaused) {
                    pendingExperience = true;
                }
                break;
            // Refreshes at once unless arg1 is 2.
            case 9:
                if (arg1 != 2) {
                    refreshTaskList();
                }
                break;
            // obj must be non-null, since its string form is used as the task ID.
            case 7:
                if (doingTask != null) {
                    doingTask = null;
                }
                if (arg1 != 2) {
                    resetTaskState(obj.toString());
                }
                break;
            case 11:
                if (doingTask != null) {
                    doingTask = null;
                }
                needReload = true;
                if (!isPaused) {
                    pendingExperience = true;
                }
                break;
            // Hides the usage header and marks the stored tip as rewarded.
            case 17:
                headerReqUsage.setShow(false);
                if (this.openUsageTask != null) {
                    this.openUsageTask.HasReward = 1;
                }
                break;
        }
    }

    /**
     * Resets the first row whose IDTask equals taskId to State 0 and redraws only that row. The
     * adapter position adds the header count: with 2 headers, list index 3 is position 5. No match
     * changes nothing.
     */
    private void resetTaskState(String taskId) {
        List<tagAppTaskListData.tagAppTaskInfo> list = adapter.getData();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            tagAppTaskListData.tagAppTaskInfo item = list.get(i);
            if (taskId.equals(item.IDTask)) {
                item.State = 0;
                adapter.notifyItemChanged(i + adapter.getHeaderCount());
                break;
            }
        }
    }

    public void setPaused(boolean paused){
        isPaused=paused;
    }
}
