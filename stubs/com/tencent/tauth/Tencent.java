/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. QQ sign-in and
 * sharing are an outside service and are not rebuilt: this plain stand-in lets the app's code run,
 * answering every share with IUiListener.onError, as QQ is not available here.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError("QQ is not available"));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError("QQ is not available"));
    }

    /** No QQ screen is ever started here, so no activity result is QQ's: nothing to hand on. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data,
                                            IUiListener listener) {
    }
}
