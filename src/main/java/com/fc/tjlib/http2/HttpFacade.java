/*
 * Static entry point to the request layer. init forwards the config to the RequestManager
 * singleton. Every other call first checks that initialisation happened and then delegates to the
 * manager.
 */
package com.fc.tjlib.http2;

import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http.request.RequestConfig;
import com.fc.tjlib.http.request.RequestManager;

import java.util.Map;

/**
 * desc: http外观，将类和构造函数尽量隐藏，使用时简单使用_*
 */

public class HttpFacade {

    /**
     * 必须进行初始化，完成一些req的实例化规划化
     *
     * @param config 请求配置
     */
    public static void init(RequestConfig config) {
        RequestManager.getInstance().init(config);
    }

    /**
     * Throws IllegalStateException before any request is built if init has not run yet.
     */
    private static void checkInit() {
        if (!RequestManager.getInstance().isInitialized()) {
            throw new IllegalStateException("please init TJHttpClient first");
        }
    }

    /**
     * POST请求
     *
     * @param api      接口
     * @param params   参数
     * @param listener 回调
     */
    public static void post(String api, Map<?, ?> params, int maxRetryCount, JsonCallback listener) {
        checkInit();
        RequestManager.getInstance().submit(api, params, listener, maxRetryCount);
    }

    public static void post(String api, Map<?, ?> params, JsonCallback listener) {
        checkInit();
        // Uses the retry count from RequestConfig, which is between 0 and 2.
        RequestManager.getInstance().submit(api, params, listener, RequestManager.getInstance().getRetryCount());
    }


    /**
     * Unlike post, this enqueues the given request directly, with its own retry limit and no
     * clamping.
     */
    public static void enqueue(Request req) {
        checkInit();
        RequestManager.getInstance().enqueue(req);
    }


}
