package com.Zallezo.AdvertisingSDK;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;

/**
 * One place for the marketing and analytics SDK calls of the screens. Only the Facebook app
 * events are in use; the lifecycle hooks have nothing to forward to.
 */
public class ZPAdvertisingSDKManager {

    private static ZPAdvertisingSDKManager sSharedInstance = null;

    public static synchronized ZPAdvertisingSDKManager getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new ZPAdvertisingSDKManager();
        }
        return sSharedInstance;
    }

    /**
     * Called once at launch. No SDK needs setting up here.
     */
    public void setup() {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Logs the app activation to Facebook app events.
     */
    public void startAppEventsLogger(Activity activity) {
        AppEventsLogger.activateApp(activity);
    }

    public void stopAppEventsLogger(Activity activity) {
        AppEventsLogger.deactivateApp(activity);
    }
}
