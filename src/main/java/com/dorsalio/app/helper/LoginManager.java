package com.dorsalio.app.helper;

import android.widget.Toast;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.ui.toast.ToastHelper;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http2.HttpFacade;
import com.fc.tjlib.util.JsonParser;
import com.fc.tjlib.utils.DeviceUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Logs the device's user in: the answer is the app's configuration (AppConfig.config).
 */
public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * @param mode    1 for the app's start
     * @param battery the battery level in percent, -1 unknown, 101 when logging in again
     */
    public void login(final BaseActivity activity, int mode, int battery) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mode", String.valueOf(mode));
        params.put("Battery", String.valueOf(battery));
        params.put("DeviceId", String.valueOf(DeviceUtils.getDeviceId()));
        HttpFacade.post(ApiConfig.baseUrl + "login", params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                AppConfig.config = JsonParser.fromJson(json, tagLoginInfor.class);
                if (AppConfig.config == null) {
                    ToastHelper.getInstance().showText("数据解析错误，请稍后重试", Toast.LENGTH_SHORT);
                    return;
                }
                AppConfig.sysConfig = AppConfig.config.sysConfig;
                AppConfig.userId = json.optString("userId");
                activity.onLoginSuccess();
            }

            @Override
            public void onFailure(JsonResponse response, Request request) {
                if (activity.isFinishing()) {
                    return;
                }
                switch (response.getErrorCode()) {
                    case 10: // 网络异常：点击刷新后重新登录
                        AppUtils.showNetTimeoutDialog(activity, "login", 5, request);
                        break;
                    case -1: // 版本过低：内容是新版本的下载地址
                        AppUtils.showOpenUrlDialog(activity, response.getErrorMessage());
                        break;
                    case -2: // 账号锁定
                        AppUtils.showAccountLockDialog(activity);
                        break;
                    default:
                        ToastHelper.getInstance().showText(response.getErrorMessage(), Toast.LENGTH_SHORT);
                        break;
                }
            }
        });
    }
}
