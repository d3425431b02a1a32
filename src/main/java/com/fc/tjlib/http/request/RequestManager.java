/*
 * Process-wide singleton that queues Request objects on the configured executor. It tracks pending
 * ones by key so that identical concurrent requests are dropped. Requests remove themselves
 * through removeRequest when they finish. Nothing is queued until init has supplied a config.
 */
package com.fc.tjlib.http.request;

import android.os.Handler;

import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.callback.RequestTracker;
import com.fc.tjlib.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * desc: 请求管理器
 *
 */

public class RequestManager implements RequestTracker {
    private final String logTag = "RequestManager";
    private static RequestManager instance;
    /**
     * Created in init and guarded by lock. It maps each request key to its in-flight Request.
     */
    private HashMap<String, Request> pending;
    private Handler handler;
    private final Object lock = new Object();
    private RequestConfig config;

    private RequestManager() {
    }

    /**
     * Double-checked creation. The field is not volatile, so only the synchronized block
     * guarantees a single construction.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return config != null;
    }

    /**
     * Dereferences config, so it must be called after init.
     */
    public int getRetryCount() {
        return config.retryCount;
    }

    /**
     * Only the first config takes effect, and later calls are ignored.
     */
    public synchronized void init(RequestConfig config) {
        if (this.config == null) {
            Logger.info(this.logTag, "ImageLoader FileLoader init()");
            this.config = config;
            // new Handler() binds to the calling thread's Looper. init therefore needs a thread
            // with a Looper, and every callback is delivered on that thread.
            this.handler = new Handler();
            this.pending = new HashMap<String, Request>();
        }
    }

    /**
     * @param listener 请求结束后是回调函数
     */
    public void submit(String url, Map<?, ?> params,
                       final JsonCallback listener,int maxRetryCount) {
        // Clamps the count to 0 to 2. For example, 5 becomes 2 and -1 becomes 0.
        if (maxRetryCount>2){
            maxRetryCount = 2;
        }else if(maxRetryCount<0){
            maxRetryCount = 0;
        }
        Request req = new Request(url, params, listener, this, handler, url.equals(config.noCookieApi),maxRetryCount);
        this.enqueue(req);
    }

    /**
     * 提交请求
     */
    public void enqueue(Request req) {
        synchronized (this.lock) {
            // Requests are dropped if init never ran, or if the same key is already pending.
            if (this.pending == null || this.pending.containsKey(req.getKey())) {
                Logger.debug(this.logTag, "request already exist url key：" + req.getKey());
                return;
            }
            this.pending.put(req.getKey(), req);
        }
        // When the executor is shut down, the request is not run but its key stays in pending, so
        // later identical requests are also dropped.
        if (!((ExecutorService) this.config.executor).isShutdown()) {
            this.config.executor.execute(req);
        }
    }

    @Override
    public void removeRequest(String key) {
        synchronized (this.lock) {
            if (this.pending != null && this.pending.containsKey(key)) {
                this.pending.remove(key);
            }
        }
    }
}
