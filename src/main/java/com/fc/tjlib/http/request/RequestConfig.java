/*
 * Carries the settings RequestManager needs: the application context, the executor that runs
 * requests, the one API URL that skips the session cookie, and the default retry count. It is
 * built through Builder, which creates a single-thread FIFO executor with normal priority when the
 * builder is constructed.
 */
package com.fc.tjlib.http.request;

import android.content.Context;

import com.fc.tjlib.image.loader.ExecutorFactory;
import com.fc.tjlib.image.loader.QueueType;

import java.util.concurrent.Executor;

public class RequestConfig {
    final Context context;
    final Executor executor;
    /**
     * Compared with the request URL using equals, so only an exact string match sends no Cookie
     * header.
     */
    final String noCookieApi;
    final int retryCount;

    public RequestConfig(Builder builder) {
        this.context = builder.context;
        this.executor = builder.executor;
        this.noCookieApi = builder.noCookieApi;
        this.retryCount = builder.retryCount;
    }

    public static class Builder {
        private Context context;
        private Executor executor = null;
        private int threadCount = 1;
        private int priority = Thread.NORM_PRIORITY;
        private QueueType queueType = QueueType.FIFO;

        private String noCookieApi;

        /**
         * Used by HttpFacade.post when no retry count is given.
         */
        private int retryCount =2;

        public Builder(Context context) {
            // The application context is kept instead of the given one, so a passed-in Activity is
            // not held.
            this.context = context.getApplicationContext();
            //默认executer初始化
            this.executor = ExecutorFactory.createExecutor(this.threadCount, this.priority, this.queueType);
        }

        /**
         * 设置不携带会话Cookie的接口
         */
        public Builder setNoCookieApi(String api) {
            this.noCookieApi = api;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }

        public Builder setRetryCount(int retryCount){
            // Values outside 0 to 2 are ignored silently, which keeps the previous value (2 by
            // default).
            if (retryCount>=0&&retryCount<=2){
                this.retryCount = retryCount;
            }
            return this;
        }
    }
}
