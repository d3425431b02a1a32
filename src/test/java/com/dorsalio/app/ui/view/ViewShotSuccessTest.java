package com.dorsalio.app.ui.view;

import android.graphics.Bitmap;
import android.widget.Button;

import com.dorsalio.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewShotSuccessTest {

    @Test
    public void anUploadWithoutItsFileIsRefusedAndCanBeSubmittedAgain() throws Exception {
        AppRun run = AppRun.start();
        ViewShotSuccess view = new ViewShotSuccess(run.main, "", null);
        view.show(3, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "/gone/shot.jpg", "301", "3012", 0);
        Button submit = view.findViewById(R.id.submit);
        submit.performClick();
        assertTrue(!submit.isClickable());
        Wait.until(() -> "提交失败，重新提交".contentEquals(submit.getText()));
        assertTrue(submit.isClickable());
        JsonObject jt = run.server.state.getAsJsonArray("jtApps").get(0).getAsJsonObject()
                .getAsJsonArray("JTList").get(1).getAsJsonObject();
        assertEquals(0, jt.get("Status").getAsInt());
        run.stop();
    }
}
