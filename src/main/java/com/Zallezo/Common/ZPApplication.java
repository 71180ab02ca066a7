package com.Zallezo.Common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Pictures.ZPPicturesManager;

/**
 * Application class named in the manifest. It keeps the application context for the static
 * helpers and initialises the user and the picture loader before any activity starts.
 */
public class ZPApplication extends Application {

    private static Context sContext = null;

    /**
     * Per process: the first location fix of each run is pushed once to the installation.
     */
    private static boolean sUserLocationUpdatedToInstallation = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because many class initialisers read getContext().
        sContext = getApplicationContext();

        ZPUserManagerProvider.getUser().initializeUser(this);
        ZPPicturesManager.initialize(this);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Follows the application's debuggable flag from the manifest. False until onCreate has set
     * the context.
     */
    public static boolean isDebugMode() {
        Context context = sContext;
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * No build of this app selects the "test" endpoint group, so this is always false.
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * versionName of this package, or an empty string if the package info can't be read.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    /**
     * versionCode of this package, or 0 if the package info can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static boolean isUserLocationUpdatedToInstallation() {
        return sUserLocationUpdatedToInstallation;
    }

    public static void onUserLocationUpdatedToInstallation() {
        sUserLocationUpdatedToInstallation = true;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
