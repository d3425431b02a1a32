/*
 * Binds each app task to a list row and turns a tap into one of three paths: reopening a task
 * already in progress, settling a conflict with a task the host activity reports as in progress,
 * or grabbing a new task from the server. The grab path posts a delayed request. On success it
 * opens the task's page, first starting a download for types 1 and 3 on Wi-Fi. On failure it maps
 * the server's error code to a toast plus a row removal, a sold-out mark or a list reload.
 * pendingTask carries the tapped task across the conflict dialog and the discard request, so the
 * tap can be replayed once the old task is cleared. Row edits use adapter positions that include
 * header rows, and subtract getHeaderCount() to get data indexes.
 */
package com.dorsalio.app.ui.adapter;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.util.NetworkUtils;
import com.fc.tjlib.adapter.BaseRecyclerAdapter;
import com.fc.tjlib.adapter.BaseViewHolder;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.ContextHolder;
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
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.model.tagDoingTask;
import com.dorsalio.app.ui.AppTaskListActivity;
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

public class AppTaskListAdapter extends BaseRecyclerAdapter<tagAppTaskListData.tagAppTaskInfo, BaseViewHolder> {
    private AppTaskListActivity activity;
    /**
     * Built in the constructor, so it posts to the looper of the thread that created the adapter;
     * grabTask uses it to delay the grab request.
     */
    private Handler handler;
    private int clickedPosition;
    /**
     * Task tapped while another task was in progress; discardDoingTask replays its click after the
     * old task is dropped. Each such tap overwrites it, and nothing here clears it afterwards.
     */
    private tagAppTaskListData.tagAppTaskInfo pendingTask;

    public AppTaskListAdapter(AppTaskListActivity act) {
        super(R.layout.apptask_item);
        activity = act;
        handler = new Handler();
    }


    @Override
    protected void convert(BaseViewHolder holder, final tagAppTaskListData.tagAppTaskInfo task, int position) {
        // The first row hides its divider; INVISIBLE rather than GONE keeps the divider's space,
        // so the first row's height matches the others.
        if (position == 0)
            holder.getView(R.id.itemDivider).setVisibility(View.INVISIBLE);
        else
            holder.getView(R.id.itemDivider).setVisibility(View.VISIBLE);

        holder.setText(R.id.appName, task.AppName);

        // Both badges are hidden before one is shown, because a recycled row view keeps whatever
        // visibility its previous task set.
        holder.getView(R.id.itemGold).setVisibility(View.GONE);
        holder.getView(R.id.taskDoing).setVisibility(View.GONE);

        // State 1 shows the in-progress badge; any other state shows the fee in the gold badge
        // instead.
        if (task.State == 1)
            holder.getView(R.id.taskDoing).setVisibility(View.VISIBLE);
        else {
            holder.getView(R.id.itemGold).setVisibility(View.VISIBLE);
            holder.setText(R.id.rmb, task.ADFee);
        }

        if (TextUtils.isEmpty(task.Desc))
            holder.getView(R.id.taskDesc).setVisibility(View.GONE);
        else {
            holder.setText(R.id.taskDesc, task.Desc);
            holder.getView(R.id.taskDesc).setVisibility(View.VISIBLE);
        }

        // All optional markers start hidden for the same recycling reason; the checks below turn
        // on only those the task qualifies for.
        holder.getView(R.id.appStoreIcon).setVisibility(View.GONE);
        holder.getView(R.id.needVerify).setVisibility(View.GONE);
        holder.getView(R.id.supportSign).setVisibility(View.GONE);
        holder.getView(R.id.supportPic).setVisibility(View.GONE);
        holder.getView(R.id.grabAmount).setVisibility(View.GONE);
        holder.getView(R.id.NowzeroAmount).setVisibility(View.GONE);

        // The store icon becomes visible only when onLoadComplete runs, so a failed load leaves it
        // hidden.
        if (!TextUtils.isEmpty(task.MarketIcon)) {
            ImageLoader.display(task.MarketIcon, holder.getView(R.id.appStoreIcon), new ImageLoadListener() {
                @Override
                public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.getView(R.id.appStoreIcon).setVisibility(View.VISIBLE);
                    holder.setImageBitmap(R.id.appStoreIcon, loadedImage);
                }

                @Override
                public void onLoadFailed(String imageUri, View view, String failReason) {

                }
            });
        }

        if (task.NeedVerify == 1) {
            holder.getView(R.id.needVerify).setVisibility(View.VISIBLE);
        }
        if (task.CanSign == 1) {
            holder.getView(R.id.supportSign).setVisibility(View.VISIBLE);
        }
        if (task.CanJT == 1) {
            holder.getView(R.id.supportPic).setVisibility(View.VISIBLE);
        }
        // Quota 0 shows the zero-quota label. A positive quota shows the remaining count, e.g.
        // Quota 5 gives "剩5份". A negative quota shows fixed text instead of a count.
        if (task.Quota == 0) {
            holder.getView(R.id.NowzeroAmount).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.grabAmount).setVisibility(View.VISIBLE);
            if (task.Quota > 0)
                holder.setText(R.id.grabAmount, "剩"+task.Quota+"份");
            else
                holder.setText(R.id.grabAmount, "份数充足");
        }

        // Without a logo URL the default app icon is set, so a recycled row does not keep another
        // task's logo.
        if (!TextUtils.isEmpty(task.Logo)) {
            ImageLoader.display(task.Logo, holder.getView(R.id.appIcon), new ImageLoadListener() {
                @Override
                public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.setImageBitmap(R.id.appIcon, loadedImage);
                }

                @Override
                public void onLoadFailed(String imageUri, View view, String failReason) {
                }
            });
        } else
            holder.setImageResource(R.id.appIcon, R.drawable.taojin_icon_def_app);

        // The listener is replaced on each bind and captures this bind's task object, so a tap
        // acts on the task the row currently shows.
        holder.getView(R.id.itemRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedPosition = holder.getAdapterPosition();
                onTaskClicked(task);
            }
        });
    }

    /**
     * Only States 0 and 1 react to a tap; any other state does nothing. For State 0 the checks run
     * in order: an in-progress task blocks the grab, then a zero quota does, then a missing
     * usage-access permission does, and only then is the task grabbed.
     */
    private void onTaskClicked(tagAppTaskListData.tagAppTaskInfo task) {
        if (task.State == 1) { //执行中
            openTaskPage(task.IDTask, task.ForAppTaskType);
        } else if (task.State == 0) {
            tagDoingTask doingTask = activity.getDoingTask();
            // A doing task counts only when its TaskId is non-null, non-empty and not "0";
            // TextUtils.isEmpty covers the null case.
            if (doingTask != null && !TextUtils.isEmpty(doingTask.TaskId) && !"0".equals(doingTask.TaskId)) {
                pendingTask = task;
                showDoingTaskDialog(doingTask);
                return;
            }

            // A zero quota is refused locally with a toast, without asking the server.
            if (task.Quota == 0) {
                ToastHelper.getInstance().showWithIcon("该任务今日仍有份数<br>请稍后整点关注", Toast.LENGTH_SHORT, R.drawable.grab_wait);
                return;
            }

            boolean noUsageAccess = false;
            // The permission query inside lacksUsageAccess can throw; any exception is treated as
            // a device that cannot run the task.
            try {
                noUsageAccess = lacksUsageAccess(task.ForAppTaskType);
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.getInstance().showText("设备无法体验该任务", Toast.LENGTH_SHORT);
                return;
            }

            if (noUsageAccess)
                AppUtils.showUsagePermissionDialog(activity, 1);
            else
                grabTask(task);
        }
    }

    /**
     * Returns true only when all three hold: type is 7, 8, 9 or 10, the device runs API 21
     * (Lollipop) or later, and the usage-stats permission is missing. For other types,
     * short-circuit evaluation skips the permission query and the result is false; e.g. type 7 on
     * API 19 also gives false.
     */
    public boolean lacksUsageAccess(int type) {
        boolean needsUsageAccess = type == 7
                || type == 8
                || type == 9
                || type == 10;
        boolean noUsageAccess = needsUsageAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !DisplayUtils.hasUsageStatsPermission(ContextHolder.getContext());
        return noUsageAccess;
    }

    /**
     * The left button discards the in-progress task and then replays the pending tap. The right
     * button reopens the in-progress task. Back only closes the dialog and leaves pendingTask set.
     */
    private void showDoingTaskDialog(final tagDoingTask doingTask) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                discardDoingTask(doingTask);
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                openTaskPage(doingTask.TaskId, doingTask.ForAppTaskType);
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showTaskDoing();
        dialog.show();
    }

    private void discardDoingTask(final tagDoingTask doingTask) {
        // The loading bar is keyed by "appTaskDiscard", and both callbacks stop it with the same
        // key.
        activity.startLoadingBar("appTaskDiscard", 1);

        HashMap<String, String> params = new HashMap<>();
        params.put("IDTask", doingTask.TaskId);
        params.put("ForAppTaskType", doingTask.ForAppTaskType+"");
        HttpFacade.post(ApiConfig.baseUrl + "appTaskDiscard", params,
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        activity.stopLoadingBar("appTaskDiscard");
                        // Order matters: the monitor and the activity's doing task are cleared
                        // first, so the replayed onTaskClicked no longer sees a doing task and
                        // goes on to the quota and permission checks.
                        MonitorManager.getInstance().reset();
                        if (activity.getDoingTask() != null)
                            activity.clearDoingTask();
                        // Only tasks whose type is not 2 have their row's State set back to 0; a
                        // type-2 row keeps its State.
                        if (doingTask.ForAppTaskType != 2)                            //非签到任务恢复状态
                            resetTaskState(doingTask.TaskId);
                        onTaskClicked(pendingTask);
                    }

                    @Override
                    public void onFailure(JsonResponse jsonResponse, Request request) {
                        activity.stopLoadingBar("appTaskDiscard");
                        // Error code 10 shows the network-timeout dialog for the failed request;
                        // any other error only stops the loading bar, and pendingTask is not
                        // replayed.
                        if (jsonResponse.getErrorCode() == 10) {
                            AppUtils.showNetTimeoutDialog(activity, "appTaskDiscard", 1, request);
                        }
                    }
                });
    }

    /**
     * Finds the first row whose IDTask equals taskId, sets its State to 0 and rebinds only that
     * row. The row index is shifted by the header count, e.g. data index 2 with one header
     * notifies adapter position 3. If nothing matches, nothing changes.
     */
    private void resetTaskState(String taskId) {
        List<tagAppTaskListData.tagAppTaskInfo> dataList = getData();
        if (dataList != null) {
            for (int i=0, s=dataList.size(); i<s; i++) {
                tagAppTaskListData.tagAppTaskInfo task = dataList.get(i);
                if (task.IDTask.equals(taskId)) {
                    task.State = 0;
                    notifyItemRangeChanged(getHeaderCount() + i, 1);
                    break;
                }
            }
        }
    }

    /**
     * Shows the activity's loading layout, then sends the grab request one second later through
     * the handler; both callbacks hide the layout before acting.
     */
    public void grabTask(final tagAppTaskListData.tagAppTaskInfo task) {
        activity.showToastLayout();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("IDTask", task.IDTask+"");
                params.put("ForAppTaskType", task.ForAppTaskType+"");

                HttpFacade.post(ApiConfig.baseUrl + "appTaskGrab", params,
                        new JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                activity.hideToastLayout();
                                openGrabbedTask(task);
                            }

                            @Override
                            public void onFailure(JsonResponse jsonResponse, Request request) {
                                activity.hideToastLayout();
                                // Code 10 offers a retry dialog instead of going through the
                                // error-code mapping; all other codes go to handleGrabError.
                                if (jsonResponse.getErrorCode() == 10) {
                                    showGrabErrorDialog(request);
                                    return;
                                }

                                int errorCode = jsonResponse.getErrorCode();
                                handleGrabError(errorCode, jsonResponse.getErrorMessage(), task);
                            }
                        });
            }
        }, 1000);
    }

    /**
     * The grabbed task's row is looked up here, after the network round trip, so a reload or
     * another row's tap in between does not change which row is removed or marked. A task no
     * longer listed changes no row.
     */
    private void handleGrabError(int errorCode, String message, tagAppTaskListData.tagAppTaskInfo task) {
        // indexOf returns -1 when the task is gone, giving getHeaderCount() - 1, which
        // removeItemAt and markItemSoldOut reject. For example, with one header, index 4 gives
        // position 5, and a missing task gives 0.
        int position = getData().indexOf(task) + getHeaderCount();
        // Codes -3, -4 and -5 remove the row. Codes -1 and -2 reload the whole list. Code -6 keeps
        // the row but sets its quota to 0. Any other code shows the server's message as is.
        switch (errorCode) {
            case -3:
                ToastHelper.getInstance().showText("应用已下架，请试玩其他应用", Toast.LENGTH_SHORT);
                removeItemAt(position);
                break;
            case -2:
            case -1:
                ToastHelper.getInstance().showText("抢失败了，请稍后重试", Toast.LENGTH_SHORT);
                activity.refreshTaskList();
                break;
            case -5:
                ToastHelper.getInstance().showWithIcon("今日已抢完<br>请留意明日更新", Toast.LENGTH_SHORT, R.drawable.grab_tomorrow);
                removeItemAt(position);
                break;
            case -4:
                ToastHelper.getInstance().showWithIcon("今日已抢完<br>请留意明日更新", Toast.LENGTH_SHORT, R.drawable.grab_tomorrow);
                removeItemAt(position);
                break;
            case -6:
                ToastHelper.getInstance().showWithIcon("该任务今日仍有份数<br>请稍后整点关注", Toast.LENGTH_SHORT, R.drawable.grab_wait);
                markItemSoldOut(position);
                break;
            default:
                ToastHelper.getInstance().showText(message, Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * The retry button shows the loading layout again and re-enqueues the same failed request
     * object; back only closes the dialog.
     */
    private void showGrabErrorDialog(final Request request) {
        final DialogHelper dialogHelper = new DialogHelper(activity);
        dialogHelper.createDialog(5, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialogHelper.dismiss();
                activity.showToastLayout();
                HttpFacade.enqueue(request);
            }

            @Override
            public void onBackPressed() {
                dialogHelper.dismiss();
            }
        });
        dialogHelper.showNetTimeout();
        dialogHelper.show();
    }

    /**
     * Both bundle values are strings, with the type written as text, e.g. type 4 becomes "4".
     * Types 1 and 3 show a toast, may start a download, then open their detail page. Types 4 to 6
     * show a toast and open their pages. Types 7 to 10 open their pages with no toast. Any other
     * type opens nothing.
     */
    private void openGrabbedTask(final tagAppTaskListData.tagAppTaskInfo task) {
        Bundle bundle = new Bundle();
        bundle.putString("appId", task.IDTask);
        bundle.putString("taskType", task.ForAppTaskType+"");
        switch (task.ForAppTaskType) {
            case 1:                                                        //需要下载的app任务
            case 3:
                // On Wi-Fi the download is queued and started right away, and the page is told so
                // through autoDown "1". Off Wi-Fi, autoDown is "0" and nothing is downloaded here.
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
                    bundle.putString("autoDown", "1");
                    AppLoader.enqueue(new DownloadTask(task.UrlDownload).setTaskId(task.IDTask).setCredentialId(task.CredentialID));
                    AppLoader.start(task.UrlDownload);
                    // The status is read right after start; statuses 6 and 8 select the shorter
                    // toast, and every other status selects the longer one.
                    int state = AppLoader.getStatus(task.UrlDownload);
                    if (state == 6 || state == 8) {
                        ToastHelper.getInstance().showWithIcon("恭喜抢到任务", Toast.LENGTH_SHORT, R.drawable.grab_task);
                    } else {
                        ToastHelper.getInstance().showWithIcon("恭喜抢到任务<br>开始下载", Toast.LENGTH_SHORT, R.drawable.grab_task);
                    }
                } else {
                    bundle.putString("autoDown", "0");
                    ToastHelper.getInstance().showWithIcon("恭喜抢到任务", Toast.LENGTH_SHORT, R.drawable.grab_task);
                }

                if (task.ForAppTaskType == 1) {
                    ActivityNavigator.open(activity, PlayTaskDetailActivity.class, bundle);
                } else {
                    ActivityNavigator.open(activity, HighTaskInforActivity.class, bundle);
                }
                break;
            case 4:
                ToastHelper.getInstance().showWithIcon("恭喜抢到任务", Toast.LENGTH_SHORT, R.drawable.grab_task);
                ActivityNavigator.open(activity, HighPicTaskGalleryAty.class, bundle);
                break;
            case 5:
                ToastHelper.getInstance().showWithIcon("恭喜抢到任务", Toast.LENGTH_SHORT, R.drawable.grab_task);
                ActivityNavigator.open(activity, HighPicTaskWebShotAty.class, bundle);
                break;
            case 6:
                ToastHelper.getInstance().showWithIcon("恭喜抢到任务", Toast.LENGTH_SHORT, R.drawable.grab_task);
                ActivityNavigator.open(activity, HighPicTaskWebGalleryAty.class, bundle);
                break;
            case 7:
            case 8:
                ActivityNavigator.open(activity, PlatformCommentJTAty.class, bundle);
                break;
            case 9:
                ActivityNavigator.open(activity, PlatformDownJTAty.class, bundle);
                break;
            case 10:
                ActivityNavigator.open(activity, PlatformDownAty.class, bundle);
                break;
        }
    }

    /**
     * Checks usage access the same way onTaskClicked does before a grab, so reopening a type 7 to
     * 10 task without the permission shows the permission dialog instead of a page. Unlike
     * openGrabbedTask, it starts no download, shows no toast and also handles type 2.
     */
    private void openTaskPage(String id, int type) {
        boolean noUsageAccess = false;
        try {
            noUsageAccess = lacksUsageAccess(type);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.getInstance().showText("设备无法体验该任务", Toast.LENGTH_SHORT);
            return;
        }

        if (noUsageAccess) {
            AppUtils.showUsagePermissionDialog(activity, 1);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("appId", id);
        bundle.putString("taskType", type+"");
        switch (type) {
            case 1:
            case 3:
                // Here autoDown only passes the network type to the page; no download is started
                // from this method.
                if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI)
                    bundle.putString("autoDown", "1");
                else
                    bundle.putString("autoDown", "0");
                if (type == 1)
                    ActivityNavigator.open(activity, PlayTaskDetailActivity.class, bundle);
                else
                    ActivityNavigator.open(activity, HighTaskInforActivity.class, bundle);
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
            case 8:
            case 7:
                ActivityNavigator.open(activity, PlatformCommentJTAty.class, bundle);
                break;
            case 9:
                ActivityNavigator.open(activity, PlatformDownJTAty.class, bundle);
                break;
            case 10:
                ActivityNavigator.open(activity, PlatformDownAty.class, bundle);
                break;
        }
    }

    /**
     * Takes an adapter position; positions in the header range are ignored, including
     * getHeaderCount() - 1 from a missing task.
     */
    private void removeItemAt(int position) {
        if (position >= getHeaderCount())
            removeItem(position - getHeaderCount());
    }

    /**
     * Setting Quota to 0 makes the next bind show the zero-quota label, and a later tap on the row
     * stops at the local quota check.
     */
    private void markItemSoldOut(int position) {
        if (position < getHeaderCount())
            return;
        getItem(position - getHeaderCount()).Quota = 0;
        notifyItemChanged(position);
    }
}
