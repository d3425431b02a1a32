/*
 * Routes load tasks to thread pools and holds the state the tasks share. submit checks on a cached
 * pool whether the url's file exists on disk. It then passes the task to the load pool for a
 * cached file or to the task pool for one that must be fetched, recreating either pool if it has
 * shut down. The class also keeps the latest key per target id, one ReentrantLock per uri string,
 * and a pause flag with a monitor that resume notifies.
 */
package com.fc.tjlib.image.loader;

import com.fc.tjlib.image.aware.ImageAware;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

class LoadDispatcher {
    final LoaderConfig config;  //加载配置

    /**
     * Keyed by the target's id as a decimal string.
     */
    private final Map<String, String> uriKeyMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Weak keys let the map drop entries whose uri string is no longer referenced; read and
     * written only in getLock, which is synchronized.
     */
    private final Map<String, ReentrantLock> lockMap = new WeakHashMap<>();


    private Executor taskExecutor;  //执行下载任务
    private Executor loadExecutor;  //执行通过缓存获取图片任务
    private Executor cacheExecutor; //判断文件是否是缓存文件


    /**
     * pause only sets this flag. resume clears it and then wakes every thread waiting on
     * pauseLock.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object pauseLock = new Object();

    LoadDispatcher(LoaderConfig config) {
        this.config = config;

        taskExecutor = config.taskExecutor;
        loadExecutor = config.loadExecutor;

        cacheExecutor = ExecutorFactory.createCachedExecutor();
    }

    /**
     * The routing test is existence only, so a zero-length file still goes to the load pool.
     */
    void submit(final LoadTask task) {
        cacheExecutor.execute(new Runnable(){

            @Override
            public void run() {
                File file = config.diskCache.getFile(task.getUri());
                boolean isCached = file != null && file.exists();
                // Runs just before choosing a pool, so the task is never handed to a pool that has
                // already shut down.
                refreshExecutors();

                if(isCached){
                    loadExecutor.execute(task);
                }else{
                    taskExecutor.execute(task);
                }
            }
        });
    }
    /**
     * Synchronized, so two checks at once cannot both replace the same pool. The casts hold
     * because the config's executors come from ExecutorFactory, which builds ThreadPoolExecutor
     * instances.
     */
    private synchronized void refreshExecutors() {
        if (((ExecutorService) taskExecutor).isShutdown()) {
            taskExecutor = createExecutor();
        }

        if (((ExecutorService) loadExecutor).isShutdown()) {
            loadExecutor = createExecutor();
        }
    }
    /**
     * A replacement pool uses the config's thread count, priority and queue order, as the
     * originals did.
     */
    private Executor createExecutor() {
        return ExecutorFactory.createExecutor(config.threadCount, config.priority, config.queueType);
    }

    String getKey(ImageAware imageAware){
        return uriKeyMap.get(imageAware.getId()+"");
    }

    void putKey(ImageAware imageAware, String key){
        uriKeyMap.put(imageAware.getId()+"", key);
    }

    void removeKey(ImageAware imageAware){
        uriKeyMap.remove(imageAware.getId()+"");
    }

    void pause(){
        paused.set(true);
    }

    void resume(){
        paused.set(false);
        synchronized (pauseLock){
            pauseLock.notifyAll();
        }
    }

    /**
     * Runs the runnable on the same growable pool that submit uses for its disk checks.
     */
    void execute(Runnable runnable){
        cacheExecutor.execute(runnable);
    }

    /**
     * Synchronized, so two threads calling this at once for a new uri get the same lock.
     */
    synchronized ReentrantLock getLock(String uri){
        ReentrantLock lock = lockMap.get(uri);
        if(lock == null){
            lock = new ReentrantLock();
            lockMap.put(uri, lock);
        }
        return lock;
    }

    AtomicBoolean getPaused() {
        return paused;
    }

    Object getPauseLock(){
        return pauseLock;
    }
}
