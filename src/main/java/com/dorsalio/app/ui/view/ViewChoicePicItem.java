/*
 * Builds a list row with two equal boxes: one shows an example image loaded from a URL, and the
 * other shows a picture the user picks. setData must be called first, because it stores the
 * callback and row position that both click handlers use. A tap on the pick box asks the callback
 * to start picking for this position. The host then forwards the result to onActivityResult, which
 * decodes the chosen file, rotates it, saves a copy and exposes that copy through getPicPath.
 */
package com.dorsalio.app.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.crop.PicSelectHelper;
import com.dorsalio.app.ui.task.high.TaskCallback;
import com.dorsalio.app.ui.toast.ToastHelper;

public class ViewChoicePicItem extends LinearLayout {

    private RelativeLayout exampleLayout;
    private RelativeLayout picLayout;
    private ImageView examplePic;
    private ImageView pic;
    private ImageView openIcon;


    private ImageView flagIcon;

    private String exampleUrl;
    /**
     * Holds the source path of the last pick that was saved successfully. loadPic compares against
     * it to skip re-decoding the same file.
     */
    private String lastPath;
    /**
     * Holds the path of the saved copy, not the picked source; it stays empty until a save
     * succeeds.
     */
    private String picPath;
    /**
     * Holds the row index, which doubles as the request code that onActivityResult matches.
     */
    private int position;
    private TaskCallback listener;

    private TextView loadingText;


    public ViewChoicePicItem(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_piclist_item, this);
        initViews();
    }

    private void initViews() {
        exampleLayout = findViewById(R.id.exampleRL);
        picLayout = findViewById(R.id.picRL);
        flagIcon = findViewById(R.id.flag);
        examplePic = findViewById(R.id.exPic);
        pic = findViewById(R.id.pic);
        openIcon = findViewById(R.id.open);
        loadingText = findViewById(R.id.exPicLoading);

        // With screenWidth 1080 and dpToPx(75.0F) returning 225, space is 855, so each box is 427
        // wide and 641 high.
        int space = AppConfig.screenWidth - DisplayUtils.dpToPx(75.0F);
        int width = space / 2;
        //width is half the free space, height three quarters of it
        int height = (int) (space * 0.75);
        LayoutParams lp = (LayoutParams) exampleLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        exampleLayout.setLayoutParams(lp);

        lp = (LayoutParams) picLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        picLayout.setLayoutParams(lp);

        picLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is only set by setData, so this row must be bound before the user
                // can tap it.
                listener.onPickPicture(position);
            }
        });

        exampleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when there is no example URL.
                if (!TextUtils.isEmpty(exampleUrl)) {
                    listener.onShowExample(exampleUrl);
                }
            }
        });
    }

    public void setData(TaskCallback listener, int position, String url) {
        this.listener = listener;
        this.position = position;
        this.exampleUrl = url;
        // With a URL, the status text shows loading until a callback replaces it. Without one, the
        // row shows the no-example text and hides the flag at once.
        if (!TextUtils.isEmpty(this.exampleUrl)) {
            loadingText.setText("示例图加载中");
            ImageLoader.display(this.exampleUrl, examplePic, new ImageLoadListener() {
                @Override
                public void onLoadFailed(String imageUri, View view, String errorMessage) {
                    loadingText.setText("暂无示例图");
                    flagIcon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingText.setText("");
                    examplePic.setImageBitmap(loadedImage);
                }
            });
        }else{
            loadingText.setText("暂无示例图");
            flagIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only an OK result whose request code equals this row's position is handled, so several rows
     * can share one host without reacting to each other's picks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == position) {
                String picPath = data.getExtras().getString("path");
                if (!TextUtils.isEmpty(picPath)) {
                    loadPic(picPath, data.getExtras().getInt("rotate"));
                }
            }
        }
    }

    public boolean hasPicPath() {
        return !TextUtils.isEmpty(picPath);
    }

    public String getPicPath() {
        return picPath;
    }

    private void loadPic(String picPath, int rotate) {
        // Picking the same source again returns early. lastPath only changes after a successful
        // save, so a file whose save failed can be picked again.
        if (!TextUtils.isEmpty(lastPath) && lastPath.equals(picPath)) {
            Logger.debug("tag", "choice same pic ");
            return;
        }

        // Passes 2 as the mode, which sends decoding through BitmapUtils.decodeSampled with 2 as
        // its argument, and forwards the rotate extra unchanged.
        Bitmap bitmap = decodeBitmap(picPath, 2, rotate);
        if (bitmap != null) {
            String savedPath = savePic(bitmap);
            if (TextUtils.isEmpty(savedPath)) {
                ToastHelper.getInstance().showText("保存截图失败，请重新选择", Toast.LENGTH_SHORT);
            } else {
                // picPath and lastPath are updated together, and only on success. hasPicPath
                // therefore stays false after any failed decode or save.
                this.picPath = savedPath;
                this.lastPath = picPath;
                openIcon.setVisibility(View.INVISIBLE);
                pic.setImageBitmap(bitmap);
            }
        } else {
            ToastHelper.getInstance().showText("获取截图失败，请重新选择", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Mode 0 decodes the full file, and a positive mode decodes sampled. A negative mode decodes
     * nothing and returns null.
     */
    private Bitmap decodeBitmap(String picPath, int mode, int rotation) {
        Bitmap bitmap = null;
        if (mode == 0) {
            //decode the pic
            bitmap = BitmapUtils.decodeFile(picPath);
        } else if (mode > 0) {
            bitmap = BitmapUtils.decodeSampled(picPath, mode);
        }
        if (bitmap != null) {
            //rotation -1: turn landscape pictures upright
            if (rotation == -1) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (w > h) {
                    rotation = 90;
                }
                if (h > w) {
                    rotation = 0;
                }
            }
            if (rotation > 0) {
                bitmap = PicSelectHelper.rotateBitmap(rotation, bitmap);
            }
        }
        return bitmap;
    }

    private String savePic(Bitmap bitmap) {
        // The third argument is 200 when screenHeight exceeds 1280, otherwise 100. An empty
        // returned path is treated by loadPic as a failed save.
        return PicSelectHelper.saveBitmap(PicSelectHelper.generateTempName(), bitmap, AppConfig.screenHeight > 1280 ? 200 : 100);
    }

}
