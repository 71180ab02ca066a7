// Stand-in for the utilitieslib PermissionUtils (the library is not served): permission checks
// and requests, handed on to the support library's ContextCompat and ActivityCompat.
package com.arpaul.utilitieslib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /** Request code of {@link #requestPermission(Activity, String[])}. */
    private static final int DEFAULT_REQUEST_CODE = 1;

    public PermissionUtils() {
    }

    /**
     * PERMISSION_GRANTED when every permission is granted (always below API 23), else
     * PERMISSION_DENIED.
     */
    public int checkPermission(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return PackageManager.PERMISSION_GRANTED;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity, String[] permissions) {
        requestPermission(activity, permissions, DEFAULT_REQUEST_CODE);
    }

    /** The answer reaches the activity's onRequestPermissionsResult with this request code. */
    public void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
