/*
 * Turns a raw response string into status, error and JSON fields. A reply whose flag equals 1 is a
 * success, and its body is either taken as a JSON object or decoded with ParamCodec first. Any
 * other flag reads the error from a message object, and any exception along the way becomes error
 * 12.
 */
package com.fc.tjlib.http.request;

import android.text.TextUtils;

import com.fc.tjlib.util.Logger;

import org.json.JSONObject;

public class JsonResponse extends BaseResponse {


    public void parse(String url, String body, int returnNotCode) {
        this.setRawBody(body);
        try {
            JSONObject json = new JSONObject(body);
            // A missing or non-numeric flag defaults to -1, which takes the error branch.
            int  flag = json.optInt("flag", -1);
            if(flag == 1) {
                //请求数据
                this.setStatus(1);
                String originResult = json.getString("body");
                // An empty body string still counts as success, but the JSON stays null.
                if (!TextUtils.isEmpty(originResult)) {
                    // When set to 1, body must itself be a JSON object. A plain string here throws
                    // and ends up as error 12.
                    if (returnNotCode == 1) {
                        this.setJson(json.getJSONObject("body"));
                    } else {
                        // Otherwise body is a comma-separated number list produced by the codec. A
                        // non-numeric item makes Integer.valueOf throw, and that is also caught as
                        // error 12.
                        originResult = ParamCodec.decode(originResult);
                        JSONObject jsonObj = new JSONObject(originResult);
                        this.setJson(jsonObj);
                    }
                }
                Logger.debug("tag", "decode result:" + originResult);
            } else {
                //错误
                this.setStatus(2);
                // Throws if message is absent, so a reply with neither flag 1 nor a message object
                // also ends as error 12.
                JSONObject messageObj = json.getJSONObject("message");
                this.setErrorCode(messageObj.optInt("codeFlag"));
                this.setErrorMessage(messageObj.optString("content"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            //解析异常
            this.setStatus(2);
            this.setErrorCode(12);
            this.setErrorMessage("数据解析错误，请稍后重试");
        }
    }
}
