/*
 * Sends one multipart POST and reports the result through a ResultCallback posted to the given
 * Handler. The parameters become a JSON string, encoded by ParamCodec, in the "param" part, and
 * each non-empty path adds a file part. A stored session cookie is sent when one is present. A
 * reply whose flag is 1 has its body decoded and parsed into a JSONObject for onData; every other
 * outcome reaches onFailure. A fresh client with its own connection manager is built for each run
 * and shut down at the end.
 */
package com.dorsalio.app.picture;

import android.os.Handler;
import android.text.TextUtils;

import com.fc.tjlib.http.request.ParamCodec;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRunnable implements Runnable {

    private Map<String, Object> params;

    private List<String> filePaths;

    private int requestTag;

    private int requestIndex;

    private String url;

    private ResultCallback callback;

    private Handler handler;

    public UploadRunnable(Map<String, Object> params, List<String> filePaths,
                          String url, int requestTag, int requestIndex, ResultCallback callback, Handler handler) {

        this.params = params;
        this.filePaths = filePaths;
        this.url = url;
        this.requestTag = requestTag;
        this.requestIndex = requestIndex;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        String resultJson = "";
        HttpClient httpClient = null;
        try {
            // The settings below are written after createHttpClient's, so the socket timeout
            // becomes 15000 ms in place of its 10000 ms.
            httpClient = createHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 15000);
            httpClient.getParams().setIntParameter("http.connection.timeout", 5000);
            HttpPost httpPost = new HttpPost(url);
            // Sent as the Cookie header only when a non-empty value is stored under
            // "http_session".
            String httpSession = SharedPrefs.getInstance().getString("http_session", "");
            if (!TextUtils.isEmpty(httpSession)) {
                httpPost.setHeader("Cookie", httpSession);
            }
            MultipartEntity entity = new MultipartEntity();

            JSONObject paramsJson = new JSONObject(params);
            String paramsStr = paramsJson.toString();
            Logger.info("tag", "up pic updata==" + paramsStr);

            String encodedParams = ParamCodec.encode(paramsStr);
            entity.addPart("param", new StringBody(encodedParams));
            // Part names follow list positions, so paths [a, "", c] give the parts userfile1 and
            // userfile3.
            for (int i = 0; i < filePaths.size(); i++) {
                if (!filePaths.get(i).equals("")) {
                    File file = new File(filePaths.get(i));
                    ContentBody fileBody = new FileBody(file);
                    entity.addPart("userfile" + (i + 1), fileBody);
                }
            }
            httpPost.setEntity(entity);
            System.out.println("executing request " + httpPost.getRequestLine());
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            System.out.println(response.getStatusLine());
            resultJson = EntityUtils.toString(resEntity, "UTF-8");
            Logger.debug("PicUpLoadRunable", "result Str=" + resultJson);
            JSONObject result = new JSONObject(resultJson);
            // Any flag other than 1 becomes onFailure with error code 1 and the raw reply as the
            // message.
            if (result.getInt("flag") != 1) {
                handler.post(new ResultRunnable(requestTag, requestIndex, callback, 1, resultJson));
            } else {
                String body = result.getString("body");
                // An empty body is not decoded, and it then fails to parse as JSON, which leads to
                // the JSONException branch.
                if (!TextUtils.isEmpty(body)) {
                    body = ParamCodec.decode(body);
                    Logger.debug("PicUpLoadRunable", "body Str=" + body);
                }
                JSONObject bodyJson = new JSONObject(body);
                handler.post(new ResultRunnable(requestTag, requestIndex, callback, bodyJson));
            }
            // Reached only when a callback was posted without an exception.
            if (resEntity != null) {
                resEntity.consumeContent();
            }
        } catch (IOException e) {
            // I/O errors report error code 2 with the message "0".
            handler.post(new ResultRunnable(requestTag, requestIndex, callback, 2, "0"));
        } catch (JSONException e) {
            // Parse errors, including a missing flag or body, report code 1 with whatever reply
            // text was read, or an empty string if none was.
            handler.post(new ResultRunnable(requestTag, requestIndex, callback, 1, resultJson));

        } catch (Exception e) {
            // Any other exception is reported the same way as an I/O error.
            handler.post(new ResultRunnable(requestTag, requestIndex, callback, 2, "0"));
        }

        // Closes this run's connections; every run has its own connection manager, so other
        // uploads are not affected.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Sets a 1000 ms wait for a pooled connection, 5000 ms to connect and 10000 ms for reads, and
     * allows 10 connections per route and 30 in total. It also turns off redirects and registers
     * http on port 80 and https on port 443.
     */
    private synchronized HttpClient createHttpClient() {
        final HttpParams params = new BasicHttpParams();
        ConnManagerParams.setTimeout(params, 1000);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        ConnManagerParams.setMaxTotalConnections(params, 30);

        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpClientParams.setRedirecting(params, false);

        String userAgent = "Mozilla/5.0 (Linux; Android 8.1.0; Redmi Note 5 Build/OPM1.171019.011; wv) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359." +
                "126 MQQBrowser/6.2 TBS/044611 Mobile Safari/537.36";

        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(connectionManager, params);
    }
}
