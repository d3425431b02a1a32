/*
 * Guides the user to grant the phone-state and external-storage read and write permissions before
 * the hosting activity goes on. checkPermission is the entry point. When every permission is held
 * it calls the activity's onPermissionsGranted; otherwise it either shows a one-time guide dialog
 * or asks for the permissions directly. A persisted flag, set when the guide's button is pressed,
 * makes later checks skip the guide. A denial opens a tip dialog whose button either asks again or
 * tells the activity to recheck on resume and opens the app settings page.
 */
package com.dorsalio.app.permission;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fc.tjlib.permission.PermissionCallback;
import com.fc.tjlib.permission.PermissionUtils;
import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;

import java.util.List;

public class PermissionGuideDialog {

    /**
     * Built once in the constructor and reused, so showing the guide again does not rebuild or
     * resize its layout.
     */
    private Dialog dialog;
    private BaseActivity activity;

    public PermissionGuideDialog(BaseActivity activity) {
        this.activity = activity;

        dialog = new Dialog(activity, R.style.dialogStyle);
        setupDialog();
    }

    /**
     * Must run after the dialog is created and before it is shown, because it sizes both the
     * window and the views inside the inflated layout.
     */
    private void setupDialog() {
        // The dialog is 70% of the screen width, e.g. 1080 px wide gives dialogWidth = 756.
        int dialogWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.7d);
        dialog.setContentView(R.layout.dialog_permission_guide);

        // Both pictures are decoded only for their pixel sizes, which set the heights of the
        // header image and the content area.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pop_pic);
        Bitmap bgBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pop_bg);

        Logger.debug("tag", "sw==" + dialogWidth + ",headwh=" + bitmap.getWidth() + "X" +
                bitmap.getHeight() + ",bgwh=" + bgBitmap.getWidth() + "X" + bgBitmap.getHeight());

        // 调整 top bg 的布局
        final ImageView iv = dialog.findViewById(R.id.dialog_image);
        final LinearLayout contentLayout = dialog.findViewById(R.id.dialog_content);

        // Both images are scaled by the same factor, e.g. dialogWidth 756 over a 540 px wide image
        // gives 1.4, so the layout keeps the picture's aspect ratio.
        float scale = dialogWidth * 1f / bitmap.getWidth();
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // With a scale of 1.4, a 400 px tall header picture gives a 560 px tall image view.
        lp.height = (int) (bitmap.getHeight() * scale);
        ViewGroup.LayoutParams lp2 = contentLayout.getLayoutParams();
        // The content area uses the background picture's height times the header's scale, not a
        // scale of its own.
        lp2.height = (int) (scale * bgBitmap.getHeight());

        // Neither back nor an outside tap closes the guide, so its button is the only way on, and
        // that button always stores the flag before requesting.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = dialogWidth;
        dialog.getWindow().setAttributes(attributes);

        TextView btn = dialog.findViewById(R.id.dialog_btn);
        btn.setOnClickListener(view -> {
            // Stored before the request so that later calls to checkPermission skip the guide and
            // request directly.
            SharedPrefs.getInstance().putBoolean(PrefKeys.PERMISSION_GUIDE_CONFIRMED, true);
            dialog.cancel();
            requestPermissions();
        });
    }

    private void showDialog() {
        dialog.show();
    }

    /**
     * All three must be held; a single missing one sends checkPermission down the guide or request
     * path.
     */
    private boolean hasAllPermissions() {
        return PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs onPermissionsGranted when all three permissions are held, otherwise requests them
     * directly once the guide was confirmed, or shows the guide first.
     */
    public void checkPermission() {
        if (hasAllPermissions()) {
            // 判定权限,如果权限都齐全了就开始做事吧
            Logger.debug("tag", "MainActivity onResume() has permission");
            activity.onPermissionsGranted();
        } else {
            boolean preferPermission = SharedPrefs.getInstance().getBoolean(PrefKeys.PERMISSION_GUIDE_CONFIRMED, false);
            Logger.debug("tag", "MainActivity onResume() prefer permission flag=" + preferPermission);
            if (preferPermission) {
                requestPermissions();
            } else {
                showDialog();
            }
        }
    }

    /**
     * The same three permissions are asked for on every path: after the guide, on a later check
     * and on a retry from the tip.
     */
    private void requestPermissions() {
        PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // 有权限,而且做好了,就可以做真正的事情了
                        activity.onPermissionsGranted();
                    }

                    @Override
                    public void onDenied(List<String> deniedList, boolean isAll) {
                        // With a null or empty list the tip still appears, worded as for the
                        // phone-state permission.
                        if (deniedList != null && deniedList.size() > 0) {
                            // Only the first denied permission picks the tip's wording; isAll
                            // decides whether its button retries or opens settings.
                            showPermissionTip(deniedList.get(0), isAll);
                        } else {
                            showPermissionTip(Manifest.permission.READ_PHONE_STATE, isAll);
                        }
                    }
                });
    }

    /**
     * When gotoSetting is false the button asks again; when true it calls
     * recheckPermissionsOnResume and opens the app settings page.
     */
    private void showPermissionTip(String permission, boolean gotoSetting) {
        final DialogHelper helper = new DialogHelper(activity);
        helper.createDialog(12, new DialogCallback() {
            @Override
            public void onButtonClick() {
                // Dismissed first, so the tip is gone before the next request or the settings page
                // appears.
                helper.dismiss();
                if (!gotoSetting) {
                    // 重新尝试获取权限
                    requestPermissions();
                } else {
                    // 跳转到设置界面
                    activity.recheckPermissionsOnResume();
                    PermissionUtils.openAppSettings(activity.getApplicationContext());
                }
            }
        });
        String text = "";
        // The phone-state permission gets one label and any other permission gets the other; the
        // label is filled into the dialog_content_permission format string.
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            text = "手机识别码";
        } else {
            text = "存储空间";
        }
        helper.setContentHtml(String.format(activity.getResources().getString(R.string.dialog_content_permission), text));
        helper.setCancelable(false);
        helper.setCanceledOnTouchOutside(false);
        helper.show();
    }

}
