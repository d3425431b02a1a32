/*
 * Binds picture tasks to list rows and opens a tapped task's page according to its JTType. A tap
 * on a row that is not in progress stores that row's adapter position in clickedPosition.
 * markTaskDoing later uses that position to set the row's Status to 1, after which the row shows
 * the in-progress badge and ignores taps.
 */
package com.dorsalio.app.ui.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fc.tjlib.adapter.BaseRecyclerAdapter;
import com.fc.tjlib.adapter.BaseViewHolder;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.dorsalio.app.R;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.model.tagPicTaskListItemModel;
import com.dorsalio.app.ui.PicTaskListActivity;
import com.dorsalio.app.ui.task.jt.PicTaskGalleryAty;
import com.dorsalio.app.ui.task.jt.PicTaskInforActivity;
import com.dorsalio.app.ui.task.jt.PicTaskWebShotAty;

public class PicTaskListAdapter extends BaseRecyclerAdapter<tagPicTaskListItemModel, BaseViewHolder> {
    private PicTaskListActivity activity;
    private int clickedPosition;

    public PicTaskListAdapter(PicTaskListActivity act) {
        super(R.layout.pictask_item);
        activity = act;
    }

    @Override
    protected void convert(BaseViewHolder holder, final tagPicTaskListItemModel item, int position) {
        holder.setText(R.id.appName, item.AppName);
        holder.setText(R.id.taskDesc, item.Title);

        // The first row's divider is set to GONE, which also removes the space it would take.
        if (position == 0)
            holder.getView(R.id.divider).setVisibility(View.GONE);
        else
            holder.getView(R.id.divider).setVisibility(View.VISIBLE);

        // Both badges start hidden because a recycled row keeps the visibility set for its
        // previous item.
        holder.getView(R.id.itemGold).setVisibility(View.GONE);
        holder.getView(R.id.taskDoing).setVisibility(View.GONE);
        // A row in progress (Status 1) drops the listener that its view kept from an earlier bind.
        holder.getView(R.id.itemRL).setOnClickListener(null);
        if (item.Status == 1)
            holder.getView(R.id.taskDoing).setVisibility(View.VISIBLE);
        else {
            holder.getView(R.id.itemGold).setVisibility(View.VISIBLE);
            holder.setText(R.id.rmb, item.Gold);
            // The listener is attached only for rows not in progress.
            holder.getView(R.id.itemRL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored for markTaskDoing, which reads it later instead of taking a position
                    // argument.
                    clickedPosition = holder.getAdapterPosition();
                    openPicTask(item);
                }
            });
        }

        if (!TextUtils.isEmpty(item.Logo)) {
            ImageLoader.display(item.Logo, holder.getView(R.id.appIcon), new ImageLoadListener() {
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
    }

    /**
     * JTType 1, 2 and 3 each open their own page with the task and JT ids; any other type opens
     * nothing.
     */
    private void openPicTask(tagPicTaskListItemModel item) {
        Bundle bundle = new Bundle();
        bundle.putString("appId", item.IDTask);
        bundle.putString("jtId", item.IDJT);
        switch (item.JTType) {
            case 2: //图集
                ActivityNavigator.open(activity, PicTaskGalleryAty.class, bundle);
                break;
            case 1: //信息
                ActivityNavigator.open(activity, PicTaskInforActivity.class, bundle);
                break;
            case 3: //网页截图
                ActivityNavigator.open(activity, PicTaskWebShotAty.class, bundle);
                break;
        }
    }

    /**
     * Expects an earlier tap. It turns clickedPosition, an adapter position, into a data index by
     * subtracting the header count, then rebinds that row; e.g. position 3 with one header edits
     * item 2.
     */
    public void markTaskDoing() {
        tagPicTaskListItemModel item = getItem(clickedPosition-getHeaderCount());
        item.Status = 1;
        notifyItemChanged(clickedPosition);
    }
}
