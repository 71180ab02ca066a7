// Stand-in for AppRater (org.codechimp.apprater, not served): counts the app's launches and the
// days since the first in SharedPreferences and, when both are due, offers a rating dialog
// (Rate opens the app's store page with ACTION_VIEW; Later starts the count again with the
// remind-later values; No thanks stops the prompt for good).
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_REMIND_LATER = "remindmelater";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static int sDaysForRemindLater = DAYS_UNTIL_PROMPT;
    private static int sLaunchesForRemindLater = LAUNCHES_UNTIL_PROMPT;

    private AppRater() {
    }

    public static void setNumDaysForRemindLater(int days) {
        sDaysForRemindLater = days;
    }

    public static void setNumLaunchesForRemindLater(int launches) {
        sLaunchesForRemindLater = launches;
    }

    /** Counts this launch; offers the dialog on the activity when it is due. */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        boolean remindLater = prefs.getBoolean(KEY_REMIND_LATER, false);
        int launchesDue = remindLater ? sLaunchesForRemindLater : LAUNCHES_UNTIL_PROMPT;
        int daysDue = remindLater ? sDaysForRemindLater : DAYS_UNTIL_PROMPT;
        if (launchCount >= launchesDue && now >= firstLaunch + daysDue * DAY_MS
                && context instanceof Activity && !((Activity) context).isFinishing()) {
            showRateDialog((Activity) context, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        // The title, message and button labels are fixed English text here, unlike the AppRater
        // library, which takes them from its own string resources and ships translations of them.
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        openStorePage(activity);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .putBoolean(KEY_REMIND_LATER, true).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    /** The store app's page for this package, else the store's web page. */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
