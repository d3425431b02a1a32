package com.fc.tjlib.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private String answer;

    @Test
    public void theSystemsAnswerReachesTheCallbackDeniedThenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                answer = "granted";
            }

            @Override
            public void onDenied(List<String> deniedList, boolean isAll) {
                answer = deniedList + " " + isAll;
            }
        };
        // The user allows the phone state and refuses the storage, which may still be asked for.
        PermissionUtils.requestPermissions(activity, new String[]{PHONE, STORAGE}, callback);
        shadowOf(app).grantPermissions(PHONE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("[" + STORAGE + "] false", answer);

        PermissionUtils.requestPermissions(activity, new String[]{PHONE, STORAGE}, callback);
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", answer);
    }

    /** Plays the system's permission screen answering the request the activity started. */
    private void answer(Activity activity, int... results) {
        Wait.until(() -> true);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{PHONE, STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        Wait.until(() -> true);
    }
}
