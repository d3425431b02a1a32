/*
 * Runs one POST request on an executor thread and reports the result on a Handler. The parameter
 * map is JSON-encoded with ParamCodec at construction, and url plus the encoded params form the
 * deduplication key used by the RequestTracker. dispatch calls fetch, which handles redirects,
 * cookies and parsing. dispatch then retries network errors, removes the key from the tracker and
 * posts onSuccess or onFailure. The session cookie is static, so all requests share it, and it is
 * persisted to SharedPrefs.
 */
package com.fc.tjlib.http.request;

import android.os.Handler;
import android.text.TextUtils;

import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.callback.RequestTracker;
import com.fc.tjlib.util.IoUtils;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * desc: 请求
 *
 */
public class Request implements Runnable {
    private static final String tag = "TJRequest";
    private Handler handler;
    private String url;
    private String params;
    private JsonCallback listener;
    private RequestTracker manager;
    /**
     * Checked before and after a fetch. When true, the request only deregisters itself and posts
     * no callback.
     */
    private boolean cancelled;
    private boolean skipCookies;
    /**
     * A semicolon-joined list of name=value pairs shared by every instance. It is loaded lazily
     * from the http_session preference and rewritten by storeCookies.
     */
    private static String sessionCookie;
    private static List<String> cookieList;
    /**
     * Already clamped to 0 to 2 by RequestManager.submit. retryAttempt counts how many of these
     * retries have been used.
     */
    private int maxRetry;
    private int retryAttempt;
    /**
     * Set to 1 by encodeParams when the map carries a non-null ReturnNotCode. JsonResponse.parse
     * then reads body as plain JSON instead of decoding it.
     */
    private int returnNotCode = 0;//是否返回原始json


    Request(String url, Map<?, ?> params, JsonCallback callback, RequestTracker manager,
            Handler handler, boolean skipCookies,int maxRetry) {
        this.handler = handler;
        this.url = url;
        this.listener = callback;
        this.manager = manager;
        // Encoding happens here, so getKey is fixed before the request is queued.
        this.params = encodeParams(params);
        this.skipCookies = skipCookies;
        this.maxRetry = maxRetry;
    }

    private String encodeParams(Map<?, ?> params) {
        String result = "";
        try {
            if (params == null) {
                // A null map is sent as an empty JSON object rather than failing.
                params = new HashMap<>();
            }
            // The ReturnNotCode entry is still sent to the server as part of the JSON.
            if (params.get("ReturnNotCode") != null) {
                returnNotCode = 1;
            }
            JSONObject jObj = new JSONObject(params);
            String jsonStr = jObj.toString();
            //加密
            jsonStr = ParamCodec.encode(jsonStr);
            Logger.debug(tag, "json str:" + jObj.toString());
            Logger.debug(tag, "encode str:" + jsonStr);
            // If anything above throws, the method returns an empty string and the POST body is
            // empty.
            result = "param=" + jsonStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getKey() {
        // Two requests with the same URL and the same encoded params share a key, and
        // RequestManager drops the second one while the first is pending.
        return this.url+this.params;
    }

    @Override
    public void run() {
        dispatch();
    }

    private void dispatch() {
        final JsonResponse response = fetch(this.url);
        if (this.cancelled) {
            this.manager.removeRequest(getKey());
            return;
        }
        // Only error 10 (IOException) is retried, by recursion on the same thread. With maxRetry
        // 2, a request that keeps failing is fetched 3 times before onFailure.
        if (response.getErrorCode() == 10 && retryAttempt < maxRetry) {
            retryAttempt += 1;
            dispatch();
            return;
        } else {
            // Deregistering happens before the callback is posted, so a callback can enqueue the
            // same request again.
            retryAttempt = 0;
            this.manager.removeRequest(getKey());
        }
        if (response.getStatus() == 1) {
            // The callbacks run on the Handler's thread, not on the executor thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(response.getJson());
                    }
                }
            });
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        // Passes the request itself alongside the failed response.
                        listener.onFailure(response, Request.this);
                    }
                }
            });
        }
    }


    /**
     * 请求
     */
    private JsonResponse fetch(String url) {
        // A fresh response has status 0. Any path that sets nothing therefore ends in onFailure.
        JsonResponse response = new JsonResponse();
        if (cancelled) {
            return response;
        }
        String body = "" + params;
        DataOutputStream out = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // getBytes uses the platform default charset, and Content-Length is that byte count.
            byte[] data = body.getBytes();
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", data.length + "");
            //设置Cookie
            if (!this.skipCookies) {
                // The lazy load happens only while the static cookie is empty, so the preference
                // is read once per process unless storeCookies empties it.
                if (TextUtils.isEmpty(sessionCookie)) {
                    sessionCookie = SharedPrefs.getInstance().getString("http_session", "");
                    if (!TextUtils.isEmpty(sessionCookie)) {
                        cookieList = new ArrayList<>(Arrays.asList(sessionCookie.split(";")));
                    }
                }
                // A skipped call sends no Cookie header, and its Set-Cookie headers are still
                // stored on a 200 reply.
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            out = new DataOutputStream(connection.getOutputStream());
            out.write(data);
            // This sends the request and blocks until the status line arrives, or until the 10 s
            // connect or 15 s read timeout triggers an IOException.
            int resultCode = connection.getResponseCode();
            Logger.debug(tag, "api:" + url + ", http resultCode==" + resultCode);
            // On a 301 or 302 redirect with an empty Location, the response stays at status 0 and
            // is reported as a failure.
            if (HttpURLConnection.HTTP_MOVED_TEMP == resultCode || HttpURLConnection.HTTP_MOVED_PERM == resultCode) {
                String redirectUrl = connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Logger.verbose(tag, "redirectUrl==" + redirectUrl);
                    // Each hop opens a new connection and repeats the POST with the same body and
                    // cookies.
                    response = fetch(redirectUrl);
                }
            } else if (resultCode == HttpURLConnection.HTTP_OK) {
                if (connection instanceof HttpsURLConnection) {
                    Logger.verbose(tag, "this connection is https ");
                }
                is = connection.getInputStream();
                bos = new ByteArrayOutputStream();
                int n = 0;
                byte[] buffer = new byte[1024];
                while ((n = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                }
                byte[] responseData = bos.toByteArray();
                String responseStr = new String(responseData, "UTF-8");
                Logger.debug(tag, "api:" + url + ", result:" + responseStr);
                response.parse(url, responseStr, returnNotCode);
                //设置Cookie
                List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                if (cookies != null && cookies.size() > 0) {
                    storeCookies(cookies);
                }
            } else {
                response.setRawBody("http responseCode:" + resultCode);
                // Any status other than 200, 301 or 302 becomes error 11, and it is not retried.
                applyError(response, 2, 11, "接口异常，请稍后重试");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Error 10 is the only code dispatch retries.
            applyError(response, 2, 10, "网络异常，请稍后重试");
        } catch (Exception e) {
            e.printStackTrace();
            applyError(response, 2, 13, "未知错误，请稍后重试");
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(bos);
            if (null != connection) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * 应用异常
     */
    private void applyError(JsonResponse response, int status, int errorCode, String errorMsg) {
        response.setErrorCode(errorCode);
        response.setStatus(status);
        response.setErrorMessage(errorMsg);
    }

    /**
     * Synchronized on the class because cookieList and sessionCookie are static and may be updated
     * by concurrent executor threads.
     */
    private static synchronized void storeCookies(List<String> newCookies) {
        Logger.verbose(tag, "updating cookies");
        // With no current session, the incoming cookies replace the list entirely.
        if (TextUtils.isEmpty(sessionCookie)) {
            cookieList = new ArrayList<>();
            for (String newCookie : newCookies) {
                cookieList.add(newCookie.split(";")[0]);
            }
        } else {
            for (String newCookie : newCookies) {
                // Keeps only name=value, so "a=3; Path=/" becomes "a=3".
                String cookie = newCookie.split(";")[0];
                if (!cookieList.contains(cookie)) {
                    String name = cookie.split("=")[0];
                    // A changed value replaces the entry with the same name. For example, ["a=1",
                    // "b=2"] plus "a=3" gives "b=2;a=3".
                    for (String lastCookie : cookieList) {
                        if (lastCookie.startsWith(name + "=")) {
                            cookieList.remove(lastCookie);
                            break;
                        }
                    }
                    cookieList.add(cookie);
                }
            }
        }
        // The list is joined with ";" and no spaces, the same separator used when splitting the
        // stored preference.
        String joined = "";
        for (String c : cookieList) {
            if (TextUtils.isEmpty(joined)) {
                joined = c;
            } else {
                joined += ";" + c;
            }
        }
        sessionCookie = joined;
        Logger.verbose(tag, "cookies saved");
        SharedPrefs.getInstance().putString("http_session", sessionCookie);

    }
}
