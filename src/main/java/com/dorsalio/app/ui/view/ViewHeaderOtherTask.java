/*
 * Fills a header with up to two task buttons from the server's other-task data. When the sign task
 * is closed, picTask stays hidden and signTask is restyled as the deep-task button. When it is
 * open, signTask serves sign tasks and picTask serves deep tasks. Each button may carry a count
 * badge, shown only when there are tasks to do and the badge was not tapped earlier the same day.
 * That day is tracked by a seconds timestamp stored in SharedPrefs under a per-task key. Tapping a
 * button records the time if its badge was showing, hides the badge and opens the matching list
 * activity.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.TimeUtil;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.PicTaskListActivity;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.dorsalio.app.ui.toast.ToastHelper;

public class ViewHeaderOtherTask extends LinearLayout {


    private TextView picTask;
    private TextView picTaskNum;
    private TextView signTask;
    private TextView signTaskNum;

    /**
     * Stored so the click handlers, including those added in bindDeepTask, can navigate from the
     * host activity.
     */
    private AppTaskListActivity activity;


    public ViewHeaderOtherTask(Context context) {
        super(context);
        View.inflate(context, R.layout.view_header_othertask, this);
        initViews();
    }

    private void initViews() {
        picTask = findViewById(R.id.picTaskTV);
        picTaskNum = findViewById(R.id.picTaskNumTV);
        signTask = findViewById(R.id.signTaskTV);
        signTaskNum = findViewById(R.id.signTaskNumTV);

        // Everything starts hidden, so the header shows nothing until setData receives non-null
        // data.
        picTask.setVisibility(View.GONE);
        picTaskNum.setVisibility(View.GONE);
        signTask.setVisibility(View.GONE);
        signTaskNum.setVisibility(View.GONE);
    }

    public void setData(AppTaskListActivity activity, final tagAppTaskListData.tagOtherTask otherTask) {
        this.activity = activity;
        // A null otherTask changes no view, leaving whatever the constructor or a previous call
        // set.
        if (otherTask != null) {
            if (otherTask.Sign.IsOpen == 0) {
                //取消签到打开界面
                picTask.setVisibility(View.GONE);
                picTaskNum.setVisibility(View.GONE);

                // In the sign-closed branch, signTask is the only button and shows the deep task
                // if Jt is open.
                if (otherTask.Jt.IsOpen == 0) {
                    signTask.setVisibility(View.GONE);
                    signTaskNum.setVisibility(View.GONE);
                } else {
                    signTask.setVisibility(View.VISIBLE);
                    signTask.setBackgroundResource(R.drawable.bg_shape_pictask);
                    signTask.setTextColor(Color.parseColor("#F48B7A"));
                    signTask.setText("深度任务");
                    // bindDeepTask shows signTaskNum only when the deep task badge is due.
                    bindDeepTask(otherTask, signTask, signTaskNum);
                }
            } else {
                //打开签到界面
                signTask.setVisibility(View.VISIBLE);
                signTaskNum.setVisibility(View.VISIBLE);
                signTask.setBackgroundResource(R.drawable.bg_shape_signtask);
                signTask.setTextColor(Color.parseColor("#42A5F5"));
                signTask.setText("签到任务");
                // When both counts are zero or below, taps only show a toast. If only TomorrowNum
                // is positive, the else branch runs but show stays false, so the button navigates
                // without a badge.
                if (otherTask.Sign.CanDoNum <= 0 && otherTask.Sign.TomorrowNum <= 0) {
                    signTaskNum.setVisibility(View.GONE);
                    signTask.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastHelper.getInstance().showText("暂无可进行的签到任务", Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    boolean show = false;
                    if (otherTask.Sign.CanDoNum > 0) {
                        // The stored time and now are compared as yyyy-MM-dd strings. A tap stored
                        // at 23:50 yesterday and a check at 00:10 today give different dates, so
                        // the badge returns; a tap earlier today keeps it hidden.
                        int clickedAt = SharedPrefs.getInstance().getInt(PrefKeys.signTaskDateKey, 0);
                        if (clickedAt <= 0) {
                            //没点过
                            show = true;
                        } else {
                            String cur = TimeUtil.formatTimestamp(System.currentTimeMillis() / 1000, "yyyy-MM-dd");
                            String record = TimeUtil.formatTimestamp(clickedAt, "yyyy-MM-dd");
                            if (!cur.equals(record)) {
                                show = true;
                            }
                        }
                    }
                    if (show) {
                        signTaskNum.setBackgroundResource(R.drawable.bg_shape_task_num);
                        signTaskNum.setText(String.valueOf(otherTask.Sign.CanDoNum));
                    } else {
                        signTaskNum.setVisibility(View.GONE);
                    }

                    signTask.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (signTaskNum.getVisibility() == View.VISIBLE) {
                                // The timestamp is saved only while the badge is visible, so taps
                                // on a button without a badge keep the stored date unchanged.
                                SharedPrefs.getInstance().putInt(PrefKeys.signTaskDateKey, Integer.valueOf(System.currentTimeMillis() / 1000 + ""));
                            }
                            signTaskNum.setVisibility(View.GONE);
                            // The sign path marks the activity as paused before opening the sign
                            // list; the deep-task handler does not.
                            activity.setPaused(true);
                            ActivityNavigator.open(activity, SignTaskListActivity.class, null);
                        }
                    });
                }

                // In the sign-open branch, the deep task uses the separate picTask button.
                if (otherTask.Jt.IsOpen == 0) {
                    picTask.setVisibility(View.GONE);
                    picTaskNum.setVisibility(View.GONE);
                } else {
                    picTask.setVisibility(View.VISIBLE);
                    bindDeepTask(otherTask, picTask, picTaskNum);
                }
            }
        }
    }


    /**
     * Serves both branches and always reads and writes picTaskDateKey, so the deep-task badge
     * shares one stored date whichever button shows it. numView is made visible explicitly,
     * because in the sign-closed branch it is still hidden from initViews.
     */
    private void bindDeepTask(final tagAppTaskListData.tagOtherTask otherTask, final TextView taskView, final TextView numView) {
        // With AllNum zero or below, taps only toast. With AllNum positive but CanDoNum zero, no
        // badge appears, but the tap still opens the list.
        if (otherTask.Jt.AllNum > 0) {
            boolean show = false;
            if (otherTask.Jt.CanDoNum > 0) {
                int clickedAt = SharedPrefs.getInstance().getInt(PrefKeys.picTaskDateKey, 0);
                if (clickedAt <= 0) {
                    //没点过
                    show = true;
                } else {
                    String cur = TimeUtil.formatTimestamp(System.currentTimeMillis() / 1000, "yyyy-MM-dd");
                    String record = TimeUtil.formatTimestamp(clickedAt, "yyyy-MM-dd");
                    if (!cur.equals(record)) {
                        show = true;
                    }
                }
            }
            if (show) {
                numView.setVisibility(View.VISIBLE);
                numView.setBackgroundResource(R.drawable.bg_shape_task_num);
                numView.setText(String.valueOf(otherTask.Jt.CanDoNum));
            } else {
                numView.setVisibility(View.GONE);
            }

            taskView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (numView.getVisibility() == View.VISIBLE) {
                        SharedPrefs.getInstance().putInt(PrefKeys.picTaskDateKey, Integer.valueOf(System.currentTimeMillis() / 1000 + ""));
                    }
                    // The list is opened before the badge is hidden, and the timestamp was already
                    // saved if the badge was showing.
                    ActivityNavigator.open(activity, PicTaskListActivity.class, null);
                    numView.setVisibility(View.GONE);
                }
            });
        } else {
            numView.setVisibility(View.GONE);
            taskView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHelper.getInstance().showText("暂无可进行的深度任务", Toast.LENGTH_SHORT);
                }
            });
        }
    }
}
