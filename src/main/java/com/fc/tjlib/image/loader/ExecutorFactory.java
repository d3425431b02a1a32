/*
 * Builds the thread pools the image loader uses: fixed-size pools with a FIFO or LIFO task queue,
 * and one growable pool for disk checks. All threads come from NamedThreadFactory, which names
 * them by pool and thread number, makes them non-daemon and sets the requested priority.
 */
package com.fc.tjlib.image.loader;

import com.fc.tjlib.image.queue.LifoBlockingQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 常用的线程池创建
 */

public class ExecutorFactory {

    /**
     * Core and maximum size are both threadCount, so the pool stays fixed and extra tasks wait in
     * the unbounded queue. With LIFO, the most recently queued task is taken next.
     */
    public static Executor createExecutor(int threadCount, int priority, QueueType queueType){
        boolean isLifo = queueType == QueueType.LIFO;
        BlockingQueue<Runnable> taskQueue = isLifo ? new LifoBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>();
        return new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS, taskQueue, createThreadFactory(priority, "fc-pool-"));
    }

    //处理io操作，磁盘缓存获取图片
    public static Executor createCachedExecutor(){
        // A cached pool creates threads as tasks arrive and reuses idle ones, so disk checks do
        // not wait behind downloads.
        return Executors.newCachedThreadPool(createThreadFactory(Thread.NORM_PRIORITY,"fc-pool-d-"));
    }

    private static ThreadFactory createThreadFactory(int priority, String prefix){
        return new NamedThreadFactory(priority, prefix);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so pool numbers count up across every factory created under either prefix. For
         * example, the first two give "fc-pool-1-thread-" and "fc-pool-d-2-thread-".
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        NamedThreadFactory(int priority, String threadNamePrefix) {
            this.priority = priority;
            group = Thread.currentThread().getThreadGroup();
            namePrefix = threadNamePrefix + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 tells Thread to ignore the request and use the default.
            Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            // Thread.setPriority throws IllegalArgumentException outside 1 to 10. The config
            // default of 3 is below Thread.NORM_PRIORITY.
            thread.setPriority(priority);
            return thread;
        }
    }
}
