package com.Zallezo.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.Zallezo.AdvertisingSDK.ZPAdvertisingSDKManager;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Notifications.ZPNotificationManager;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents the screen the app launches once the app is downloaded from the playstore
 * or the user logs in back after logging out (possibly, switching user)
 *
 */
public class ZPLaunchActivity extends FragmentActivity {
    private static int GOOGLE_PLAY_VALIDATION = 1;
    private static final long MAX_APP_STARTUP_OPS_TIME = 5000;
    Uri launchUri = null;
    LaunchState launchState = LaunchState.NotStarted;
    ZPUserManagerInterface userManager = ZPUserManagerProvider.getUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FacebookSdk.sdkInitialize(getApplicationContext());
        ZPPreferences.contains("hasReferrer");
        setContentView(R.layout.zp_activity_launch_screen);
        if (!ZPApplication.isDebugMode()) {
            setupBugSense();
        }
        // Without Play Services the startup operations don't run until the user resolves it (see
        // onActivityResult). The error dialog's cancel sends the task to the back and finishes.
        if (!this.validateGooglePlayServices()) {
            return ;
        }
        performAppLaunchOperations(new OnAppLaunchOperationsCompletionListener() {

            @Override
            public void onAppLaunchOperationsCompleted(boolean successful) {
                setState(LaunchState.AppStartupOpsCompleted);
                ZPUserOnboardingManager.sharedInstance()
                        .bridgeParseUserIfRequired(ZPLaunchActivity.this,new ZPUserOnboardingManager.OnBridgeParseUserListener() {

                            @Override
                            public void onParseUserBridged() {
                                onAppStartupOperationsCompleted();
                            }

                        });

            }
        });
        // The deep link is kept so post-login setup can forward it to the home screen.
        if (getIntent().getData() != null)
            launchUri = getIntent().getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from resolving Play Services: the launch runs again from its check
        if (requestCode == GOOGLE_PLAY_VALIDATION) {
            recreate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void setupBugSense() {
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        if (userManager.getUserId() != null) {
            BugSenseHandler.setUserIdentifier(userManager.getUserId());
        }
        BugSenseHandler.addCrashExtraData("zp_appversion", ZPApplication.getVersionName());
        BugSenseHandler.sendDataOverWiFiOnly();
    }

    private void onAppStartupOperationsCompleted() {
        // The user left the launch screen before the operations ended: nothing opens
        if (isFinishing()) {
            return;
        }
    	// A required update short-circuits launch, so neither the home screen nor the login screen
    	// opens.
    	if(ZPConfig.getSharedInstance().isAppUpdateRequired()){
    		startActivity(ZPActivityFactory.createActivityIntent(this,"forceappupdate", null));
    		finish();
    		return;
    	}
    	ZPDataStoreProvider.getDefaultDataStore().getPersonalZipprsCount(this);
        userManager.createInstallation(this);

        if (userManager.isAuthenticated()) {
            // The installation is updated only while the "updateInstallation" preference is not
            // true.
            if (!ZPPreferences.getBoolean("updateInstallation")) {
                userManager.updateInstallation(userManager.getObjectId(), null);
            }
            Intent postLoginLaunchIntent = ZPActivityFactory.createActivityIntent(this, "homescreen", null);
            performPostLoginAppLaunchOperations(postLoginLaunchIntent);
            startActivity(postLoginLaunchIntent);
        }
        else {
            Intent preLoginLaunchIntent = ZPActivityFactory.createActivityIntent(this, "loginlanding", null);
            performPreLoginAppLaunchOperations(preLoginLaunchIntent);
            startActivity(preLoginLaunchIntent);

        }
        // The launch screen finishes in every branch so it doesn't stay in the back stack.
        finish();
    }

    private void performPreLoginAppLaunchOperations(Intent loginLandingScreenIntent) {
        // do nothing specific right now
    }

    private boolean validateGooglePlayServices() {
        // checking if google play services are available in the user's mobile !
        final Integer isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isAvailable != ConnectionResult.SUCCESS) {
            ZPTransactions.getSharedInstance().handleAction(null, 400, null,
                    ZPApplication.getContext());
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    moveTaskToBack(true);
                    ZPLaunchActivity.this.finish();
                }
            };
            final Dialog GOOGLE_PLAY_VALIDATION_DIALOG = GooglePlayServicesUtil.getErrorDialog(
                    isAvailable,
                    this, GOOGLE_PLAY_VALIDATION,
                    cancelListener);
            // getErrorDialog may return null for errors the user can't resolve. In that case
            // nothing is shown, but launch still stops here.
            if (GOOGLE_PLAY_VALIDATION_DIALOG != null) {
                GOOGLE_PLAY_VALIDATION_DIALOG.show();
            }
            return false;
        }
        return true;
    }

    /**
     * This method performs operations those that required to be done with app launch like downloading config.
     * @param completionListener : The listener to be called once the operations are done or the time limit has passed
     */
    private void performAppLaunchOperations(final OnAppLaunchOperationsCompletionListener completionListener) {
        // Both the timeout and the config sync check this state. The completion listener moves it
        // to AppStartupOpsCompleted, so only a caller that sees AppStartupOpsPerforming proceeds.
        setState(LaunchState.AppStartupOpsPerforming);
        final Timer timer = new Timer();
        // After MAX_APP_STARTUP_OPS_TIME (5000 ms) launch proceeds even if the config sync hasn't
        // answered. The listener is posted to the UI thread because Timer runs on its own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() { // we just go ahead even if the process has not
                                    // ended..
                if (launchState == LaunchState.AppStartupOpsPerforming) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completionListener.onAppLaunchOperationsCompleted(true);
                        }
                    });
                }
            }
        }, MAX_APP_STARTUP_OPS_TIME);
        ZPConfig.getSharedInstance().sync(this, new ZPConfig.OnConfigSyncCompletionListener() {

            @Override
            public void onConfigSynced(boolean isSuccess) {
                // A finished sync, successful or not, cancels the pending timeout. The listener
                // always receives true.
                timer.cancel();
                if (launchState == LaunchState.AppStartupOpsPerforming) {
                    completionListener.onAppLaunchOperationsCompleted(true);
                }
            }
        });
        ZPAdvertisingSDKManager.getSharedInstance().setup();
    }

    private void performPostLoginAppLaunchOperations(Intent homeScreenIntent) {
        if (launchUri != null)
            homeScreenIntent.setData(launchUri);
        // Parse opens the launcher with a tapped push's extras; the home screen acts on them
        if (getIntent().hasExtra("com.parse.Data") || getIntent().hasExtra("com.parse.Channel"))
            homeScreenIntent.putExtras(getIntent());
        if (userManager.getCurrentUser() != null) {
            ZPPreferences.putBoolean("key.firstTime", false);
        }
        userManager.fetchUser(this, null);
        ZPPicturesManager.getSharedInstance().resumePendingUploads(getApplicationContext());
        ZPNotificationManager.getSharedInstance().fetchAndApplyNotificationsFromServer(this, null);

        // mark the user info as updated once a non-anonymous user is logged in
        if (!userManager.isAnonymous() && !ZPPreferences.contains("isUserInfoUpdatedToAppVirality")) {
            ZPPreferences.putBoolean("isUserInfoUpdatedToAppVirality", true);
        }

    }

    /**
     * State is written from the UI thread and read from the timer thread.
     */
    private synchronized void setState(LaunchState state) {
        launchState = state;
    }

    /**
     * The listener that will be notified once all the operations that needs
     * to be done once the user starts the app
     */
    public interface OnAppLaunchOperationsCompletionListener {
        void onAppLaunchOperationsCompleted(boolean isSuccess);
    }

    /**
     * Launch moves from NotStarted through AppStartupOpsPerforming to AppStartupOpsCompleted.
     */
    private enum LaunchState {
        NotStarted,
        AppStartupOpsPerforming,
        AppStartupOpsCompleted
    }
}
