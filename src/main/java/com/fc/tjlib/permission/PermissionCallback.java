package com.fc.tjlib.permission;

import java.util.List;

/**
 * The answer to PermissionUtils.requestPermissions, on the main thread.
 */
public interface PermissionCallback {

    void onGranted();

    /**
     * @param deniedList the requested permissions still not held
     * @param isAll      true when none of them may be asked for again (only the settings page can
     *                   grant them)
     */
    void onDenied(List<String> deniedList, boolean isAll);
}
