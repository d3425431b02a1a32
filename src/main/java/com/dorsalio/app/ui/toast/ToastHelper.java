/*
 * Shows custom toasts through a lazily created singleton bound to the application context and
 * keeps one current toast: each call cancels the previous one before building, filling and showing
 * a new NativeToast. On API levels 24 and 25, each toast's internal handler is replaced through
 * reflection by a wrapper that catches and prints exceptions thrown while dispatching. The Field
 * objects found by reflection are cached in static fields after the first successful lookup.
 */
package com.dorsalio.app.ui.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorsalio.app.R;
import com.dorsalio.app.base.ZhuanApplication;

import java.lang.reflect.Field;

/**
 * 自定义 Toast 显示
 */

public class ToastHelper {
    private Context appContext;
    private static ToastHelper mInstance;
    private NativeToast currentToast;

    private static Field field_mTN;
    private static Field field_mHandler;
    private static boolean hasHackFiled = false;

    /**
     * Double-checked locking creates one instance; ZhuanApplication must exist before the first
     * call.
     */
    public static ToastHelper getInstance() {
        if (mInstance == null) {
            synchronized (ToastHelper.class) {
                if (mInstance == null) {
                    mInstance = new ToastHelper();
                }
            }
        }
        return mInstance;
    }

    private ToastHelper() {
        appContext = ZhuanApplication.getInstance().getApplicationContext();
    }

    /**
     * All three show methods follow the same order: cancel, create, set duration, fill, swap
     * handler, show. The handler is swapped before show so later messages go through the wrapper,
     * and errors are printed rather than thrown.
     */
    public void showText(String content, int duration) {
        try {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = new NativeToast(appContext);
            currentToast.setDuration(duration);
            currentToast.setContent(content, R.layout.view_native_toast, 0);
            injectHandler(currentToast);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showResource(int resId, int duration) {
        try {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = new NativeToast(appContext);
            currentToast.setDuration(duration);
            // The string resource is resolved first so it goes through the same HTML text path.
            currentToast.setContent(appContext.getResources().getString(resId), R.layout.view_native_toast, 0);
            injectHandler(currentToast);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showWithIcon(String content, int duration, int iconRes) {
        try {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = new NativeToast(appContext);
            currentToast.setDuration(duration);
            // The picture layout adds the icon, which is hidden when iconRes is 0.
            currentToast.setContent(content, R.layout.view_native_toast_pic, iconRes);
            injectHandler(currentToast);
            currentToast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stands in for the toast's own handler: dispatch runs as normal but exceptions are caught and
     * printed, and handleMessage forwards each message to the original handler. As a no-argument
     * Handler subclass, it binds to the looper of the thread calling injectHandler.
     */
    private static class ToastHandler extends Handler {
        private Handler target;
        public ToastHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }

    /**
     * Looks up Toast's mTN field and that object's mHandler field by name, then wraps the current
     * handler. Lookup or access failures are printed and the toast keeps its original handler.
     */
    private static void injectHandler(final Toast toast) {
        if (needHack()) {
            try {
                if (!hasHackFiled) {
                    field_mTN = Toast.class.getDeclaredField("mTN");
                    field_mTN.setAccessible(true);
                    field_mHandler = field_mTN.getType().getDeclaredField("mHandler");
                    field_mHandler.setAccessible(true);

                    // Set only after both fields are found, so a failed lookup is retried on the
                    // next toast.
                    hasHackFiled = true;
                }
                Object tn = field_mTN.get(toast);
                Handler originalHandler = (Handler) field_mHandler.get(tn);
                field_mHandler.set(tn, new ToastHandler(originalHandler));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean needHack() {
        // True only on API levels 24 (N) and 25 (N_MR1).
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || (Build.VERSION.SDK_INT == Build.VERSION_CODES.N));
    }
}
