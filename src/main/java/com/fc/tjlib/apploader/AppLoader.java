package com.fc.tjlib.apploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.core.config.AppLoaderBuilder;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.TJLibFileProvider;
import com.fc.tjlib.common.PackageUtils;
import com.fc.tjlib.http.RequestConfig;
import com.fc.tjlib.image.loader.ExecutorFactory;
import com.fc.tjlib.image.loader.QueueType;
import com.fc.tjlib.util.IoUtils;
import com.fc.tjlib.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * 应用下载器: downloads APKs by url in worker threads, resumes a partial file with a Range
 * request, installs through the system installer and tells the registered listeners on the main
 * thread. A file is downloaded into rootPath/cache and moved to rootPath when complete.
 * <p>
 * getStatus of a url: 0 new (or no url), 2 downloading, 5 stopped with a partial file, 6 downloaded,
 * 8 installed, 10 an old version installed.
 */
public class AppLoader {

    private static Context context;
    private static Executor executor;
    private static Handler handler;
    private static int timeout;
    private static boolean wifiOnly;
    private static String rootPath;

    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /** The running job of each url; a job stops writing as soon as it is no longer here. */
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private static final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public static void init(AppLoaderBuilder config) {
        context = config.getContext();
        executor = ExecutorFactory.createExecutor(config.getThreadCount(), config.getPriority(), QueueType.FIFO);
        handler = new Handler(Looper.getMainLooper());
        timeout = config.getTimeout();
        wifiOnly = config.isWifiOnly();
        rootPath = config.getCacheDir();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onPackageAdded(intent.getData().getSchemeSpecificPart());
            }
        }, filter);
        load(config.getDownloadUrl());
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static void setWifiOnly(boolean wifiOnly) {
        AppLoader.wifiOnly = wifiOnly;
    }

    public static void register(DownloadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the task the handle of its url; a download already running for the url goes on and
     * reports with this handle.
     */
    public static void enqueue(DownloadTask task) {
        tasks.put(task.getUrl(), task);
        if (task.isAutoStart() && checkNetwork() == null) {
            start(task.getUrl());
        }
    }

    /** Fetches a file of no task into the root folder; a url already known is left as it is. */
    public static void load(String url) {
        if (!TextUtils.isEmpty(url) && !tasks.containsKey(url)) {
            enqueue(new DownloadTask(url).setAutoStart(true));
        }
    }

    public static int getStatus(String url) {
        DownloadTask task = url == null ? null : tasks.get(url);
        if (task == null) {
            return 0;
        }
        String pkg = TextUtils.isEmpty(task.getPackageName()) ? task.getCredentialId() : task.getPackageName();
        if (!TextUtils.isEmpty(pkg) && PackageUtils.isInstalled(pkg)) {
            return isOldVersion(task, pkg) ? 10 : 8;
        }
        if (jobs.containsKey(url)) {
            return 2;
        }
        if (task.getLocalFile().exists()) {
            return 6;
        }
        return partFile(task).exists() ? 5 : 0;
    }

    /** Repeats to the listeners the callback of the url's current status. */
    public static void refreshStatus(String url) {
        if (!tasks.containsKey(url)) {
            return;
        }
        final int status = getStatus(url);
        final Job job = jobs.get(url);
        post(url, (task, l) -> {
            if (status == 2 && job != null) {
                l.onProgress(task, job.total, job.done);
            } else if (status == 6) {
                l.onDownloadComplete(task);
            } else if (status == 8) {
                l.onAppReady(task);
            } else if (status == 10) {
                l.onOldVersionFound(task);
            } else {
                l.onDownloadReset(task);
            }
        });
    }

    /** Starts (status 0) or continues (5) the download of an enqueued url. */
    public static void start(String url) {
        int status = getStatus(url);
        if (status != 0 && status != 5 || !tasks.containsKey(url)) {
            return;
        }
        DownloadError refusal = checkNetwork();
        if (refusal != null) {
            fail(url, refusal);
            return;
        }
        Job job = new Job(url);
        jobs.put(url, job);
        post(url, (task, l) -> l.onConnecting(task));
        executor.execute(job);
    }

    /** Stops the download and keeps the partial file, so that start continues it. */
    public static void pause(String url) {
        synchronized (AppLoader.class) {
            if (url == null || jobs.remove(url) == null) {
                return;
            }
        }
        post(url, (task, l) -> l.onDownloadReset(task));
    }

    /** Continues a stopped download (status 5); any other status is refreshed. */
    public static void resume(String url) {
        if (getStatus(url) == 5) {
            start(url);
        } else {
            refreshStatus(url);
        }
    }

    /** Stops the download and deletes its partial file; a downloaded file stays. */
    public static void cancel(String url) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            return;
        }
        boolean stopped;
        synchronized (AppLoader.class) {
            stopped = jobs.remove(url) != null;
            stopped |= partFile(task).delete();
        }
        if (stopped) {
            post(url, (t, l) -> l.onDownloadReset(t));
        }
    }

    /**
     * Opens the system installer on the downloaded APK: a content uri of TJLibFileProvider
     * (authority "package.fileprovider") from API 24, a file uri below.
     */
    public static void install(String url) {
        DownloadTask task = tasks.get(url);
        if (task == null || !task.getLocalFile().exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = TJLibFileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", task.getLocalFile());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(task.getLocalFile());
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        post(url, (t, l) -> l.onInstalling(t));
    }

    private static void onPackageAdded(String pkg) {
        for (DownloadTask task : tasks.values()) {
            if (pkg.equals(task.getPackageName()) || pkg.equals(task.getCredentialId())) {
                post(task.getUrl(), (t, l) -> l.onInstalled(t, pkg));
                refreshStatus(task.getUrl());
            }
        }
    }

    /** Null when the network allows a download now. */
    private static DownloadError checkNetwork() {
        NetworkUtils.NetworkType type = NetworkUtils.getNetworkType();
        if (type == NetworkUtils.NetworkType.NETWORK_NONE) {
            return new DownloadError(DownloadError.TYPE_NO_NETWORK, 0);
        }
        if (wifiOnly && type != NetworkUtils.NetworkType.NETWORK_WIFI) {
            return new DownloadError(DownloadError.TYPE_WIFI_ONLY, 0);
        }
        return null;
    }

    /** An app is old when the task lists its APKs' MD5s and the installed APK is none of them. */
    private static boolean isOldVersion(DownloadTask task, String pkg) {
        List<String> md5s = task.getFileUniqueVal();
        if (md5s == null || md5s.isEmpty()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return !md5s.contains(String.format("%032x", new BigInteger(1, digest.digest())));
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static File partFile(DownloadTask task) {
        return new File(rootPath + File.separator + "cache", task.getLocalFile().getName());
    }

    private static void fail(String url, DownloadError error) {
        post(url, (task, l) -> {
            l.onError(task, error);
            l.onDownloadReset(task);
        });
    }

    private interface Call {
        void on(DownloadTask task, DownloadListener listener);
    }

    /** Runs the call for each listener on the main thread, with the url's handle of that time. */
    private static void post(final String url, final Call call) {
        handler.post(() -> {
            DownloadTask task = tasks.get(url);
            for (DownloadListener listener : listeners) {
                call.on(task, listener);
            }
        });
    }

    /** Downloads a url into its partial file, from the partial file's length on. */
    private static class Job implements Runnable {
        private final String url;
        private volatile long total;
        private volatile long done;

        Job(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            DownloadTask task = tasks.get(url);
            File part = partFile(task);
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                long start = part.length();
                RequestConfig request = new RequestConfig(url).setTimeout(timeout);
                if (start > 0) {
                    request.setRangeStart(start);
                }
                connection = open(request);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new DownloadError(DownloadError.TYPE_URL, code);
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    start = 0; // the whole file comes again
                }
                long length = connection.getContentLength();
                total = length < 0 ? -1 : start + length;
                File dir = part.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new DownloadError(DownloadError.TYPE_STORAGE, DownloadError.CODE_NO_PERMISSION);
                }
                if (dir.getUsableSpace() < length) {
                    throw new DownloadError(DownloadError.TYPE_STORAGE, DownloadError.CODE_NO_SPACE);
                }
                try {
                    out = new FileOutputStream(part, start > 0);
                } catch (IOException e) {
                    throw new DownloadError(DownloadError.TYPE_STORAGE, DownloadError.CODE_NO_PERMISSION);
                }
                done = start;
                post(url, (t, l) -> l.onDownloadStart(t));
                in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                long shown = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked with the write, so that a paused job never writes after a new one
                    // has read the partial file's length.
                    synchronized (AppLoader.class) {
                        if (jobs.get(url) != this) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long step = total > 0 ? done * 1000 / total : done;
                        if (step != shown) {
                            shown = step;
                            final long all = total, got = done;
                            post(url, (t, l) -> l.onProgress(t, all, got));
                        }
                    }
                }
                out.close();
                synchronized (AppLoader.class) {
                    if (jobs.get(url) != this) {
                        return;
                    }
                    jobs.remove(url);
                    part.renameTo(task.getLocalFile());
                }
                post(url, (t, l) -> {
                    l.onDownloadComplete(t);
                    if (t.isAutoInstall()) {
                        l.onInstallRequested(t);
                    }
                });
            } catch (DownloadError e) {
                stop(e);
            } catch (MalformedURLException | ClassCastException e) {
                stop(new DownloadError(DownloadError.TYPE_URL, 0));
            } catch (IOException e) {
                stop(new DownloadError(DownloadError.TYPE_NETWORK, 0));
            } finally {
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void stop(DownloadError error) {
            synchronized (AppLoader.class) {
                if (jobs.get(url) != this) {
                    return;
                }
                jobs.remove(url);
            }
            fail(url, error);
        }

        private static HttpURLConnection open(RequestConfig request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            if (request.getRangeStart() >= 0) {
                connection.setRequestProperty("Range", "bytes=" + request.getRangeStart() + "-"
                        + (request.getRangeEnd() >= 0 ? request.getRangeEnd() : ""));
            }
            return connection;
        }
    }
}
