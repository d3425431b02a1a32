/*
 * Settings screen with three toggles and one row that clears cached files. initData reads the
 * toggle states from SharedPrefs into settingStates and shows each one through settingIcons,
 * picking from iconResIds with index 0 for off and 1 for on. The download and apk toggles change
 * only memory until closeScreen saves them. The push toggle is saved at once and registers or
 * unregisters push, and turning it off first needs confirmation. loadData shows the total size of
 * plain files in the root path and its cache subfolder, and the clear row deletes those files and
 * zeroes the shown size.
 */
package com.dorsalio.app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.util.SharedPrefs;
import com.dorsalio.app.R;
import com.dorsalio.app.config.PrefKeys;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.AppUtils;
import com.dorsalio.app.push.PushHelper;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.io.File;

public class SetActivity extends BaseActivity {

    /**
     * Parallel arrays: index 0 is the download toggle, 1 push, 2 apk.
     */
    private ImageView[] settingIcons;
    private boolean[] settingStates;
    private int[] iconResIds = {R.drawable.setting_check_off, R.drawable.setting_check_on};
    private TextView cacheText;
    private long cacheSize;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set);

        ((ViewTitle) findViewById(R.id.title)).setup(this, "", "设置");

        // Four clickable rows; the fourth has no icon or state and clears the cache.
        RelativeLayout[] settingRLs = new RelativeLayout[4];
        settingRLs[0] = findViewById(R.id.set_down_rl);
        settingRLs[1] = findViewById(R.id.set_msg_rl);
        settingRLs[2] = findViewById(R.id.set_apk_rl);
        settingRLs[3] = findViewById(R.id.set_statement_rl);

        settingIcons = new ImageView[3];
        settingIcons[0] = findViewById(R.id.set_down_img);
        settingIcons[1] = findViewById(R.id.set_msg_img);
        settingIcons[2] = findViewById(R.id.set_apk_img);

        cacheText = findViewById(R.id.cache);

        settingStates = new boolean[3];
        // Each toggle defaults to on when no stored value exists.
        settingStates[0] = SharedPrefs.getInstance().getBoolean("nonWifiDown", true);
        settingStates[1] = SharedPrefs.getInstance().getBoolean(PrefKeys.PUSH_ENABLED, true);
        settingStates[2] = SharedPrefs.getInstance().getBoolean("deleteApk", true);

        settingIcons[0].setImageResource(iconResIds[settingStates[0] ? 1 : 0]);
        settingIcons[1].setImageResource(iconResIds[settingStates[1] ? 1 : 0]);
        settingIcons[2].setImageResource(iconResIds[settingStates[2] ? 1 : 0]);

        SettingClickListener clickListener = new SettingClickListener();
        // One listener serves all rows and branches on the view id.
        for(int i = 0; i < 4; i++) {
            settingRLs[i].setOnClickListener(clickListener);
        }
    }

    /**
     * Counts only regular files directly in dirPath, not subfolders. A missing path, a
     * non-directory or a null listing gives 0. For a root holding a 2 MB file plus the cache
     * folder, this returns 2 MB; the cache contents come from the second call in loadData.
     */
    private long calcDirSize(String dirPath){
        long size = 0;
        File dir = new File(dirPath);
        if(dir.exists() && dir.isDirectory()){
            File[] files = dir.listFiles();
            if(files != null && files.length > 0){
                for (File file : files){
                    if(file.isFile()){
                        size += AppUtils.getFileLength(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Deletes plain files in the cache folder, then in the root; folders, including the cache
     * folder, are kept. A file that fails to delete is counted again on the next loadData.
     */
    private void clearCache(){
        String rootPath = AppLoader.getRootPath();
        if(!TextUtils.isEmpty(rootPath)){
            File cacheFolder = new File(rootPath + "/cache");
            if(cacheFolder.exists() && cacheFolder.isDirectory()) {
                File[] files = cacheFolder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if(file.isFile()){
                            file.delete();
                        }
                    }
                }
            }

            File rootFolder = new File(rootPath);
            if(rootFolder.exists() && rootFolder.isDirectory()) {
                File[] files = rootFolder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if(file.isFile()){
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void loadData() {
        String rootPath = AppLoader.getRootPath();
        if(!TextUtils.isEmpty(rootPath)) {
            // With an empty root path, cacheSize keeps its current value, 0 on first load.
            cacheSize = calcDirSize(rootPath) + calcDirSize(rootPath+"/cache");
        }
        cacheText.setText(AppUtils.formatFileSize(cacheSize));
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public void onBack() {
        closeScreen();
    }

    @Override
    public void closeScreen() {
        // Download and apk states are saved only here. AppLoader's wifi-only flag is the inverse
        // of the download toggle: nonWifiDown true means wifi-only false.
        SharedPrefs.getInstance().putBoolean("nonWifiDown", settingStates[0]);
        AppLoader.setWifiOnly(!settingStates[0]);
        SharedPrefs.getInstance().putBoolean(PrefKeys.PUSH_ENABLED, settingStates[1]);
        SharedPrefs.getInstance().putBoolean("deleteApk", settingStates[2]);
        ActivityNavigator.finish(this);
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    private void setPushEnabled(boolean state){
        if(state){
            PushHelper.register(getApplicationContext());
        }else{
            PushHelper.unregister(getApplicationContext());
        }
    }

    private void showMsgConfirmDialog(){
        final DialogHelper dialog = new DialogHelper(this);
        dialog.createDialog(2, new DialogCallback() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }

            @Override
            public void onRightClick() {
                dialog.dismiss();
                // Reached only when push was on, so this flip always turns it off before
                // unregistering. Left click or back leaves the state unchanged.
                settingStates[1] = !settingStates[1];
                settingIcons[1].setImageResource(iconResIds[settingStates[1] ? 1 : 0]);
                SharedPrefs.getInstance().putBoolean(PrefKeys.PUSH_ENABLED, settingStates[1]);
                setPushEnabled(false);
            }

            @Override
            public void onBackPressed() {
                dialog.dismiss();
            }
        });
        dialog.showClosePush();
        dialog.show();
    }

    class SettingClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.set_down_rl:
                    settingStates[0] = !settingStates[0];
                    settingIcons[0].setImageResource(iconResIds[settingStates[0] ? 1 : 0]);
                    break;

                case R.id.set_msg_rl:
                    // Turning push off asks for confirmation first, while turning it on applies,
                    // saves and registers at once.
                    if(settingStates[1]){
                        showMsgConfirmDialog();
                    }else {
                        settingStates[1] = !settingStates[1];
                        settingIcons[1].setImageResource(iconResIds[settingStates[1] ? 1 : 0]);
                        SharedPrefs.getInstance().putBoolean(PrefKeys.PUSH_ENABLED, settingStates[1]);
                        setPushEnabled(true);
                    }
                    break;

                case R.id.set_apk_rl:
                    settingStates[2] = !settingStates[2];
                    settingIcons[2].setImageResource(iconResIds[settingStates[2] ? 1 : 0]);
                    break;

                case R.id.set_statement_rl:
                    // Repeated fast clicks are ignored. The shown size is set to 0 before deletion
                    // and is not recomputed afterwards.
                    if (!AppUtils.isFastRepeatClick()) {
                        cacheSize = 0;
                        cacheText.setText(AppUtils.formatFileSize(cacheSize));
                        clearCache();
                    }
                    break;
            }
        }
    }
}
