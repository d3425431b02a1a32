/*
 * Lets the user save an image that was long-pressed in a web view: a long press on an image opens
 * a yes/no dialog, and yes saves the image under DCIM/Camera on external storage. Web links are
 * fetched through ImageLoader and saved once loading completes, while data URLs are decoded from
 * base64 on the spot. Each saved file is announced with a media scan broadcast, and a toast
 * reports success or failure.
 */
package com.dorsalio.app.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.StorageUtils;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class WebPicSaver {
    private BaseActivity activity;

    public WebPicSaver(BaseActivity activity){
        this.activity = activity;
    }

    /**
     * Acts only on image hits and uses the hit's extra as the URL. It returns false in every case,
     * including after the dialog is opened.
     */
    public boolean handleLongClick(WebView.HitTestResult result) {
        if (result == null) {
            return false;
        }

        int type = result.getType();

        if (type == WebView.HitTestResult.IMAGE_TYPE) {
            String extra = result.getExtra();
            Logger.debug("tag", "pic extra===" + extra);
            showSaveDialog(extra);
        }
        return false;
    }

    /**
     * The left (yes) button dismisses the dialog and saves; the right button and back only dismiss
     * it. The dialog shows a title over an empty body.
     */
    private void showSaveDialog(final String url) {

        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
                saveImage(url);
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.setTitleRes(R.string.dialog_title_save_web_pic);
        dialog.setContent("");
        dialog.setLeftButtonRes(R.string.dialog_btn_yes);
        dialog.setLeftButtonTextColor(activity.getResources().getColor(R.color.purple_42a5f5));
        dialog.setRightButtonRes(R.string.dialog_btn_no);
        dialog.show();
    }

    /**
     * Chooses a path from the URL: anything that contains http or starts with // is downloaded,
     * and anything else is parsed as a data URL. An empty URL or missing storage stops before any
     * work is done.
     */
    private void saveImage(final String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        if(!StorageUtils.isSdCardAvailable()){
            ToastHelper.getInstance().showText("请插入Sdcard，再进行保存",Toast.LENGTH_LONG);
            return;
        }
        if(url.contains("http") || url.startsWith("//")){
            // The name is the text after the last slash, e.g. cat.png from //host/img/cat.png,
            // which becomes demoapp_cat.png, or a numbered variant if that name is taken.
            final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            final String cachePath = getSaveDirectory();

            // getSaveDirectory ends with a slash, so the unique name is appended directly.
            final String targetPath = cachePath + uniqueFileName(cachePath, "demoapp_" + fileName);
            ImageLoader.display(url, null, new ImageLoadListener() {
                @Override
                public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                    String result;
                    // The format follows the name's extension without regard to case: .png saves
                    // as PNG, anything else as JPEG.
                    if(fileName.toLowerCase().endsWith(".png")){
                        result = BitmapUtils.saveBitmap(targetPath, loadedImage, Bitmap.CompressFormat.PNG);
                    }else{
                        result = BitmapUtils.saveBitmap(targetPath, loadedImage, Bitmap.CompressFormat.JPEG);
                    }
                    if (TextUtils.isEmpty(result)) {
                        showSaveFailed();
                        return;
                    }
                    // The scan broadcast lets the gallery pick up the new file.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetPath)));
                    showSaveSuccess();
                }

                @Override
                public void onLoadFailed(String imageUri, View view, String failReason) {
                }
            });
        }else{
            //解析url
            String[] parts = url.split(",");
            if(parts.length>=2) {
                // E.g. data:image/png;base64,<data> splits into the head data:image/png;base64 and
                // the payload.
                String head = parts[0];//mimetype
                String data = parts[1];//base64 data

                Logger.debug("ViewWeb", "extra=" + url);
                Bitmap bm = BitmapUtils.decodeBase64(data);
                if (bm != null) {
                    Bitmap.CompressFormat cf;

                    // Decoded images are named by the current time in milliseconds rather than by
                    // the URL.
                    String nameWithOutExt = "demoapp_" + System.currentTimeMillis();
                    String fileName;
                    if (head.contains("png")) {
                        fileName = nameWithOutExt + ".png";
                        cf = Bitmap.CompressFormat.PNG;
                    } else {
                        fileName = nameWithOutExt + ".jpg";
                        cf = Bitmap.CompressFormat.JPEG;
                    }
                    String targetPath = getSaveDirectory() + fileName;
                    //保存图片
                    String result = BitmapUtils.saveBitmap(targetPath, bm, cf);

                    if (!TextUtils.isEmpty(result)) {
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetPath)));
                        showSaveSuccess();
                    }else{
                        showSaveFailed();
                    }
                }else{
                    showSaveFailed();
                }
            }else{
                showSaveFailed();
            }
        }
    }

    /**
     * Returns the DCIM/Camera path under external storage, with a trailing slash, and creates the
     * folder when it is absent.
     */
    private String getSaveDirectory(){
        File sdCardDir= Environment.getExternalStorageDirectory();//获取SDCard根目录
        File dir=new File(sdCardDir.toString() + "/DCIM/Camera/");
        String picPath = sdCardDir.toString() + "/DCIM/Camera/";

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return picPath;
    }

    private void showSaveFailed(){
        ToastHelper.getInstance().showText("保存图片失败，请稍后重试",Toast.LENGTH_SHORT);
    }
    private void showSaveSuccess(){
        ToastHelper.getInstance().showText("保存图片成功",Toast.LENGTH_SHORT);
    }
    private boolean isDigits(String text){
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns a file name not yet used in path by adding or raising a (n) counter before the
     * extension. E.g. if demoapp_cat.png is taken, the result is demoapp_cat(1).png; if
     * demoapp_cat(3).png is taken, counting starts at 3 and gives demoapp_cat(4).png when that is
     * free. Only the bare name is returned.
     */
    private String uniqueFileName(String path, String name) {
        int lastDotIndex = name.lastIndexOf('.');
        String targetName = name;
        String extName = "";
        // Requiring lastDotIndex >= 1 keeps a name that starts with a dot, such as .png, whole
        // instead of treating it as an extension.
        if (lastDotIndex >= 1) {
            targetName = name.substring(0, lastDotIndex);
            extName = name.substring(lastDotIndex);
        }
        int count = 0;
        if (targetName.endsWith(")")) {
            int braceIndex = targetName.lastIndexOf('(');
            // The text between "(" and ")" must be one or more digits to be read as the counter.
            if (braceIndex > 0 && (targetName.length() - braceIndex) > 2) {
                String countString = targetName.substring(braceIndex + 1, targetName.length() - 1);
                if (isDigits(countString)) {
                    count = Integer.valueOf(countString);
                    targetName = targetName.substring(0, braceIndex);
                }
            }
        }
        File file = new File(path + "/" + name);
        // Each pass raises the counter until a free name is found.
        while (file.exists()) {
            count += 1;
            name = path + "/" + String.format("%s(%s)", targetName, count) + extName;
            file = new File(name);
        }
        return file.getName();
    }



}
