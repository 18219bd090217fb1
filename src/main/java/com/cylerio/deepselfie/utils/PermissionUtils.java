package com.cylerio.deepselfie.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * Runs whenGranted at once when every permission is granted; otherwise requests them, and the
     * answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable whenGranted) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        whenGranted.run();
    }
}
