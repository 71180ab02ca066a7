// Stand-in for Google Play services' GooglePlayServicesUtil (the Play services app can't run
// here): the stand-ins in com.google.android.gms are the services host, so they are always
// available; the error dialog is a plain AlertDialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    /** Version of the services these stand-ins play; reported in the device info. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-ins run inside the app, so the services are present whenever the app runs.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Every error of the availability check is one the user can resolve. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return getErrorDialog(errorCode, activity, requestCode, null);
    }

    /**
     * A plain dialog that names the error; null for {@link ConnectionResult#SUCCESS}, which is no
     * error.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
