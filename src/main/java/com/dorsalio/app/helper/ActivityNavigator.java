package com.dorsalio.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens and closes the app's screens; the extras go to the new screen's intent.
 */
public class ActivityNavigator {

    public static void open(Activity activity, Class<?> target, Bundle extras) {
        activity.startActivity(intent(activity, target, extras));
    }

    public static void startForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        activity.startActivityForResult(intent(activity, target, extras), requestCode);
    }

    public static void finish(Activity activity) {
        activity.finish();
    }

    private static Intent intent(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
