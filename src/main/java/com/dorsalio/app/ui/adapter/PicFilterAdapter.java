/*
 * Binds picture items to square cells of a three-column grid, loading each picture scaled and
 * rotated into its cell, and reports a tapped cell's position to the filter activity's selectPic.
 */
package com.dorsalio.app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fc.tjlib.adapter.BaseRecyclerAdapter;
import com.fc.tjlib.adapter.BaseViewHolder;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.model.tagPicInfor;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;

public class PicFilterAdapter extends BaseRecyclerAdapter<tagPicInfor, BaseViewHolder> {
    private PicTaskFilterActivity activity;

    public PicFilterAdapter(PicTaskFilterActivity act) {
        super(R.layout.picfilter_grid_item);
        this.activity = act;
    }

    @Override
    protected void convert(final BaseViewHolder holder, tagPicInfor pic, int position) {
        final ImageView image = (ImageView) holder.getView(R.id.gridPic);
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // The 36 px is taken off the screen width before dividing. For example, a width of 1080
        // gives a decode size and a cell side of 348 (one third, as the grid has three columns).
        int expectedSize = (AppConfig.screenWidth - 36) / 3;
        lp.height = (AppConfig.screenWidth - 36) / 3;
        lp.width = (AppConfig.screenWidth - 36) / 3;
        image.setLayoutParams(lp);
        // The placeholder is set before the load starts, so a recycled cell does not show its
        // previous picture while the new one loads.
        image.setImageResource(R.drawable.loading_def);

        // The picture is decoded at the cell's side length and turned by the item's rotate value.
        ImageLoader.display(pic.path, image, expectedSize, pic.rotate, new ImageLoadListener() {
            @Override
            public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                image.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadFailed(String imageUri, View view, String failReason) {

            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it stays correct if rows have shifted since
                // binding.
                activity.selectPic(holder.getAdapterPosition());
            }
        });
    }
}
