/*
 * Binds a list that mixes date header rows with sign-in app rows, and turns taps on app rows into
 * opening a task screen, a grab request or a toast. convert chooses the row type from the model's
 * type field. App-row clicks store the adapter position in clickedPosition and call
 * handleItemClick, which reads today's date and the current time from the owning activity. If
 * another task is already running, the tapped item is kept in pendingSignItem and a dialog offers
 * to discard that task or resume it. After a successful discard, local and list state are reset
 * and the pending item is grabbed.
 */
package com.dorsalio.app.ui.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.util.NetworkUtils;
import com.fc.tjlib.adapter.BaseRecyclerAdapter;
import com.fc.tjlib.adapter.ItemTypeMapper;
import com.fc.tjlib.adapter.BaseViewHolder;
import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.dorsalio.app.R;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.dotask.MonitorManager;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.helper.TimeUtil;
import com.dorsalio.app.model.tagDoingTask;
import com.dorsalio.app.model.tagSignTaskListData;
import com.dorsalio.app.model.tagSignTaskModel;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.task.PlayTaskDetailActivity;
import com.dorsalio.app.ui.task.SignTaskInforActivity;
import com.dorsalio.app.ui.task.high.HighPicTaskGalleryAty;
import com.dorsalio.app.ui.task.high.HighPicTaskWebGalleryAty;
import com.dorsalio.app.ui.task.high.HighPicTaskWebShotAty;
import com.dorsalio.app.ui.task.high.HighTaskInforActivity;
import com.dorsalio.app.ui.task.high.PlatformCommentJTAty;
import com.dorsalio.app.ui.task.high.PlatformDownAty;
import com.dorsalio.app.ui.task.high.PlatformDownJTAty;
import com.dorsalio.app.ui.toast.ToastHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SignTaskAdapter extends BaseRecyclerAdapter<tagSignTaskModel, BaseViewHolder> {
    private SignTaskListActivity activity;
    /**
     * Written by the row click listener and read by handleItemClick, so the click handler needs no
     * argument.
     */
    private int clickedPosition;
    /**
     * Set only in handleItemClick, just before the running-task dialog is shown; discardTask's
     * success callback grabs this item next.
     */
    private tagSignTaskListData.tagSignTaskListItem pendingSignItem;

    public SignTaskAdapter(SignTaskListActivity activity) {
        super(0);
        this.activity = activity;
        setItemTypeMapper(new ItemTypeMapper<tagSignTaskModel>() {
            @Override
            protected int getItemType(tagSignTaskModel item) {
                // The model carries its own row type: 1 is a date header and 2 is an app row,
                // matching the layouts registered below.
                return item.type;
            }
        });
        getItemTypeMapper().register(1, R.layout.signtask_item_date);
        getItemTypeMapper().register(2, R.layout.signtask_item_app);
    }

    @Override
    protected void convert(final BaseViewHolder holder, tagSignTaskModel item, int position) {
        // Formatting to a day-level string lets a plain string comparison with the activity's
        // today string decide whether the row belongs to today.
        final String dateStr = TimeUtil.formatTimestamp(item.date, "yyyy年MM月dd日");
        String todayStr = activity.getTodayDate();
        if (holder.getItemViewType() == 1) {
            //当天的item
            if (dateStr.equals(todayStr)) {
                holder.setText(R.id.signToday, "今日签到");
                holder.setText(R.id.signOtherDay, "");
            } else {
                //明日的item
                if((item.date - activity.getCurrentTime()) < 24*60*60) {
                    holder.setText(R.id.signToday, "");
                    holder.setText(R.id.signOtherDay, "以下签到明日开启，请勿卸载");
                } else {
                    String tomorrowStr = TimeUtil.formatTimestamp(item.date, "MM月dd日");
                    holder.setText(R.id.signToday, "");
                    holder.setText(R.id.signOtherDay, "以下签到"+tomorrowStr+"开启，请勿卸载");
                }
            }
        } else {
            // The divider is hidden on a row flagged isFirst and shown on all others.
            if (item.signItem.isFirst) {
                holder.getView(R.id.itemDivider).setVisibility(View.INVISIBLE);
            } else {
                holder.getView(R.id.itemDivider).setVisibility(View.VISIBLE);
            }
            holder.setText(R.id.appName, item.signItem.AppName);
            // Both markers are hidden first and then one is shown, so a recycled holder keeps no
            // visibility from an earlier bind. State 1 shows the in-progress marker; any other
            // state shows the fee.
            holder.getView(R.id.itemGold).setVisibility(View.GONE);
            holder.getView(R.id.taskDoing).setVisibility(View.GONE);
            if(item.signItem.State == 1){
                (holder.getView(R.id.taskDoing)).setVisibility(View.VISIBLE);
            }else {
                (holder.getView(R.id.itemGold)).setVisibility(View.VISIBLE);
                holder.setText(R.id.rmb, item.signItem.SignFee);
            }
            // With an empty logo the default icon is used. A failed load leaves the view
            // unchanged.
            if (!TextUtils.isEmpty(item.signItem.Logo)) {
                ImageLoader.display(item.signItem.Logo, holder.getView(R.id.appIcon), new ImageLoadListener() {
                    @Override
                    public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.setImageBitmap(R.id.appIcon,loadedImage);
                    }

                    @Override
                    public void onLoadFailed(String imageUri, View view, String failReason) {

                    }
                });
            } else {
                holder.setImageResource(R.id.appIcon, R.drawable.taojin_icon_def_app);
            }
            // The overlay is reset to invisible on every bind and shown only for rows whose date
            // is not today.
            holder.getView(R.id.window).setVisibility(View.INVISIBLE);
            if (!dateStr.equals(todayStr)) {
                holder.getView(R.id.window).setVisibility(View.VISIBLE);
            }
            holder.getView(R.id.itemRL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so it reflects items added or
                    // moved since this row was bound.
                    clickedPosition = holder.getAdapterPosition();
                    handleItemClick();
                }
            });
        }
    }

    private void handleItemClick() {
        // The header count is subtracted to turn the adapter position into a data index. A missing
        // item, or a row without signItem, ends the click.
        tagSignTaskModel item = getItem(clickedPosition-getHeaderCount());
        if(item == null || item.signItem == null) {
            return;
        }
        // An item already in state 1 opens its info screen directly, with no grab request.
        if(item.signItem.State == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("appId", item.signItem.IDTask);
            bundle.putString("taskType", "2");
            ActivityNavigator.open(activity, SignTaskInforActivity.class, bundle);
        } else {

            final String dateStr = com.dorsalio.app.helper.TimeUtil.formatTimestamp(item.date, "yyyy年MM月dd日");
            String todayStr = activity.getTodayDate();
            if (dateStr.equals(todayStr)) {
                //有进行中的任务
                if (activity.getDoingTask() != null) {
                    // The tapped item is stored so the discard path can grab it once the running
                    // task is cleared.
                    this.pendingSignItem = item.signItem;
                    final tagDoingTask doingTask = activity.getDoingTask();
                    showDoingTaskDialog(doingTask);
                } else {
                    grabTask(item.signItem);
                }
            } else {
                // Same one-day threshold as convert, so the toast wording matches the header text
                // for that date.
                if((item.date - activity.getCurrentTime()) < 24*60*60) {
                    ToastHelper.getInstance().showText("玩家莫急，明日可签到", Toast.LENGTH_SHORT);
                } else {
                    String tomorrowStr = com.dorsalio.app.helper.TimeUtil.formatTimestamp(item.date, "MM月dd日");
                    ToastHelper.getInstance().showText("玩家莫急，"+tomorrowStr+"可签到", Toast.LENGTH_SHORT);
                }

            }
        }
    }

    private void showDoingTaskDialog(final tagDoingTask doingTask) {
        final DialogHelper dialog = new DialogHelper(activity);
        // Dialog type 2: the left button discards the running task, the right button resumes it,
        // and back only closes the dialog.
        dialog.createDialog(2, new DialogCallback() {

            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardTask(doingTask.TaskId, doingTask.ForAppTaskType);
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                openTaskByType(doingTask);
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showTaskDoing();
        dialog.show();
    }

    private void openTaskByType(final tagDoingTask doingTask) {
        boolean noUsageAccess;
        try {
            // If the permission check throws, a toast says the device cannot run the task and
            // nothing is opened.
            noUsageAccess = lacksUsageAccess(doingTask.ForAppTaskType);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.getInstance().showText("设备无法体验该任务", Toast.LENGTH_SHORT);
            return;
        }
        if (noUsageAccess) {
            // Missing usage access shows the permission dialog instead of opening the task.
            AppUtils.showUsagePermissionDialog(activity, 2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("appId", doingTask.TaskId);
            bundle.putString("taskType", doingTask.ForAppTaskType + "");
            switch (doingTask.ForAppTaskType) {
                case 1:
                case 3:
                    // Only task types 1 and 3 get an autoDown flag: "1" on Wi-Fi, otherwise "0".
                    if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI ) {
                        bundle.putString("autoDown", "1");
                    } else {
                        bundle.putString("autoDown", "0");
                    }
                    if (doingTask.ForAppTaskType == 1) {
                        ActivityNavigator.open(activity, PlayTaskDetailActivity.class, bundle);
                    } else {
                        ActivityNavigator.open(activity, HighTaskInforActivity.class, bundle);
                    }
                    break;
                case 2:
                    ActivityNavigator.open(activity, SignTaskInforActivity.class, bundle);
                    break;

                case 4:
                    ActivityNavigator.open(activity, HighPicTaskGalleryAty.class, bundle);
                    break;
                case 5:
                    ActivityNavigator.open(activity, HighPicTaskWebShotAty.class, bundle);
                    break;
                case 6:
                    ActivityNavigator.open(activity, HighPicTaskWebGalleryAty.class, bundle);
                    break;
                case 7:
                // Types 7 and 8 share the same screen. Types outside 1 to 10 open nothing.
                case 8://平台评论
                    ActivityNavigator.open(activity, PlatformCommentJTAty.class, bundle);
                    break;
                case 9:// 平台下载
                    ActivityNavigator.open(activity, PlatformDownJTAty.class, bundle);
                    break;
                case 10://平台下载
                    ActivityNavigator.open(activity, PlatformDownAty.class, bundle);
                    break;
            }
        }
    }

    /**
     * Only task types 7 to 10 are checked, and only on API 21 (Lollipop) or later; every other
     * case returns false.
     */
    private boolean lacksUsageAccess(int forAppTaskType) {
        if(forAppTaskType == 7 || forAppTaskType == 8 || forAppTaskType == 9 || forAppTaskType == 10) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                boolean hasUsageAccess = DisplayUtils.hasUsageStatsPermission(ContextHolder.getContext());
                if(hasUsageAccess == false) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Always sends ForAppTaskType "2", the sign task type. A successful response opens the task's
     * info screen.
     */
    public void grabTask(final tagSignTaskListData.tagSignTaskListItem item) {
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", item.IDTask+"");
        params.put("ForAppTaskType", "2");
        HttpFacade.post(ApiConfig.baseUrl + "appTaskGrab", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                openSignTaskInfo(item);
            }
            @Override
            public void onFailure(JsonResponse jsonResponse, Request request) {
                // Error code 10 offers a retry dialog for the same request; any other code goes to
                // handleGrabErrorCode.
                if(jsonResponse.getErrorCode() == 10) {
                    showGrabFailureDialog(request);
                } else {
                    handleGrabErrorCode(jsonResponse.getErrorCode());
                }
            }
        });
    }

    private void openSignTaskInfo(tagSignTaskListData.tagSignTaskListItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("appId", item.IDTask);
        bundle.putString("taskType", "2");
        ActivityNavigator.open(activity, SignTaskInforActivity.class, bundle);
    }

    private void showGrabFailureDialog(final Request failRequest) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(5, new DialogCallback() {

            @Override
            public void onButtonClick() {
                dialog.dismiss();
                // The failed request is queued again as it was, with the same parameters.
                HttpFacade.enqueue(failRequest);
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showNetTimeout();
        dialog.show();
    }

    /**
     * Codes -4 to -1 each show a toast and reload the activity's data. Any other code is ignored
     * without feedback.
     */
    private void handleGrabErrorCode(final int errCode) {
        switch (errCode) {
            case -4:
                ToastHelper.getInstance().showText("请求异常，请稍后重试", Toast.LENGTH_SHORT);
                activity.refreshData();
                break;
            case -3://此任务您已签到
                ToastHelper.getInstance().showText("已签到该应用", Toast.LENGTH_SHORT);
                activity.refreshData();
                break;
            case -2://抢失败
                ToastHelper.getInstance().showText("抢失败了，请稍后重试", Toast.LENGTH_SHORT);
                activity.refreshData();
                break;
            case -1://任务无效
                ToastHelper.getInstance().showText("应用已下架，请签到其他应用", Toast.LENGTH_SHORT);
                activity.refreshData();
                break;
        }
    }

    private void discardTask(final String taskId, final int taskType) {
        // The loading bar is keyed by "appTaskDiscard", and both callbacks stop it with that key.
        activity.startLoadingBar("appTaskDiscard", 1);
        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", taskId);
        params.put("ForAppTaskType", taskType + "");
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                activity.stopLoadingBar("appTaskDiscard");
                // Local monitoring and the stored running task are cleared before the list is
                // updated.
                MonitorManager.getInstance().reset();
                //重置本地保存的进行中的任务
                if (activity.getDoingTask() != null) {
                    activity.clearDoingTask();
                }
                //重置列表里的进行中的任务
                if(taskType == 2) {
                    resetItemState(taskId);
                } else {
                    EventManager.getInstance().post(7, 1, 0, taskId);
                }
                //签下一个任务
                grabTask(pendingSignItem);
            }

            @Override
            public void onFailure(JsonResponse jsonResponse, Request request) {
                activity.stopLoadingBar("appTaskDiscard");
                // Only error code 10 shows the timeout dialog with the request for retry. Other
                // failures just stop the loading bar, and the pending item is not grabbed.
                if(jsonResponse.getErrorCode() == 10) {
                    AppUtils.showNetTimeoutDialog(activity, "appTaskDiscard", 1, request);
                }
            }
        });
    }

    /**
     * Rows without signItem still advance i, so i stays the row's index in the data list. Only the
     * first row whose IDTask matches is set to state 0 and refreshed, and the loop then stops.
     */
    private void resetItemState(final String taskId) {
        List<tagSignTaskModel> datas = getData();
        if(datas != null) {
            int i =0;
            for(tagSignTaskModel t : datas) {
                if(t.signItem == null) {
                    i++;
                    continue;
                }
                if(t.signItem.IDTask.equals(taskId)) {
                    t.signItem.State = 0;
                    notifyItemRangeChanged(i, 1);
                    break;
                }
                i++;
            }
        }

    }
}
