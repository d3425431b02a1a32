/*
 * Shows a tip banner with a button that opens a usage guide in the host activity. setData picks
 * the tip text from the reward flag and binds the button by activity type: type 1 casts the
 * activity to AppTaskListActivity, and any other value casts it to SignTaskListActivity. The
 * activity passed in must therefore match the type. setShow toggles the banner's visibility and
 * records the flag that isShow returns.
 */
package com.dorsalio.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.SignTaskListActivity;

public class ViewHeaderReqUsage extends LinearLayout {

    /**
     * Starts false and is only changed by setShow, so isShow can return false while the banner is
     * still visible from inflation.
     */
    private boolean show;
    private TextView textView;
    private TextView reqView;

    public ViewHeaderReqUsage(Context context) {
        this(context, null);
    }

    public ViewHeaderReqUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_header_requsage, this);
        initViews();
    }

    private void initViews() {
        textView = findViewById(R.id.text);
        reqView = findViewById(R.id.req);
    }

    public void setData(final int type, final Activity activity, tagAppTaskListData.tagOpenUsageTask usageTask) {
        // HasReward equal to 1 selects NoRewardTip, and any other value selects RewardTip. Either
        // one is rendered through Html.fromHtml.
        if (usageTask.HasReward == 1) {
            textView.setText(Html.fromHtml(usageTask.NoRewardTip));
        } else {
            textView.setText(Html.fromHtml(usageTask.RewardTip));
        }

        reqView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    ((AppTaskListActivity) activity).showUsageGuide();
                } else {
                    ((SignTaskListActivity) activity).showUsageGuide();
                }
            }
        });
    }


    /**
     * Returns the displayed text after HTML rendering, so tags from the tip are not included.
     */
    public String getText() {
        return textView.getText().toString();
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
        if (show) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
