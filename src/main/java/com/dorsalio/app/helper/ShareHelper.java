/*
 * Takes a JSON share request from a web page, sends it by type to QQ chat (1), Qzone (2), WeChat
 * chat (10) or WeChat Moments (11), and reports the outcome to the stored jsCallback as result 1,
 * 0 or 2. QQ outcomes reach a ShareListener through the QQ SDK, with activity results passed on by
 * onActivityResult. WeChat is opened with an explicit intent that returns no result, so
 * shareStartTime is set and checkShareResult later judges the share by elapsed time. shareId,
 * shareType and jsCallback from the latest share call are read by every report, and successes are
 * also posted to the server.
 */
package com.dorsalio.app.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.base.TJLibFileProvider;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.codec.NameEncoder;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.StorageUtils;
import com.fc.tjlib.image.ImageLoader;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.model.tagShareData;
import com.tbs.jsbridge.f;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {
    /**
     * Created on the first QQ or Qzone share and reused after that.
     */
    private Tencent tencent;
    private BaseActivity activity;
    /**
     * Zero means no WeChat share is waiting for a verdict; checkShareResult sets it back to zero
     * after judging, so each WeChat share is reported once.
     */
    private long shareStartTime;//微信系统分享的开始时间
    /**
     * Replaced by each QQ or Qzone share; it stays null until the first one, which stops
     * onActivityResult from forwarding anything.
     */
    private ShareListener listener;

    /**
     * shareId, shareType and jsCallback hold the latest request and are read by notifyResult,
     * reportShareSuccess and prepareShareImage, so a new share call overwrites what an unfinished
     * one will report.
     */
    private String shareId;
    private int shareType;
    private f jsCallback;

    public ShareHelper(BaseActivity activity){
        this.activity = activity;
    }

    /**
     * Judges a pending WeChat share by time alone, since the launch gives no result back: more
     * than 3000 ms since launch counts as success, otherwise failure. For example, launched at
     * 10,000 ms and checked at 14,500 ms gives 4,500 > 3000, so a success toast is shown, the
     * success is posted and result 1 is sent.
     */
    public void checkShareResult() {
        if (shareStartTime > 0) {
            long now = System.currentTimeMillis();
            if (now - shareStartTime > 3000) {
                ToastHelper.getInstance().showText("分享成功", Toast.LENGTH_SHORT);
                reportShareSuccess();
                notifyResult(1);
            }else{
                ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
                notifyResult(0);
            }

            // Clearing the start time makes later calls do nothing until another WeChat share
            // starts.
            shareStartTime = 0;
        }
    }

    /**
     * Hands the activity result to the QQ SDK together with the current ShareListener so its
     * onComplete, onError or onCancel can run; before any QQ share nothing is forwarded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (listener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, intent, listener);
        }
    }

    /**
     * Parses params into tagShareData, stores the id, type and callback for later reports, then
     * dispatches on the type; any other type value does nothing and reports nothing. A malformed
     * params string is only logged, so the callback is never called.
     */
    public void share(String params, f jsCallback){
        try {
            JSONObject jsonObject = new JSONObject(params);
            tagShareData shareData = JsonParser.fromJson(jsonObject, tagShareData.class);
            shareId = shareData.share_id;
            shareType = shareData.type;
            this.jsCallback = jsCallback;

            if(shareData.type == 1){
                //分享到QQ会话
                shareToQQ(shareData);
            }else if(shareData.type == 2){
                //分享到QQ空间
                shareToQzone(shareData);
            }else if(shareType == 10){
                // The WeChat chat path shares only the image; title, content and link are not used
                // here.
                shareToWeChatSession(shareData.shareImg);
            } else if (shareType == 11) {
                // Moments can carry the image, the text or both.
                shareToWeChatTimeline(shareData.shareImg, shareData.content);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the QQ bundle with req_type 1 plus title, summary, target link, image link and app
     * name, and hands it to the SDK with a new ShareListener of type 1.
     */
    private void shareToQQ(tagShareData shareData) {
        // The new listener is set before the SDK call, so onActivityResult forwards to this share
        // and not to an older one.
        listener = new ShareListener(1);
        if(tencent == null){
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.content);
        bundle.putString("targetUrl", shareData.shareUri);
        bundle.putString("imageUrl", shareData.shareImg);
        bundle.putString("appName", "DemoApp");
        tencent.shareToQQ(activity, bundle, listener);
    }

    /**
     * Qzone expects imageUrl as a list, so the single image is wrapped in an ArrayList.
     */
    private void shareToQzone(tagShareData shareData) {
        listener = new ShareListener(2);
        if(tencent == null){
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.content);
        bundle.putString("targetUrl", shareData.shareUri);
        ArrayList<String> arr = new ArrayList<>();
        arr.add(shareData.shareImg);
        bundle.putStringArrayList("imageUrl", arr);
        tencent.shareToQzone(activity, bundle, listener);
    }

    /**
     * Sends shareId, shareType and result as one JSON string to jsCallback's a method, e.g.
     * {"shareId":"s1","shareType":10,"result":1}; with no callback nothing is sent.
     */
    public void notifyResult(int result){
        if(jsCallback != null){
            JSONObject json = new JSONObject();
            try {
                json.put("shareId", shareId);
                json.put("shareType", shareType);
                json.put("result", result);//1为成功，0为失败，2为取消
                jsCallback.a(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts shareId and shareType as strings to shareSucc under ApiConfig.baseUrl, and the
     * response is ignored either way. Because of the string concatenation, a null shareId is sent
     * as the text null.
     */
    public void reportShareSuccess(){
        Map<String, String> params = new HashMap<>();
        params.put("shareId", "" + shareId);
        params.put("shareType", "" + shareType);
        String url = ApiConfig.baseUrl + "shareSucc";
        HttpFacade.post(url, params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
            }
            @Override
            public void onFailure(JsonResponse response, Request request) {
            }
        });
    }


    /**
     * Receives QQ and Qzone outcomes from the SDK and turns them into notifyResult codes and
     * toasts.
     */
    private class ShareListener implements IUiListener {
        public int type;

        ShareListener(int type) {
            this.type = type;
        }

        @Override
        public void onCancel() {
            notifyResult(2);
            ToastHelper.getInstance().showText("分享取消", Toast.LENGTH_SHORT);
        }

        /**
         * The response is cast to JSONObject, and its ret field decides the outcome: 0 is success,
         * anything else failure. optInt gives 0 when ret is absent, so such a response also counts
         * as success, while a null response reports nothing to the page.
         */
        @Override
        public void onComplete(Object response) {
            Logger.debug("tag", "share arg0==" + response);
            if (response != null) {
                JSONObject json = (JSONObject) response;
                int ret = json.optInt("ret");
                if (ret == 0) {
                    notifyResult(1);
                    ToastHelper.getInstance().showText("分享成功", Toast.LENGTH_SHORT);

                    reportShareSuccess();
                } else {
                    notifyResult(0);
                    ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
                }

            }
        }

        @Override
        public void onError(UiError error) {
            notifyResult(0);
            ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Turns a base64 data URL into a cached image file for WeChat and returns it. It returns null
     * when the input is empty, storage is unavailable, the string has no comma, or decoding or
     * saving fails. The file name is a type-specific prefix plus NameEncoder.encode of the whole
     * string, so the same image shared to the same target reuses one file.
     */
    public File prepareShareImage(String shareImg) {
        //判断本地是否有图片缓存
        if(TextUtils.isEmpty(shareImg)) {
            return null;
        }
        String prefix = "";
        //缓存的文件名要加shareType标识
        if(shareType == 10){
            prefix = "share_friend_" + NameEncoder.encode(shareImg);
        }else if(shareType == 11){
            prefix = "share_timeline_" + NameEncoder.encode(shareImg);
        }

        Bitmap.CompressFormat cf;
        String fileName;
        // For example, data:image/png;base64,<data> contains png and is written as a .png in PNG
        // format; anything else becomes a .jpg in JPEG.
        if (shareImg.contains("png")) {
            cf = Bitmap.CompressFormat.PNG;
            fileName = prefix + ".png";
        } else {
            cf = Bitmap.CompressFormat.JPEG;
            fileName = prefix + ".jpg";
        }
        Logger.debug("tag", "fileName=="+fileName);
        if(StorageUtils.isSdCardAvailable()) {
            String readCachePath = ImageLoader.getCacheDir() + "/" + fileName;

            File resultFile = null;
            File f = new File(readCachePath);
            // An existing cached file is returned as it is, without decoding again.
            if (!f.exists()) {
                //没有图片缓存
                //首选判断本地缓存文件数量，如果大于5个，则删掉所有本地缓存图片
                File dir = new File(ImageLoader.getCacheDir());
                // Only files with the current type's prefix are counted, so the chat and Moments
                // caches are trimmed separately.
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        String prefix = "";
                        if(shareType == 10){
                            prefix = "share_friend_";
                        }else if(shareType == 11){
                            prefix = "share_timeline_";
                        }
                        return name.startsWith(prefix);
                    }
                });
                // More than five matches clears them all: six share_friend_ files are all deleted
                // before the new one is written, while five or fewer are kept.
                if (files != null && files.length > 5){
                    for (File file : files) {
                        file.delete();
                    }
                }

                //再进行图片缓存

                //解析url
                String[] parts = shareImg.split(",");
                // Without a comma there is no payload, and resultFile stays null.
                if (parts.length < 2) {
                } else {
                    String data = parts[1];//base64 data

                    //成功后，传递文件路径给分享平台
                    Bitmap bm = BitmapUtils.decodeBase64(data);
                    if (bm != null) {
                        //保存图片
                        String result = BitmapUtils.saveBitmap(readCachePath, bm, cf);
                        // resultFile is set only when saveBitmap returns a non-empty path.
                        if (!TextUtils.isEmpty(result)) {
                            resultFile = f;
                        }
                    }
                    // The bitmap is recycled once it is written, since only the file is passed on.
                    if (bm != null) {
                        bm.recycle();
                    }
                }

            } else {
                //存在图片缓存
                Logger.debug("tag", "fileName:" + fileName + " is exist");
                resultFile = f;
            }

            return resultFile;
        }else{
            return null;
        }
    }

    /**
     * Checks that WeChat is installed, writes the image file, then opens WeChat's image share
     * screen through an explicit component. Any failure before the launch reports result 0 at
     * once; after the launch, the outcome is left to checkShareResult.
     */
    private void shareToWeChatSession(String shareImg) {
        //判断是否安装了微信
        boolean hasWeChat = PackageUtils.isInstalled("com.tencent.mm");
        if (!hasWeChat) {
            ToastHelper.getInstance().showText("请先安装微信", Toast.LENGTH_SHORT);
            notifyResult(0);
            return;
        }

        File file = prepareShareImage(shareImg);
        if (file == null) {
            ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
            notifyResult(0);
            return;
        }

        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri shareUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareUri = TJLibFileProvider.getUriForFile(ContextHolder.getContext(), ContextHolder.getContext().getPackageName() + ".fileprovider", file);
        } else {
            shareUri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);

        activity.startActivity(intent);

        // Set after the launch, so checkShareResult measures the time spent away from this app.
        shareStartTime = System.currentTimeMillis();
    }

    /**
     * Shares to Moments and attaches whatever is available: text only (case 1), image only (case
     * 2) or both (case 3).
     */
    public void shareToWeChatTimeline(String shareImg, String content) {
        //判断是否安装了微信
        boolean hasWeChat = PackageUtils.isInstalled("com.tencent.mm");
        if(hasWeChat == false){
            ToastHelper.getInstance().showText("请先安装微信", Toast.LENGTH_SHORT);
            notifyResult(0);
            return;
        }

        // With neither an image nor text there is nothing to send.
        if(TextUtils.isEmpty(shareImg) && TextUtils.isEmpty(content)){
            ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
            notifyResult(0);
            return;
        }

        int caseType = 0;//1发送Kdescription，2发送img，3发送Kdescription和img
        // An empty shareImg gives null here, so an empty image with the content hi takes case 1
        // and sends only the text.
        File file = prepareShareImage(shareImg);
        Uri shareUri = null;
        if(file == null){
            //图片下载或缓存失败
            if(TextUtils.isEmpty(content)) {
                ToastHelper.getInstance().showText("分享失败", Toast.LENGTH_SHORT);
                notifyResult(0);
                return;
            }else {
                //发送kDescription
                caseType = 1;
            }
        }else{
            //文件缓存成功了
            if(TextUtils.isEmpty(content)){
                //只分享图片
                caseType = 2;
            }else{
                //分享图片+文字
                caseType = 3;
            }


            // The same URI choice as the chat path: a provider content URI from API 24, a file URI
            // below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareUri = TJLibFileProvider.getUriForFile(ContextHolder.getContext(), ContextHolder.getContext().getPackageName()+".fileprovider", file);
            }else {
                shareUri = Uri.fromFile(file);
            }
        }

        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        // The image type is set even in case 1, where only text is attached.
        intent.setType("image/*");

        switch (caseType){
            case 1:
                intent.putExtra("Kdescription",content);
                break;
            case 2:
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                break;
            case 3:
                //分享图片+文字
                intent.putExtra("Kdescription",content);
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                break;
        }

        activity.startActivity(intent);

        // Starts the timer that checkShareResult reads when the user returns.
        shareStartTime = System.currentTimeMillis();
    }
}
