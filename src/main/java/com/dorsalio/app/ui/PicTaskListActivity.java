/*
 * Shows a paged list of picture tasks, with each server entry expanded into one row per picture
 * sub-item. loadData fetches page 1 behind a loading bar. When the user scrolls to the last row
 * while currentPage < maxPage, the adapter starts load-more, and its listener requests the next
 * page without the bar. Every response goes through showData, which resets the adapter on page 1,
 * appends on later pages, and updates the page bounds that gate further paging. The activity
 * registers with EventManager in initData and unregisters in closeScreen; type-8 events mark a
 * task as in progress and may open a delayed dialog.
 */
package com.dorsalio.app.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fc.tjlib.adapter.ItemDelegate;
import com.fc.tjlib.adapter.listener.OnLoadMoreListener;
import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.event.EventListener;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.JsonParser;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.model.tagPicTaskListData;
import com.dorsalio.app.model.tagPicTaskListItemModel;
import com.dorsalio.app.ui.adapter.PicTaskListAdapter;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PicTaskListActivity extends BaseActivity implements EventListener {
    /**
     * A 12 dp spacer, created once and added as the list header each time page 1 returns items.
     */
    private View divider;
    private RecyclerView recyclerView;
    private PicTaskListAdapter adapter;

    /**
     * Set from each response in showData; both start at 0, so the scroll guard (0 < 0) blocks
     * load-more until the first response arrives.
     */
    private int currentPage;
    private int maxPage;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pictask);
        // Paired with the unregister in closeScreen so onEvent stops once the screen is finished.
        EventManager.getInstance().register(this);
        ((ViewTitle) findViewById(R.id.viewTitle)).setup(this, "", "深度任务");

        divider = new View(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(12.0F));
        divider.setLayoutParams(params);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PicTaskListAdapter(this);
        // Footer shown while loading more; it is hidden when attached or recycled and becomes
        // visible only on bind.
        ItemDelegate loadmoreDelegate = new ItemDelegate() {
            @Override
            public int getLayoutId() {
                return R.layout.listview_loading_more;
            }

            @Override
            public void onAttach() {
                viewHolder.setVisibility(R.id.loadmoreRL, View.INVISIBLE);
            }

            @Override
            public void onBind() {
                viewHolder.setVisibility(R.id.loadmoreRL, View.VISIBLE);
                ImageView imageView = (ImageView) viewHolder.getView(R.id.loadmoreImage);

                // Requires the footer image's drawable to be an AnimationDrawable; start() does
                // nothing while already running, so stopping it first makes the animation restart
                // from frame one on each bind.
                AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
                if (animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
                animationDrawable.start();
            }

            @Override
            public void onRecycle() {
                viewHolder.setVisibility(R.id.loadmoreRL, View.INVISIBLE);
            }
        };

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips the check while a load is in flight or after the last page, so scrolling
                // does not fire duplicate requests.
                if(!adapter.isLoadingMore() && currentPage < maxPage){
                    checkLoadMore();
                }
            }
        });
        adapter.setLoadMoreDelegate(loadmoreDelegate);
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // showLoading false sends completion through adapter.finishLoadMore instead of the
                // loading bar.
                loadPage(currentPage + 1, false);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Starts load-more only when the last visible position is the final item the layout manager
     * counts: with 10 items, lastPosition 9 equals 10 - 1 and triggers it, while 8 does not.
     */
    private void checkLoadMore() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
        Logger.debug("tag", "lastPosition==" + lastPosition);
        Logger.debug("tag", "recyclerView.getLayoutManager().getItemCount()==" + recyclerView.getLayoutManager().getItemCount());
        if(lastPosition == recyclerView.getLayoutManager().getItemCount() - 1){
            adapter.startLoadMore();
        }
    }

    @Override
    protected void loadData() {
        loadPage(1, true);
    }

    /**
     * The key "appTaskJtList" ties startLoadingBar to the matching stopLoadingBar calls and the
     * timeout dialog.
     */
    private void loadPage(int pageIndex, final boolean showLoading){
        if(showLoading) {
            startLoadingBar("appTaskJtList", 2);
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("Page", "" + pageIndex);
        HttpFacade.post(ApiConfig.baseUrl + "appTaskJtList", paramMap, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                stopLoadingBar("appTaskJtList");
                tagPicTaskListData data = JsonParser.fromJson(resultJson, tagPicTaskListData.class);
                if (data != null) {
                    showData(data);
                } else {
                    ToastHelper.getInstance().showResource(R.string.toast_error_data_analyze, Toast.LENGTH_SHORT);
                }
                // Load-more requests must clear the adapter's loading state on success and failure
                // alike, or isLoadingMore stays true and scrolling never pages again.
                if(!showLoading){
                    adapter.finishLoadMore();
                }
            }

            @Override
            public void onFailure(JsonResponse jsonResponse, Request request) {
                // Initial-load failures only stop the bar; a dialog appears only for error code
                // 10, and it is handed the failed request. Other codes show nothing.
                if(showLoading) {
                    stopLoadingBar("appTaskJtList");
                    if(jsonResponse.getErrorCode() == 10){
                        AppUtils.showNetTimeoutDialog(PicTaskListActivity.this, "appTaskJtList", 2, request);
                    }
                }else{
                    adapter.finishLoadMore();
                }
            }
        });
    }

    /**
     * Flattens apps into rows. For a page with two apps whose JTList sizes are 3 and 0, the result
     * is 3 rows, each copying the first app's IDTask, AppName and Logo. Apps with a null or empty
     * JTList add nothing.
     */
    private void showData(tagPicTaskListData data) {
        if(data.CurPage == 1){
            adapter.clear();
            adapter.setData(null);
        }
        // The bounds are stored before the list check, so an empty page still updates them.
        currentPage = data.CurPage;
        maxPage = data.MaxPage;
        if (data.List != null && data.List.size() > 0) {
            int size = data.List.size();
            List<tagPicTaskListItemModel> list = new ArrayList<tagPicTaskListItemModel>();
            tagPicTaskListData.tagPicTaskListAppItem appItem;
            for (int i = 0; i < size; i++) {
                appItem = data.List.get(i);

                if(appItem.JTList != null && appItem.JTList.size() > 0){
                    int count = appItem.JTList.size();
                    tagPicTaskListItemModel itemModel;
                    tagPicTaskListData.tagPicTaskListPicItem picItem;
                    for (int j = 0; j < count; j++) {
                        itemModel = new tagPicTaskListItemModel();
                        picItem = appItem.JTList.get(j);
                        itemModel.IDTask = appItem.IDTask;
                        itemModel.AppName = appItem.AppName;
                        itemModel.Logo = appItem.Logo;
                        itemModel.IDJT = picItem.IDJT;
                        itemModel.Title = picItem.Title;
                        itemModel.Status = picItem.Status;
                        itemModel.Gold = picItem.Gold;
                        itemModel.JTType = picItem.JTType;
                        list.add(itemModel);
                    }
                }
            }
            // Page 1 replaces the data (already cleared above) and adds the header; later pages
            // append to the existing rows.
            if(data.CurPage == 1) {
                adapter.addHeaderView(divider);
                adapter.setData(list);
            }else{
                adapter.addData(list);
            }
        } else {
            // Reached on any page whose List is null or empty, not only the first.
            adapter.setEmptyView(R.layout.view_pic_empty, recyclerView);
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public void onBack() {
        closeScreen();
    }

    @Override
    public void closeScreen() {
        EventManager.getInstance().unregister(this);
        ActivityNavigator.finish(this);
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    public void onEvent(int type, int arg1, int arg2, Object obj) {
        // Event type 8 carries a string split on "@%"; the adapter marks a task as doing whatever
        // the payload holds, but the dialog opens only when there are exactly three parts.
        if(8 == type){
            final String[] parts = obj.toString().split("@%");
            if(adapter != null){
                adapter.markTaskDoing();
            }
            if(parts.length == 3){
                // Posted on the list 500 ms later, using the third part as the dialog text.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showShareDialog(parts[2]);
                    }
                }, 500);
            }
        }
    }

    /**
     * Empty or null info shows nothing. Otherwise a single-button dialog (type 1) renders info as
     * HTML; back cancels it, a touch outside does not.
     */
    private void showShareDialog(String info) {
        if(!TextUtils.isEmpty(info)){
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
            dialog.setTitle("截图上传成功");
            dialog.setContentHtml(info);
            dialog.setContentGravity(Gravity.LEFT | Gravity.START);
            dialog.setButtonText("好的");
            dialog.setButtonTextColor(getResources().getColor(R.color.purple_42a5f5));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}
