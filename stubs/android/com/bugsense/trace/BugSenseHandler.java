// Stand-in for BugSense's BugSenseHandler (the crash-reporting service can't be reached here):
// what the app reports goes to the device log (android.util.Log), with the user and extra data
// it has been told. Safe before initAndStartSession, with null arguments and from any thread.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BugSenseHandler {

    private static final String TAG = "BugSense";

    private static String sUserIdentifier;
    private static boolean sWiFiOnly;
    private static final Map<String, String> sExtraData = new LinkedHashMap<>();

    private BugSenseHandler() {
    }

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + (context == null ? null : context.getPackageName()));
    }

    public static synchronized void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
        Log.d(TAG, "user: " + userIdentifier);
    }

    public static synchronized void addCrashExtraData(String key, String value) {
        sExtraData.put(key, value);
    }

    public static synchronized void sendDataOverWiFiOnly() {
        sWiFiOnly = true;
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "breadcrumb: " + breadcrumb);
    }

    /** Logged with the user and the extra data; nothing is sent anywhere. */
    public static synchronized void sendException(Exception exception) {
        Log.w(TAG, "exception (user " + sUserIdentifier + ", extra " + sExtraData
                + (sWiFiOnly ? ", Wi-Fi only" : "") + ")", exception);
    }
}
