package testutil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.dotask.NotificationHelper;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.helper.WelcomeUtil;
import com.dorsalio.app.ui.MainActivity;
import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.event.EventManager;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user starts it: the backend stand-in on a free port, the permissions granted,
 * MainActivity through splash and login to its main page, the page's load reported as done.
 */
public final class AppRun {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public final StubServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;

    private AppRun(StubServer server, ActivityController<MainActivity> controller) {
        this.server = server;
        this.controller = controller;
        this.main = controller.get();
    }

    /**
     * As in a new process, drops what earlier tests left in process-wide state: the open screens,
     * the event receivers and the app downloader's, the file provider's roots (each test has its
     * own folders), the stay of the splash picture last shown, the notification helper (with
     * an earlier test's notification manager), the time of the last click that counted and the
     * review page's address.
     */
    public static void newProcess() {
        try {
            Field stack = BaseActivity.class.getDeclaredField("activityStack");
            Field receivers = EventManager.class.getDeclaredField("listeners");
            Field roots = FileProvider.class.getDeclaredField("sCache");
            Field stay = WelcomeUtil.class.getDeclaredField("displayDuration");
            Field loaderReceivers = AppLoader.class.getDeclaredField("listeners");
            Field notifications = NotificationHelper.class.getDeclaredField("instance");
            Field lastClick = AppUtils.class.getDeclaredField("lastClickTime");
            for (Field f : new Field[] {stack, receivers, roots, stay, loaderReceivers, notifications, lastClick}) {
                f.setAccessible(true);
            }
            ((Collection<?>) stack.get(null)).clear();
            ((Collection<?>) receivers.get(EventManager.getInstance())).clear();
            ((Map<?, ?>) roots.get(null)).clear();
            stay.setLong(null, 0);
            ((Collection<?>) loaderReceivers.get(null)).clear();
            notifications.set(null, null);
            lastClick.setLong(null, 0);
            AppConfig.verifyProUrl = null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the backend stand-in on a free port and points the app at it. */
    public static StubServer backend() throws IOException {
        return backend(0);
    }

    private static StubServer backend(int port) throws IOException {
        newProcess();
        StubServer server = new StubServer(port);
        ApiConfig.baseUrl = server.baseUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return server;
    }

    /** The app started and shown on its main page. */
    public static AppRun start() throws IOException {
        return start(0);
    }

    /** The same with the backend stand-in on the given port (0: a free one). */
    public static AppRun start(int port) throws IOException {
        return start(backend(port), Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The app started on a backend (see backend()) with an intent (null: from the launcher). */
    public static AppRun launch(StubServer server, Intent intent) {
        return start(server, Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** The app closed and started again on the same backend; what it saved is kept. */
    public AppRun restart() {
        controller.pause().stop().destroy();
        newProcess();
        return launch(server, null);
    }

    /**
     * The first start of a new user: the permission guide, its button, and the system's
     * permission screen answered "allow".
     */
    public static AppRun startThroughGuide(int port) throws IOException {
        StubServer server = new StubServer(port);
        ApiConfig.baseUrl = server.baseUrl();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        Wait.until(() -> true);
        ShadowActivity shadow = shadowOf(controller.get());
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
        return start(server, controller);
    }

    private static AppRun start(StubServer server, ActivityController<MainActivity> controller) {
        AppRun run = new AppRun(server, controller);
        Wait.until(() -> run.bridge() != null && run.bridge().getUrl() != null);
        run.pageLoaded(run.bridge());
        return run;
    }

    /** The system installs an app with a launcher activity (returned) and tells of it. */
    public static ComponentName install(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        return main;
    }

    /** The web view of an activity's ViewWeb (the page's side of the bridge). */
    public TbsBridgeWebView bridge() {
        return bridge(main);
    }

    public static TbsBridgeWebView bridge(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Reports the page's load as finished, as the web view does once the page is shown. */
    public void pageLoaded(TbsBridgeWebView bridge) {
        WebView view = bridge.getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, bridge.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, bridge.getUrl());
        Wait.idle(1500);
    }

    /** The screen that an activity started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public void stop() {
        server.stop();
        newProcess();
    }
}
