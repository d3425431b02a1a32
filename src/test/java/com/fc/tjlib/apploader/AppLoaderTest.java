package com.fc.tjlib.apploader;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.fc.tjlib.apploader.callback.DownloadError;
import com.fc.tjlib.apploader.callback.DownloadListener;
import com.fc.tjlib.apploader.core.config.AppLoaderBuilder;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest {
    private final List<String> events = new ArrayList<>();
    private final List<Long> done = new ArrayList<>();
    private long total;
    private DownloadError error;
    private StubServer server;
    private Application app;
    private String url;
    private final File source = new File(StubServer.DIR, "files/trial.apk");

    private final DownloadListener listener = new DownloadListener() {
        public void onConnecting(DownloadTask t) { }
        public void onDownloadStart(DownloadTask t) { }
        public void onProgress(DownloadTask t, long all, long got) { total = all; done.add(got); }
        public void onDownloadReset(DownloadTask t) { events.add("reset"); }
        public void onDownloadComplete(DownloadTask t) { events.add("complete"); }
        public void onInstallRequested(DownloadTask t) { }
        public void onInstalling(DownloadTask t) { events.add("installing"); }
        public void onInstalled(DownloadTask t, String pkg) { events.add("installed " + pkg); }
        public void onAppReady(DownloadTask t) { events.add("ready"); }
        public void onOldVersionFound(DownloadTask t) { }
        public void onError(DownloadTask t, DownloadError e) { error = e; }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRun.newProcess();
        ContextHolder.setContext(app);
        AppLoader.init(new AppLoaderBuilder(app).setThreadCount(2).setPriority(1).setTimeout(5000).build());
        AppLoader.register(listener);
        server = new StubServer(0);
        url = server.url("/files/trial.apk");
    }

    @After
    public void tearDown() {
        AppLoader.unregister(listener);
        server.stop();
    }

    @Test
    public void downloadsWithProgressThenInstalls() {
        AppLoader.enqueue(new DownloadTask(url).setCredentialId("com.example.trial"));
        AppLoader.start(url);
        Wait.until(() -> events.contains("complete"));
        assertEquals(source.length(), total);
        assertEquals(source.length(), (long) done.get(done.size() - 1));
        assertEquals(6, AppLoader.getStatus(url));

        AppLoader.install(url);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.dorsalio.app.fileprovider", installer.getData().getAuthority());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.trial";
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.trial")));
        Wait.until(() -> events.contains("ready"));
        assertTrue(events.contains("installed com.example.trial"));
        assertEquals(8, AppLoader.getStatus(url));
    }

    @Test
    public void pausedDownloadGoesOnFromItsPartialFile() throws Exception {
        DownloadTask task = new DownloadTask(url);
        AppLoader.enqueue(task);
        AppLoader.start(url);
        Wait.until(() -> !done.isEmpty());
        AppLoader.pause(url);
        Wait.until(() -> events.contains("reset"));
        assertEquals(5, AppLoader.getStatus(url));
        long part = new File(AppLoader.getRootPath() + "/cache", task.getLocalFile().getName()).length();
        assertTrue(part > 0 && part < source.length());

        done.clear();
        AppLoader.resume(url);
        Wait.until(() -> events.contains("complete"));
        assertTrue("continued with a range", done.get(0) > part);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(task.getLocalFile().toPath()));
    }

    @Test
    public void missingFileIsABadUrl() {
        String missing = server.url("/files/none.apk");
        AppLoader.enqueue(new DownloadTask(missing));
        AppLoader.start(missing);
        Wait.until(() -> events.contains("reset"));
        assertEquals(DownloadError.TYPE_URL, error.getErrorType());
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, error.getErrorCode());
        assertEquals(0, AppLoader.getStatus(missing));
    }
}
