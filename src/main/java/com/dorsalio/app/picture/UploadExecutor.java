/*
 * Queues multipart picture uploads on a shared pool of eight threads and gives each UploadRunnable
 * the same Handler for delivering results.
 */
package com.dorsalio.app.picture;

import android.os.Handler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadExecutor {

    private ExecutorService executor = Executors.newFixedThreadPool(8);

    private static UploadExecutor instance;

    /**
     * Bound to the looper of the thread that first calls getInstance, which must have one; every
     * callback runs on that thread.
     */
    private final Handler handler = new Handler();

    public static UploadExecutor getInstance() {
        if (instance == null) {
            instance = new UploadExecutor();
        }
        return instance;
    }

    public void upload(Map<String, Object> params, List<String> filePaths,
                       String url, int requestTag, int requestIndex, ResultCallback callback) {

        //文件不存在，则路径置空
        for (String path :
                filePaths) {
            File file = new File(path);
            if (!file.exists()) {
                filePaths.set(filePaths.indexOf(path), "");
            }
        }
        executor.submit(new UploadRunnable(params, filePaths, url,
                requestTag, requestIndex, callback, handler));

    }

}
