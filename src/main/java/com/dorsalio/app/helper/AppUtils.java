package com.dorsalio.app.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.fc.tjlib.common.DisplayUtils;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.util.SharedPrefs;
import com.fc.tjlib.util.StorageUtils;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.model.tagAppTaskListData;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.SignTaskListActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.toast.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通用功能方法集合
 */

public class AppUtils {

    private static long lastClickTime;
    /**
     * 最小的双击间隔
     */
    private static final int FAST_DOUBLE_CLICK_TIME_DELTA = 1000;

    /**
     * 获取下载进度提示文字
     */
    public static String downloadProgressText(long download, long total) {
        String text;
        // Without a known total, only the downloaded amount is shown. Sizes are in MiB with one
        // decimal, so 1572864 bytes shows as 1.5MB.
        if (total > 0)
            text = "下载中 " + String.format("%.1f", download / (1024 * 1024f)) + "MB/"
                    + String.format("%.1f", total / (1024 * 1024f)) + "MB";
        else text = "下载中 " + "已下载" + String.format("%.1f", download / (1024 * 1024f)) + "MB";
        return text;
    }

    /**
     * 获取下载百分比进度
     *
     * @param download 已下载大小
     * @param total    总大小
     * @return 下载千分比进度（0～1000）
     */
    public static int downloadPermille(long download, long total) {
        int progress = 0;
        if (total > 0)
            progress = (int) (download * 1.0 / total * 1000);
        return progress;
    }

    /**
     * 下载结果提示
     */
    public static void showDownloadResult(BaseActivity activity, DownloadTask task, DownloadError error) {
        // Error type 8 shows nothing at all, and a null error also shows nothing. Types 9 and 4
        // open the download-failed dialog instead of a toast.
        if (error != null && error.getErrorType() != DownloadError.TYPE_WIFI_ONLY) {
            if (error.getErrorType() == DownloadError.TYPE_NO_NETWORK || error.getErrorType() == DownloadError.TYPE_NETWORK)
                showDownloadFailedDialog(activity);
            else if (error.getErrorType() == DownloadError.TYPE_URL)
                ToastHelper.getInstance().showText("下载地址不可用", Toast.LENGTH_SHORT);
            else if (error.getErrorType() == DownloadError.TYPE_STORAGE) {
                // For type 2, only codes 22 and 23 give a message. Any other code under type 2
                // shows no toast, unlike the generic fallback below.
                if (error.getErrorCode() == DownloadError.CODE_NO_SPACE)
                    ToastHelper.getInstance().showText("存储空间不足", Toast.LENGTH_SHORT);
                else if (error.getErrorCode() == DownloadError.CODE_NO_PERMISSION)
                    ToastHelper.getInstance().showText("无读写存储权限", Toast.LENGTH_SHORT);
            } else
                ToastHelper.getInstance().showText("下载失败，错误码：" + error.getErrorType() + "_" + error.getErrorCode(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 获取文件大小
     *
     * @param f 文件
     * @return 文件大小
     */
    public static int getFileLength(File f) {
        int length = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // available() is used as the file size, and it is truncated to int. Any open or read
            // failure returns 0.
            length = fis.available();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return length;
    }

    /**
     * 文件大小格式化
     *
     * @param size 文件大小
     * @return 转换文件单位 KB,MB,GB显示
     */
    public static String formatFileSize(long size) {
        if (size < 1024)
            return size + "B";
        if (size < 1024 * 1024)
            return size / 1024 + "KB";
        // 1024^3 still fits in an int, so this comparison does not overflow. KB is truncated by
        // integer division, while MB and GB are rounded by the format.
        if (size < 1024 * 1024 * 1024)
            return String.format("%.1f", size / (1024 * 1024f)) + "MB";
        return String.format("%.2f", size / (1024 * 1024 * 1024f)) + "GB";
    }

    /**
     * 防止快速双击
     *
     * @return 间隔小于FAST_DOUBLE_CLICK_TIME_DELTA则返回true
     */
    public static boolean isFastRepeatClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // This returns true only when the gap is strictly between 0 and 1000 ms. A zero or
        // negative gap, such as the same millisecond or a clock moved back, counts as a fresh
        // click. A blocked click does not move lastClickTime, so a burst of taps is measured from
        // the first accepted one.
        if ((FAST_DOUBLE_CLICK_TIME_DELTA > (curClickTime - lastClickTime)) && (0 < (curClickTime - lastClickTime)))
            flag = true;
        else
            lastClickTime = curClickTime;
        return flag;
    }

    /**
     * 启动第三方应用
     */
    public static boolean openMarket(Activity activity, String marketPkg, String pkg) {
        boolean opened = false;
        try {
            // Both the market package and the target package are required. setPackage sends the
            // intent only to that store app, and if it is missing the start throws and this
            // returns false.
            if (TextUtils.isEmpty(marketPkg) || TextUtils.isEmpty(pkg))
                return false;
            Uri uri = Uri.parse("market://details?id=" + pkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(marketPkg);
            // NEW_TASK lets the store open as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    /**
     * 获取应用安装时间
     */
    public static long getAppInstallTime(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the package is not installed.
            return 0;
        }
    }

    /**
     * 复制链接
     */
    public static void copyToClipboard(String content, String copiedToast) {
        try {
            Context context = ContextHolder.getContext();
            // Before Honeycomb, only the deprecated text ClipboardManager exists. Any exception,
            // including a null service on the newer path, ends in the "复制失败" toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("url", content));
            } else {
                android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clip != null)
                    clip.setText(content);
            }
            // Passing an empty copiedToast copies without any feedback.
            if (!TextUtils.isEmpty(copiedToast))
                ToastHelper.getInstance().showText(copiedToast, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            ToastHelper.getInstance().showText("复制失败", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 获取用户安装App 应用名称列表
     */
    public static HashMap<String, String> getUserAppNames(Context context) {
        HashMap<String, String> userApps = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> appInfos = pm.getInstalledPackages(0);
        for (int i = 0; i < appInfos.size(); i++) {
            PackageInfo info = appInfos.get(i);
            // Skip system packages that have no launcher entry. A system package with a launcher
            // entry also fails the user-app check below, so only packages without FLAG_SYSTEM are
            // added.
            if (pm.getLaunchIntentForPackage(info.applicationInfo.packageName) == null &&
                    (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;// 系统应用
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {// 用户应用
                String appName = ((String) info.applicationInfo.loadLabel(pm)).trim();
                if (!TextUtils.isEmpty(appName)) {
                    try {//对 AppName 进行base64编码
                        // The label is encoded with the platform default charset, and the Base64
                        // bytes are read back as UTF-8. Base64 output is ASCII, so that decode
                        // cannot fail in practice. Empty labels and encoding failures both map the
                        // package to "".
                        byte[] base64 = Base64.encode(appName.getBytes(), Base64.NO_WRAP);
                        String base64App = new String(base64, "UTF-8");
                        userApps.put(info.applicationInfo.packageName, base64App);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        userApps.put(info.applicationInfo.packageName, "");
                    }
                } else
                    userApps.put(info.applicationInfo.packageName, "");
            }
        }
        return userApps;
    }

    /***
     * 是否需要引导用户授予权限
     */
    public static boolean needsPermissionGuide() {
        try {
            // The usage-access check is made only on Lollipop and later. Older versions, and any
            // exception thrown by the check, never need the guide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (!DisplayUtils.hasUsageStatsPermission(ContextHolder.getContext()))
                    return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 显示弹框，点击按钮后重新发起请求
     */
    public static void showNetTimeoutDialog(final BaseActivity activity, final String tag, final int type, final Request request) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(5, new DialogCallback() {
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                // Types below 4 start the loading bar of the request tag, and type 5 the welcome
                // view's loading. Type 4 and anything above 5 do neither. In every case the same request is queued again after the dialog
                // closes.
                if (type < 4)
                    activity.startLoadingBar(tag, type);
                else if (type == 5)
                    activity.startWelcomeLoading();
                HttpFacade.enqueue(request);
            }

            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dialog.dismiss();
            }
        });
        dialog.showNetTimeout();
        dialog.show();
    }

    /**
     * 打开链接地址
     */
    public static void showOpenUrlDialog(final BaseActivity activity, final String url) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                // The tap opens the url, but the dialog is not dismissed, so it stays open beneath
                // the opened link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        });
        dialog.showVersionBroken();
        dialog.show();
    }

    /**
     * 显示账号锁定弹框
     */
    public static void showAccountLockDialog(final BaseActivity activity) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(0, new DialogCallback() {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                // Only the back press has an action here. It clears memory and does not dismiss
                // the dialog itself.
                activity.closeScreen();
            }
        });
        dialog.showAccountLock();
        dialog.show();
    }

    /**
     * 显示使用权限设置弹框
     *
     * @param type 1：应用任务列表页；其他：签到任务列表页
     */
    public static void showUsagePermissionDialog(final BaseActivity activity, final int type) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                // The cast has to match the actual activity. Type 1 must come from
                // AppTaskListActivity and any other type from SignTaskListActivity, or a
                // ClassCastException is thrown.
                if (type == 1) {
                    ((AppTaskListActivity) activity).showUsageGuide();
                } else {
                    ((SignTaskListActivity) activity).showUsageGuide();
                }
            }
        });
        dialog.showUsagePermission();
        dialog.show();
    }

    /**
     * 使用权限设置奖励
     *
     * @param type 3：奖励领取成功
     */
    public static void reportUsageTask(final int type, final String message, final tagAppTaskListData.tagOpenUsageTask usageTask) {
        Map<String, String> map = new HashMap<>();
        map.put("Type", "" + type);
        String usageUrl = ApiConfig.baseUrl + "statPowerUse";
        HttpFacade.post(usageUrl, map, 3, new JsonCallback() {
            @Override
            public void onFailure(JsonResponse response, Request request) {

            }

            @Override
            public void onSuccess(JSONObject json) {
                // Only type 3 marks the task as rewarded and shows the message, and only after the
                // server call succeeds. Failures are silently ignored.
                if (type == 3) {
                    if (!TextUtils.isEmpty(message))
                        ToastHelper.getInstance().showText(message, Toast.LENGTH_SHORT);
                    if (usageTask != null)
                        usageTask.HasReward = 1;
                }
            }
        });
    }

    /**
     * 下载出错时显示提示弹框
     */
    public static void showDownloadFailedDialog(final BaseActivity activity) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(1, new DialogCallback() {
            @Override
            public void onButtonClick() {
                dialog.dismiss();
            }
        });
        dialog.showTaskDownloadFailed();
        dialog.show();
    }

    /**
     * 固定时间安装等待图片
     */
    public static Bitmap getHoldInstallBitmap() {
        Bitmap bitmap = null;
        if (AppConfig.sysConfig != null && AppConfig.sysConfig.HoldInstall != null
                && !TextUtils.isEmpty(AppConfig.sysConfig.HoldInstall.Pic)) {
            bitmap = ImageLoader.getBitmap(AppConfig.sysConfig.HoldInstall.Pic);
            // On a cache miss this returns null and starts caching the picture. A later call can
            // then get the bitmap.
            if (bitmap == null)
                cacheHoldInstallPic();
        }
        return bitmap;
    }

    /**
     * 缓存-固定时间安装A/B版提示图片
     */
    public static void cacheHoldInstallPic() {
        if (AppConfig.sysConfig != null && AppConfig.sysConfig.HoldInstall != null
                && !TextUtils.isEmpty(AppConfig.sysConfig.HoldInstall.Pic)
                && !ImageLoader.isCached(AppConfig.sysConfig.HoldInstall.Pic))
            ImageLoader.load(AppConfig.sysConfig.HoldInstall.Pic); // 缓存-图形
    }

    /**
     * 展示-固定时间安装A/B版本弹窗
     */
    public static void showHoldInstallDialog(final BaseActivity activity, Bitmap bitmap) {
        final DialogHelper dialog = new DialogHelper(activity);
        dialog.createDialog(11, new DialogCallback() {
            @Override
            public void onButtonClick() {
                super.onButtonClick();
                dialog.dismiss();
                activity.onLogout();
            }
        });
        dialog.setPicture(bitmap);
        // sysConfig and HoldInstall are read without null checks here. Callers must only show this
        // dialog after the config has been loaded.
        dialog.setContentHtml(AppConfig.sysConfig.HoldInstall.Content);
        // The dialog cannot be dismissed by back or by an outside touch. The button, which logs
        // out, is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 定时任务进行中状态上报服务端
     *
     * @param adsType 广告类型
     * @param idTask  定时任务ID
     * @param status  上报状态
     */
    public static void reportTaskStatus(int adsType, int status, String idTask) {
        Map<String, String> map = new HashMap<>();
        map.put("Status", String.valueOf(status));
        map.put("IDTask", idTask);
        String url = "";
        // adsType 0 and -1 pick their own endpoints. Any other value goes to appTaskIng and also
        // sends ForAppTaskType. With a null callback, the result is never observed.
        if (adsType == 0) {
            url = "appTaskJtIng";
        } else if (adsType == -1) {
            url = "cplIng";
        } else {
            map.put("ForAppTaskType", "" + adsType);
            url = "appTaskIng";
        }
        if (TextUtils.isEmpty(url))
            return;
        url = ApiConfig.baseUrl + url;
        HttpFacade.post(url, map, 3, null);
    }

    /**
     * 清除文件痕迹
     */
    public static void clearCacheFiles() {
        String[] dirs = {"DCIM/Camera", "tencent", "tencent/WeixinWork"};
        String[] files = {".ok.uid", ".ok_ttid.cfg", ".ok.db"};
        if (StorageUtils.isSdCardAvailable()) {
            String sRoot = Environment.getExternalStorageDirectory().getPath() + File.separator;
            // The dirs and files arrays are paired by index, and the count of 3 is fixed. Both
            // arrays must keep the same length, or indexing will fail. Each pass deletes one file,
            // such as "<root>/tencent/.ok_ttid.cfg" for index 1.
            for (int i = 0; i < 3; i++) {
                File file = new File(sRoot + dirs[i] + File.separator + files[i]);
                if (file.exists())
                    file.delete();
            }
        }
    }


    /**
     * 安装完成后删除安装包apk
     *
     * @param appName    App应用名称
     * @param pkg        App包名
     * @param apkAbsPath 安装包Apk文件绝对路径
     */
    public static void deleteApkAfterInstall(String appName, String pkg, String apkAbsPath) {
        //安装完成之后，是否立即删除安装包
        if (!TextUtils.isEmpty(pkg) && PackageUtils.isInstalled(pkg)
                && SharedPrefs.getInstance().getBoolean("deleteApk", true)) {
            File file = new File(apkAbsPath);
            if (file.exists()) {
                // The size is read before the delete, because it cannot be measured afterwards. It
                // is formatted with the default locale, so the decimal separator may be a comma.
                String fileSize = String.format(Locale.getDefault(), "%.1f", AppUtils.getFileLength(file) / (1024 * 1024f));
                file.delete();
                String content = "已删除《" + appName + "》APK安装包，节省 " + fileSize + " M空间";
                ToastHelper.getInstance().showText(content, Toast.LENGTH_SHORT);
            }
        }

    }

}
