/*
 * Shows a welcome picture from a saved schedule and tracks how long it must stay.
 * saveWelcomeConfig stores the schedule as JSON in SharedPrefs and starts loading its pictures.
 * showWelcomePic later takes the first config whose time window holds the current time, rotates
 * through its pictures and stores the next index per config. getRemainingDisplayTime then tells
 * how much of that picture's stay is left, from static values set only when a picture is shown.
 */
package com.dorsalio.app.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.google.gson.Gson;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.model.tagWelcomeData;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeUtil {
    /**
     * Both are in milliseconds and stay zero until a picture is shown.
     */
    private static long displayDuration;
    private static long displayStartTime;

    /**
     * E.g. a 3000 ms stay shown 1000 ms ago leaves 2000, and past the stay it returns 0. Before
     * any picture is shown the start time is 0, so the gap is huge and 0 is returned.
     */
    public static long getRemainingDisplayTime(){
        long now = System.currentTimeMillis();
        long pastTime = now - displayStartTime;
        if(pastTime > displayDuration){
            return 0;
        }else{
            return displayDuration - pastTime;
        }
    }

    /**
     * An empty saved config shows nothing. Configs are tried in list order, and the block labelled
     * found is left as soon as a picture is set, so later configs are skipped; when a config's
     * pictures all give null bitmaps, the next config is tried.
     */
    public static void showWelcomePic(ImageView imageView) {
        String savedConfig = SharedPrefs.getInstance().getString(PrefKeys.welcomeConfig, "");
        found: try {
            if(!TextUtils.isEmpty(savedConfig)){
                tagWelcomeData welcomeData = JsonParser.fromJson(new JSONObject(savedConfig), tagWelcomeData.class);
                if(welcomeData != null){
                    List<tagLoginInfor.WelcomeConfig> welcomeCfgList = welcomeData.welcomeCfgList;
                    int size = welcomeCfgList != null ? welcomeCfgList.size() : 0;
                    for(int i=0;i<size;i++){
                        tagLoginInfor.WelcomeConfig welcomeConfig = welcomeCfgList.get(i);
                        // begintime and endtime are compared in seconds and include both ends.
                        long current = System.currentTimeMillis() / 1000;
                        Logger.debug("tag", "welcome pic time:" + current);
                        if(current >= welcomeConfig.begintime && current <= welcomeConfig.endtime){
                            //当前时间正在welcome配置有效期内
                            //循环定时切换欢迎图片
                            //找到当前应该显示的图片index
                            String indexKey = "welcome_"+welcomeConfig.id+"_index";
                            // The stored value is the index of the next picture to try, so storing
                            // j+1 moves the rotation on at each launch.
                            int curIndex = SharedPrefs.getInstance().getInt(indexKey, 0);
                            int totalAmount = welcomeConfig.pic.length;
                            // A stored index above the picture count, e.g. after the list shrank,
                            // restarts at 0; an index equal to the count is handled by the
                            // wrap-around loop.
                            if(curIndex > totalAmount){
                                curIndex = 0;
                            }

                            boolean isDisplayed = false;
                            //先循环至图片末尾
                            for(int j=curIndex;j<totalAmount;j++) {
                                String curImgUrl = welcomeConfig.pic[j];
                                Bitmap bitmap = ImageLoader.getBitmap(curImgUrl);
                                if (bitmap != null && imageView != null) {
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // stay is in seconds and is turned into milliseconds for
                                    // getRemainingDisplayTime.
                                    displayDuration = welcomeConfig.stay*1000;
                                    displayStartTime = System.currentTimeMillis();
                                    SharedPrefs.getInstance().putInt(indexKey, j+1);
                                    isDisplayed = true;
                                    break;
                                }
                            }
                            if(isDisplayed) {
                                break found;
                            }else {
                                //再循环至图片起始位置
                                for (int k = 0; k < curIndex; k++) {
                                    String curImgUrl = welcomeConfig.pic[k];
                                    Bitmap bitmap = ImageLoader.getBitmap(curImgUrl);
                                    if (bitmap != null && imageView != null) {
                                        imageView.setImageBitmap(bitmap);
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        displayDuration = welcomeConfig.stay * 1000;
                                        displayStartTime = System.currentTimeMillis();
                                        SharedPrefs.getInstance().putInt(indexKey, k + 1);
                                        isDisplayed = true;
                                        break;
                                    }
                                }

                                if (isDisplayed) {
                                    break found;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty list is saved as Gson JSON, which showWelcomePic later reads with JsonParser; a
     * null or empty list saves an empty string, so no welcome picture is shown.
     */
    public static void saveWelcomeConfig(List<tagLoginInfor.WelcomeConfig> welcomeCfgList){
        tagWelcomeData welcomeData = new tagWelcomeData();
        welcomeData.welcomeCfgList = welcomeCfgList;

        Gson gson = new Gson();
        String welcomeJson = gson.toJson(welcomeData);
        Logger.debug("WelcomeUtil", "save welcomeConfig:" + welcomeJson);
        if(welcomeCfgList != null && welcomeCfgList.size() > 0){
            SharedPrefs.getInstance().putString(PrefKeys.welcomeConfig, welcomeJson);

            //预加载欢迎页面广告图
            Iterator<tagLoginInfor.WelcomeConfig> it = welcomeCfgList.iterator();
            while (it.hasNext()){
                tagLoginInfor.WelcomeConfig config = it.next();
                if(config.pic != null && config.pic.length>0){
                    for(String imgUrl : config.pic){
                        boolean isCached = ImageLoader.isCached(imgUrl);
                        if(!isCached){
                            Logger.debug("tag", "load welcome pic："+imgUrl);
                            ImageLoader.load(imgUrl);
                        }else{
                            Logger.debug("tag", "welcome pic exist:"+imgUrl);
                        }
                    }
                }
            }
        }else{
            SharedPrefs.getInstance().putString(PrefKeys.welcomeConfig, "");
        }
    }
}
