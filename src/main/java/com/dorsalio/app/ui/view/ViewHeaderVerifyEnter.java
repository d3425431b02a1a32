/*
 * Shows a header entry with the number of tasks under review and up to three blurred app logos.
 * Tapping it opens WebActivity with AppConfig.verifyProUrl and a fixed title. setData must run
 * before a tap, because the click handler navigates from the activity it stores. Each setData call
 * first resets all three icons to the default image, background and visibility, then loads the
 * logos.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.ui.WebActivity;

public class ViewHeaderVerifyEnter extends LinearLayout {

    /**
     * Always holds exactly three views, and setData never indexes past them.
     */
    public ImageView[] icons;
    public TextView nameText;
    public LinearLayout rootLayout;

    private BaseActivity activity;

    public ViewHeaderVerifyEnter(Context context) {
        super(context);
        View.inflate(context, R.layout.view_header_verifyenter, this);
        initViews();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.rl);
        icons = new ImageView[3];
        icons[0] = findViewById(R.id.icon1);
        icons[1] = findViewById(R.id.icon2);
        icons[2] = findViewById(R.id.icon3);
        nameText = findViewById(R.id.name);

        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", AppConfig.verifyProUrl);
                bundle.putString("title", "审核进度");
                ActivityNavigator.open(activity, WebActivity.class, bundle);

            }
        });
    }

    public void setData(BaseActivity activity, tagAppTaskListData.tagHighTaskVerifyData verifyData) {
        this.activity = activity;
        nameText.setText(String.format("您有%d个任务正在审核...", verifyData.GeNum));
        // The reset is needed because a previous call may have hidden icons or left the no-verify
        // background on the first one.
        setDefaultIcons();
        if (verifyData.LogoList != null && verifyData.LogoList.size() > 0) {
            int num = verifyData.LogoList.size();
            // With 2 logos, icons 0 and 1 load and icon 2 is hidden. With 5 logos, only the first
            // three are used.
            for (int i = 0; i < 3; i++) {
                if (i < num) {
                    // Copies i into a final local so the anonymous listener can capture it.
                    final int index = i;
                    ImageLoader.display(verifyData.LogoList.get(i), icons[i], new ImageLoadListener() {
                        @Override
                        public void onLoadFailed(String imageUri, View view, String errorMessage) {

                        }

                        @Override
                        public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The loaded logo is blurred before display, replacing whatever the
                            // loader put into the view.
                            Bitmap blurred = BitmapUtils.blur(loadedImage, 10);
                            icons[index].setImageBitmap(blurred);
                        }
                    });
                } else {
                    icons[i].setVisibility(View.GONE);
                }
            }
        }else{
            // A null or empty list clears the first icon's image, gives it the no-verify
            // background and hides the other two.
            icons[0].setImageBitmap(null);
            icons[0].setBackgroundResource(R.drawable.icon_no_verify);
            icons[1].setVisibility(GONE);
            icons[2].setVisibility(GONE);
        }
    }

    private void setDefaultIcons() {
        icons[0].setImageResource(R.drawable.taojin_icon_def_app);
        icons[0].setBackgroundResource(R.drawable.bg_shape_pic_icon);
        icons[1].setImageResource(R.drawable.taojin_icon_def_app);
        icons[1].setBackgroundResource(R.drawable.bg_shape_pic_icon);
        icons[2].setImageResource(R.drawable.taojin_icon_def_app);
        icons[2].setBackgroundResource(R.drawable.bg_shape_pic_icon);
        icons[0].setVisibility(View.VISIBLE);
        icons[1].setVisibility(View.VISIBLE);
        icons[2].setVisibility(View.VISIBLE);
    }
}
