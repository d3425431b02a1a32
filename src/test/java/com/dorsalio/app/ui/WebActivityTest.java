package com.dorsalio.app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.tbs.jsbridge.TbsBridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private AppRun run;
    private String page;

    @Before
    public void start() throws Exception {
        run = AppRun.start();
        page = run.server.url("/files/progress.html");
    }

    @After
    public void stop() {
        run.stop();
    }

    private static String title(WebActivity web) {
        return ((TextView) web.findViewById(R.id.titleTV)).getText().toString();
    }

    @Test
    public void jumpFiveShowsThePageUnderATitleBarOfThePagesColour() {
        run.bridge().dispatch("onJump", "{\"type\":5,\"data\":{\"url\":\"" + page + "\",\"titleBgColor\":\"#ff8800\"}}", null);
        WebActivity web = AppRun.follow(run.main, WebActivity.class);
        TbsBridgeWebView bridge = AppRun.bridge(web);
        assertEquals(page, bridge.getUrl());
        assertEquals(0xffff8800, ((ColorDrawable) web.findViewById(R.id.navigationbar).getBackground()).getColor());
        shadowOf(bridge.getView()).getWebChromeClient().onReceivedTitle(bridge.getView(), "审核进度");
        assertEquals("审核进度", title(web));

        // the page in it has the same bridge: a jump that closes it
        bridge.dispatch("onJump", "{\"type\":6,\"data\":{\"isCloseSelf\":1}}", null);
        AppRun.follow(web, SetActivity.class);
        assertTrue(web.isFinishing());
    }

    @Test
    public void openedWithUrlAndTitleItKeepsTheTitleAndBackWalksThePagesHistory() {
        Intent intent = new Intent(run.main, WebActivity.class).putExtra("doNext", 1)
                .putExtra("url", page).putExtra("title", "进度");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TbsBridgeWebView bridge = AppRun.bridge(web);
        shadowOf(bridge.getView()).getWebChromeClient().onReceivedTitle(bridge.getView(), "审核进度");
        assertEquals("进度", title(web));

        // the page was left for another one
        shadowOf(bridge.getView()).pushEntryToHistory(page);
        shadowOf(bridge.getView()).pushEntryToHistory(run.server.url("/files/main.html"));
        web.onBackPressed();
        assertEquals(1, shadowOf(bridge.getView()).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // without a page there is nothing to show
        assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
    }
}
