package com.dorsalio.app.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.ui.AppTaskListActivity;
import com.dorsalio.app.ui.SetActivity;
import com.dorsalio.app.ui.crop.ImgCutActivity;
import com.fc.tjlib.image.loader.ImageLoaderManager;
import com.google.gson.JsonObject;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page's bridge: each message as the page sends it, into the handlers ViewWeb registers. */
@RunWith(RobolectricTestRunner.class)
public class ViewWebTest {
    private AppRun run;
    private TbsBridgeWebView bridge;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the image loader that an earlier test set up on its own folders is dropped, as the
        // share's file provider knows only this test's folders
        Field loader = ImageLoaderManager.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        run = AppRun.start();
        bridge = run.bridge();
    }

    @After
    public void stop() {
        run.stop();
    }

    private JSONObject lastSent() {
        List<JSONObject> sent = bridge.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    /** The app's answer to the page's message of the given callback id. */
    private String answer(String callbackId) throws Exception {
        for (JSONObject message : bridge.getSentMessages()) {
            if (callbackId.equals(message.optString("responseId"))) {
                return message.getString("responseData");
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** A 40 x 30 red PNG as the page gives a picture. */
    private static String dataUrl() {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(run.main.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void jumpsOpenTheTaskListTheSettingsAndTheBrowser() throws Exception {
        bridge.dispatch("onJump", "{\"type\":1}", null);
        assertEquals(AppTaskListActivity.class.getName(),
                shadowOf(run.main).getNextStartedActivity().getComponent().getClassName());
        bridge.dispatch("onJump", "{\"type\":6}", null);
        AppRun.follow(run.main, SetActivity.class);
        bridge.dispatch("onJump", "{\"type\":7,\"data\":{\"url\":\"http://example.com/\"}}", null);
        Intent browser = shadowOf(run.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());
    }

    @Test
    public void dialogsAnswerWhichButtonWasPressed() throws Exception {
        bridge.dispatch("onShowDialog", "{\"type\":2,\"title\":{\"text\":\"T\"},\"content\":{\"textType\":1,"
                + "\"text\":\"<b>C</b>\"},\"leftBtn\":{\"btnText\":\"L\"},\"rightBtn\":{\"btnText\":\"R\","
                + "\"btnTextColor\":\"#ff0000\"}}", "cb1");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals("1", answer("cb1"));

        // back is held unless the page allows it; the one button answers "0"
        bridge.dispatch("onShowDialog", "{\"type\":1,\"backEnable\":0,\"oneBtn\":{\"btnText\":\"OK\"}}", "cb2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertEquals("0", answer("cb2"));
    }

    @Test
    public void textCopyPutsTheTextOnTheClipboard() throws Exception {
        bridge.dispatch("onTextCopy", "{\"msg\":\"hello\"}", "cb1");
        assertEquals("1", answer("cb1"));
        ClipboardManager clip = (ClipboardManager) run.main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());
        bridge.dispatch("onTextCopy", "{\"msg\":\"\"}", "cb2");
        assertEquals("0", answer("cb2"));
    }

    @Test
    public void configSetByThePageIsGivenBack() throws Exception {
        bridge.dispatch("onSetConfig", "{\"key\":\"k\",\"value\":\"v\"}", null);
        bridge.dispatch("onGetConfig", "{\"key\":\"k\"}", "cb");
        assertEquals("v", answer("cb"));
    }

    @Test
    public void thePageShowsAToastAndTheRedPacketOpensWeChatAndEndsTheApp() throws Exception {
        bridge.dispatch("onShowToast", "{\"msg\":\"done\",\"time\":0}", null);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("done", ((TextView) toast.findViewById(R.id.native_toast_msg)).getText().toString());

        bridge.dispatch("onLoadLargeHB", "{\"pic\":\"" + run.server.url("/files/welcome1.png") + "\"}", null);
        bridge.dispatch("onShowLargeHB", "", null);
        ViewGroup content = run.main.findViewById(android.R.id.content);
        View packet = content.getChildAt(content.getChildCount() - 1);
        assertTrue(packet instanceof ImageView && packet.isShown());
        packet.performClick();
        assertFalse(packet.isShown());

        bridge.dispatch("onOpenWechat", "", "cb1");
        assertEquals("0", answer("cb1"));
        installWeChat();
        bridge.dispatch("onOpenWechat", "", "cb2");
        assertEquals("1", answer("cb2"));

        bridge.dispatch("onExitApp", "", null);
        assertTrue(run.main.isFinishing());
    }

    @Test
    public void restoreSuccessLogsTheUserInAgain() {
        String url = bridge.getUrl();
        bridge.dispatch("onRestoreSuccess", "", null);
        Wait.until(() -> !url.equals(bridge.getUrl()));
        assertTrue(bridge.getUrl().startsWith(run.server.url("/files/main.html?timeToken=")));
    }

    @Test
    public void weChatShareSendsThePictureAndReportsTheSuccess() throws Exception {
        // QQ is not to be had: the page is told the share failed
        bridge.dispatch("onShare", "{\"share_id\":\"q1\",\"type\":1}", "cb1");
        assertEquals(0, new JSONObject(answer("cb1")).getInt("result"));
        bridge.dispatch("onShare", "{\"share_id\":\"m1\",\"type\":11,\"content\":\"hi\"}", "cb2");
        assertEquals(0, new JSONObject(answer("cb2")).getInt("result"));

        installWeChat();
        bridge.dispatch("onShare", "{\"share_id\":\"s1\",\"type\":10,\"shareImg\":\"" + dataUrl() + "\"}", "cb3");
        Intent share = shadowOf(run.main).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(40, BitmapFactory.decodeStream(run.main.getContentResolver().openInputStream(image)).getWidth());

        // WeChat gives no result: back after more than 3 s counts as shared
        Thread.sleep(3100);
        run.controller.pause().resume();
        JSONObject result = new JSONObject(answer("cb3"));
        assertEquals("s1", result.getString("shareId"));
        assertEquals(1, result.getInt("result"));
        JsonObject user = run.server.state.getAsJsonArray("users").get(0).getAsJsonObject();
        Wait.until(() -> user.has("shares"));
        assertEquals("s1", user.getAsJsonArray("shares").get(0).getAsJsonObject().get("shareId").getAsString());
    }

    private void saveLongPressed(String picture) {
        WebView view = bridge.getView();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
    }

    @Test
    public void aLongPressedPictureIsSavedToTheCameraFolder() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        saveLongPressed(dataUrl());
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // a picture of the page's server is fetched first
        saveLongPressed(run.server.url("/files/picviewer2.png"));
        Wait.until(() -> new File(camera, "demoapp_picviewer2.png").exists());

        // saved again, under an address with an escaped character: the copy gets a counted name
        String escaped = run.server.url("/files/picviewer%32.png");
        saveLongPressed(escaped);
        Wait.until(() -> new File(camera, "demoapp_picviewer%32.png").exists());
        saveLongPressed(escaped);
        Wait.until(() -> new File(camera, "demoapp_picviewer%32(1).png").exists());
    }

    @Test
    public void theFileChooserGivesThePageTheCroppedPicture() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.png");
        Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebView view = bridge.getView();
        Uri[][] chosen = new Uri[1][];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, null);
        ShadowActivity main = shadowOf(run.main);
        Intent pick = main.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        main.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        Intent crop = main.getNextStartedActivityForResult().intent;
        ImgCutActivity cut = Robolectric.buildActivity(ImgCutActivity.class, crop).setup().get();
        cut.findViewById(R.id.myCanvas).draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        cut.findViewById(R.id.cutEnsure).performClick();
        main.receiveResult(crop, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        Bitmap cropped = BitmapFactory.decodeFile(chosen[0][0].getPath());
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());

        // a cancelled pick answers the page with nothing
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, null);
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, chosen[0].length);
    }

    @Test
    public void aSmallPictureTurnedThreeTimesAndMovedIsGivenWhole() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebView view = bridge.getView();
        Uri[][] chosen = new Uri[1][];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, null);
        ShadowActivity main = shadowOf(run.main);
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(source)));

        Intent crop = main.getNextStartedActivityForResult().intent;
        ImgCutActivity cut = Robolectric.buildActivity(ImgCutActivity.class, crop).setup().get();
        View canvas = cut.findViewById(R.id.myCanvas);
        for (int i = 0; i < 3; i++) {
            cut.findViewById(R.id.cutRotate).performClick();
        }
        canvas.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 70, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 70, 0));
        cut.findViewById(R.id.cutEnsure).performClick();
        main.receiveResult(crop, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        Bitmap cropped = BitmapFactory.decodeFile(chosen[0][0].getPath());
        assertEquals(100, cropped.getWidth());
        assertEquals(150, cropped.getHeight());
    }

    @Test
    public void anAppLinkOpensItsAppAndAnHttpsPageRunsNoHttpScript() {
        WebView view = bridge.getView();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/chat"));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("weixin://dl/chat", app.getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode());
    }

    @Test
    public void webColoursTheAppCannotReadEndNothing() {
        // "#fff" is white as pages write it; Color.parseColor reads only #rrggbb and #aarrggbb
        bridge.dispatch("onShowDialog", "{\"type\":1,\"oneBtn\":{\"btnText\":\"OK\",\"btnTextColor\":\"#fff\"}}", "cb");
        bridge.dispatch("onJump", "{\"type\":6,\"data\":{\"titleBgColor\":\"#fff\"}}", null);
        SetActivity settings = AppRun.follow(run.main, SetActivity.class);
        assertFalse(settings.isFinishing());
        AppConfig.titleBgColor = null;
    }

    @Test
    public void theAppCallsThePage() throws Exception {
        // isZKWeb once the page is shown; the page's answer keeps it from being loaded again
        String url = bridge.getUrl();
        JSONObject isZkWeb = bridge.getSentMessages().get(0);
        assertEquals("isZKWeb", isZkWeb.getString("handlerName"));
        bridge.dispatchResponse(isZkWeb.getString("callbackId"), "1");
        Thread.sleep(1200);
        Wait.idle(100);
        assertEquals(url, bridge.getUrl());

        // back is the page's, except while a loading that back may not cancel is shown
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        bridge.dispatch("onShowLoading", "{\"interceptPage\":1,\"interceptLoading\":0}", null);
        run.main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNotEquals("userBack", lastSent().optString("handlerName"));
        bridge.dispatch("onHideLoading", "", null);
        run.main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("userBack", lastSent().getString("handlerName"));

        // a jump that asks for a refresh: the page is refreshed once the main screen is back
        bridge.dispatch("onJump", "{\"type\":6,\"data\":{\"refreshFlag\":1}}", null);
        run.controller.pause().resume();
        assertEquals("refresh", lastSent().getString("handlerName"));
    }
}
