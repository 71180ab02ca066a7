/*
 * Runs the app-side work around account changes: email or phone login, signup, anonymous accounts
 * and their upgrade or merge into an existing account, bridging a cached Parse session, and
 * logout. Each public operation first calls the user manager. On success it records a numbered
 * transaction action, updates preferences and the installation, and may apply restored state
 * through the zallezo manager and refresh notifications. It then runs whereAmI and hands the
 * caller a homescreen or login Intent. On failure the caller gets a null Intent with the
 * exception, and every logout path clears the user-level preference keys and resets the dependent
 * managers.
 */
package com.Zallezo.UserOnboarding;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.Zallezo.Activities.ZPActivityFactory;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.User.ZPNewUserInfo;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPNotificationManager;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.Transactions.ZPTransactions;
import com.bugsense.trace.BugSenseHandler;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as a single shared instance through sharedInstance(); the constructor is private, so no
 * other instance can be made.
 */
public class ZPUserOnboardingManager {
    /**
     * Created on first call to sharedInstance(). The constructor reads the user and zallezo manager
     * once, so later calls reuse those same references.
     */
    private static ZPUserOnboardingManager sInstance = null;
    /**
     * Preference keys that belong to the signed-in user. Both performPostLogoutOperation and
     * logOutWithFailedDBMigration remove every key listed here, so a new user-specific preference
     * is cleared on logout only if it is added in the static block below.
     */
    private static List<String> sUserLevelPrefs;

    /**
     * Captured once in the constructor, so every operation here works on the same user manager
     * reference taken when the singleton was created.
     */
    private ZPUserManagerInterface mUser;
    private ZPZallezoManager mZallezoMgr;
    /**
     * Boxed so that null can mean unset; isNewUser and isUserJustLoggedIn turn null into false
     * instead of unboxing it.
     */
    private Boolean mIsNewUser;
    private Boolean mJustLoggedIn;

    /**
     * The completion interfaces share one contract: on success the Intent is non-null and the
     * exception is null, and on failure the Intent is null and the exception is set.
     */
    public interface OnLoginListener {
        void onLoginCompleted(Intent intent, ZPException exception);
    }

    public interface OnSignupListener {
        void onSignupCompleted(Intent intent, ZPException exception);
    }

    public interface OnCreateAnonymousListener {
        void onCreateAnonymousUserCompleted(Intent intent, ZPException exception);
    }

    public interface OnAnonymousToRegisteredUserSignupListener {
        void onAnonymousToRegisteredUserCompleted(Intent intent, ZPException exception);
    }

    public interface OnAnonymousToExistingUserLoginListener {
        void onAnonymousToExistingUserCompleted(Intent intent, ZPException exception);
    }

    /**
     * Takes no arguments because bridgeParseUserIfRequired calls it on every path, successful or
     * not, once bridging is over or skipped.
     */
    public interface OnBridgeParseUserListener {
        void onParseUserBridged();
    }

    public interface OnLogoutListener {
        void onLogoutCompleted(Intent intent, ZPException exception);
    }

    public interface OnForceLogoutListener {
        void onForceLogout(Intent intent, ZPException exception);
    }

    /**
     * Links the login entry points to handleUserLogin and handleAnonymousLogin, which report
     * through it after state has been applied and whereAmI has finished.
     */
    public interface InternalTaskCompletionListener {
        void onTaskCompleted(ZPException exception);
    }

    static {
        // The list is built once when the class loads, before any instance exists, so even
        // logOutWithFailedDBMigration sees the full set of keys.
        sUserLevelPrefs = new ArrayList<>();
        sUserLevelPrefs.add("com.zallezo.canshowaskloctip");
        sUserLevelPrefs.add("com.zallezo.canshowsharetip");
        sUserLevelPrefs.add("maptype");
        sUserLevelPrefs.add("com.zallezo.selectedsegpos");
        sUserLevelPrefs.add("com.zallezo.subscriptionsynced");
        sUserLevelPrefs.add("com.zallezo.syncsubscriptonimmediately");
        sUserLevelPrefs.add("com.zallezo.newuseraddlocdlgshown");
        sUserLevelPrefs.add("lastNotificationSync");
        sUserLevelPrefs.add("updateInstallation");
        sUserLevelPrefs.add("registerForPushNotifications");
        sUserLevelPrefs.add("hasReferrer");
        sUserLevelPrefs.add("isUserInfoUpdatedToAppVirality");
    }

    private ZPUserOnboardingManager() {
        mUser = ZPUserManagerProvider.getUser();
        mZallezoMgr = ZPZallezoManager.getSharedInstance();
    }

    public static ZPUserOnboardingManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPUserOnboardingManager();
        }

        return sInstance;
    }

    public boolean isNewUser() {
        // Comparing against null first avoids a NullPointerException from unboxing when the flag
        // was never set; for example, a null mIsNewUser returns false.
        return mIsNewUser != null && mIsNewUser;
    }

    public boolean isUserJustLoggedIn() {
        return mJustLoggedIn != null && mJustLoggedIn;
    }

    /**
     * Login happens in two stages. mUser.login restores the account's networks and zipprs.
     * handleUserLogin then applies that state locally, and the inner listener builds the
     * homescreen intent only after that second stage reports completion. A failure in the first
     * stage goes straight to the caller.
     */
    public void login(final Context context, String email, String password, final OnLoginListener listener) {
        mUser.login(context, email, password, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> userNetworksList, @Nullable List<ZPZallezoModel> qualifiedZipprs,
                                                @Nullable List<String> otherZipprs, @Nullable ZPException exception) {
                if (exception != null) {
                    listener.onLoginCompleted(null, exception);
                }
                else {
                    // The trigger is fired as soon as the server login succeeds, before
                    // handleUserLogin begins applying the restored state.
                    ZPTransactions.getSharedInstance().handleTrigger(context, 605, "", "");
                    InternalTaskCompletionListener taskCompletionListener = new InternalTaskCompletionListener() {
                        @Override
                        public void onTaskCompleted(ZPException exception) {
                            if (exception == null) {
                                Intent intent = createIntentForPostLoginSuccess(context);
                                listener.onLoginCompleted(intent, null);
                            }
                            else {
                                listener.onLoginCompleted(null, exception);
                            }
                        }
                    };

                    handleUserLogin(context, userNetworksList, qualifiedZipprs, otherZipprs, taskCompletionListener);
                }
            }
        });
    }

    /**
     * Follows the same two-stage path as login, including trigger 605 and handleUserLogin; only
     * the server call differs, identifying the user by name and phone number instead of email and
     * password.
     */
    public void loginWithPhone(final Context context, String firstName, String lastName, String phoneNumber, final OnLoginListener listener) {
        mUser.loginWithPhone(context, firstName, lastName, phoneNumber, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> userNetworksList, @Nullable List<ZPZallezoModel> qualifiedZipprs,
                                                @Nullable List<String> otherZipprs, @Nullable ZPException exception) {
                if (exception != null) {
                    listener.onLoginCompleted(null, exception);
                }
                else {
                    ZPTransactions.getSharedInstance().handleTrigger(context, 605, "", "");
                    InternalTaskCompletionListener taskCompletionListener = new InternalTaskCompletionListener() {
                        @Override
                        public void onTaskCompleted(ZPException exception) {
                            if (exception == null) {
                                Intent intent = createIntentForPostLoginSuccess(context);
                                listener.onLoginCompleted(intent, null);
                            }
                            else {
                                listener.onLoginCompleted(null, exception);
                            }
                        }
                    };

                    handleUserLogin(context, userNetworksList, qualifiedZipprs, otherZipprs, taskCompletionListener);
                }
            }
        });
    }

    /**
     * Unlike login, signup has no restored state to apply, so after the server call it only
     * records action 200, stores preferences and runs whereAmI before answering.
     */
    public void signup(final Context context, final ZPNewUserInfo newUserInfo, final OnSignupListener listener) {
        mUser.signup(context, newUserInfo, new ZPUserManagerInterface.OnSignupListener() {
            @Override
            public void onSignupPerformed(@Nullable ZPException exception) {
                if (exception != null) {
                    listener.onSignupCompleted(null, exception);
                }
                else {
                    // Sets the crash reporter's user identifier to the new account, so reports
                    // after this point carry it.
                    BugSenseHandler.setUserIdentifier(mUser.getUserId());
                    mUser.updateInstallation(mUser.getObjectId(), null);
                    ZPTransactions.getSharedInstance().handleAction(null, 200,
                                                                    null, context);
                    ZPPreferences.putBoolean("key.firstTime", false);
                    // The country code comes from the signup form data, not from the server
                    // response.
                    ZPPreferences.putString("countryCode", newUserInfo.getCountryCode());
                    ZPPreferences.putBoolean("isUserInfoUpdatedToAppVirality", true);

                    // The verification email is sent only while the account is still unverified.
                    if (!mUser.isEmailVerified()) {
                        mUser.sendVerificationEmail(context);
                    }

                    // perform where am I
                    mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                        @Override
                        public void onWhereAmICompleted(String break_type, ZPException exception) {
                            // The whereAmI exception is not consulted, so the caller receives the
                            // signup intent whatever whereAmI returns.
                            Intent intent = createIntentForPostSignupSuccess(context);
                            listener.onSignupCompleted(intent, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * A lighter version of signup: action 205, no crash-reporter identifier, no country code and
     * no verification email. The success intent carries the skip action.
     */
    public void createAnonymousUser(final Context context, final OnCreateAnonymousListener listener) {
        mUser.createAnonymousUser(context, new ZPUserManagerInterface.OnSignupListener() {
            @Override
            public void onSignupPerformed(@Nullable ZPException exception) {
                if (exception == null) {
                    mUser.updateInstallation(mUser.getObjectId(), null);
                    ZPTransactions.getSharedInstance().handleAction(null, 205, null, context);
                    ZPPreferences.putBoolean("key.firstTime", false);

                    // perform where am I
                    mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                        @Override
                        public void onWhereAmICompleted(String break_type, ZPException exception) {
                            Intent intent = createIntentForPostCreateAnonSuccess(context);
                            listener.onCreateAnonymousUserCompleted(intent, null);
                        }
                    });
                }
                else {
                    listener.onCreateAnonymousUserCompleted(null, exception);
                }
            }
        });
    }

    /**
     * Upgrades the current anonymous account in place. It records action 501 but leaves the
     * installation and key.firstTime untouched, since createAnonymousUser already handled both.
     */
    public void anonymousToRegisteredUser(final Context context, ZPNewUserInfo newUserInfo, final OnAnonymousToRegisteredUserSignupListener listener) {
        mUser.anonymousUserToRegisteredUser(context, newUserInfo, new ZPUserManagerInterface.OnSignupListener() {
            @Override
            public void onSignupPerformed(@Nullable ZPException exception) {
                if (exception == null) {
                    ZPTransactions.getSharedInstance().handleAction(null, 501, null, context);

                    if (!mUser.isEmailVerified()) {
                        mUser.sendVerificationEmail(context);
                    }

                    ZPPreferences.putBoolean("isUserInfoUpdatedToAppVirality", true);

                    mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                        @Override
                        public void onWhereAmICompleted(String break_type, ZPException exception) {
                            // As in signup, the whereAmI outcome is ignored and the anon-signup
                            // intent is always delivered once it returns.
                            Intent intent = createIntentForPostAnonSignupSuccess(context);
                            listener.onAnonymousToRegisteredUserCompleted(intent, null);
                        }
                    });
                }
                else {
                    listener.onAnonymousToRegisteredUserCompleted(null, exception);
                }
            }
        });
    }

    /**
     * Moves an anonymous session onto an existing account. It mirrors login but fires no trigger
     * 605 and goes through handleAnonymousLogin, which records action 502 instead of 201. The
     * caller still gets the login-success intent with justLoggedIn.
     */
    public void anonymousToExistingUser(final Context context, String emailOrPhone, String password, final OnAnonymousToExistingUserLoginListener listener) {
        mUser.anonymousUserToExistingUser(context, emailOrPhone, password, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> userNetworksList, @Nullable List<ZPZallezoModel> qualifiedZipprs,
                                                @Nullable List<String> otherZipprs, @Nullable ZPException exception) {
                if (exception != null) {
                    listener.onAnonymousToExistingUserCompleted(null, exception);
                }
                else {
                    InternalTaskCompletionListener taskCompletionListener = new InternalTaskCompletionListener() {
                        @Override
                        public void onTaskCompleted(ZPException exception) {
                            if (exception == null) {
                                Intent intent = createIntentForPostLoginSuccess(context);
                                listener.onAnonymousToExistingUserCompleted(intent, null);
                            }
                            else {
                                listener.onAnonymousToExistingUserCompleted(null, exception);
                            }
                        }
                    };

                    handleAnonymousLogin(context, userNetworksList, qualifiedZipprs, otherZipprs, taskCompletionListener);
                }
            }
        });
    }

    /**
     * Moves a cached Parse session over to the app's own user manager. The listener is called once
     * on each of the four paths: no Parse user, incomplete cached info, bridge success and bridge
     * failure. So callers can wait on it before continuing startup.
     */
    public void bridgeParseUserIfRequired(final Context context, final OnBridgeParseUserListener listener) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            // no parse user, nothing to be done
            listener.onParseUserBridged();
            return;
        }

        // check if user info is cached
        String objectId = parseUser.getObjectId();
        String sessionToken = parseUser.getSessionToken();
        // Without both the object id and the session token the cached user cannot be bridged.
        // Logging out of Parse clears it, so later calls stop at the null check above.
        if ((objectId == null) || (sessionToken == null)) {
            // some info is missing
            ParseUser.logOut();
            listener.onParseUserBridged();
            return;
        }

        // bridge the parse user with the server
        mUser.bridgeParseUser(context, new ZPUserManagerInterface.OnRestoreStateListener() {
            @Override
            public void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> userNetworksList, @Nullable List<ZPZallezoModel> qualifiedZipprs,
                                                @Nullable List<String> otherZipprs, @Nullable ZPException exception) {
                if (exception == null) {
                    // The installation is updated with the bridged user's object id before the
                    // local zipprs are deleted. Deleting them first means applyState rebuilds the
                    // zippr store from the server lists alone.
                    mUser.updateInstallation(mUser.getObjectId(), null);
                    ZPDataStoreProvider.getDefaultDataStore().deleteAllZipprs(context);
                    // Parse is logged out once bridging succeeds, so a later call finds no current
                    // Parse user and returns at the first check.
                    ParseUser.logOut();
                    // apply the restored state
                    mZallezoMgr.applyState(context, userNetworksList, qualifiedZipprs, otherZipprs, new ZPZallezoManager.ApplyStateListener() {
                        @Override
                        public void onStateApplied(ZPException exception) {
                            // Notifications are reset and then refetched. The fetch callback is
                            // empty and is not awaited, so whereAmI starts while the fetch may
                            // still be running.
                            ZPNotificationManager.getSharedInstance().reset(context);
                            ZPNotificationManager.getSharedInstance().fetchAndApplyNotificationsFromServer(context, new ZPNotificationManager.ZPFetchAndApplyNotificationsCallback() {
                                @Override
                                public void onFetchAndApplyCompleted(Exception e) {

                                }
                            });

                            // perform where am I
                            mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                                @Override
                                public void onWhereAmICompleted(String break_type, ZPException exception) {
                                    listener.onParseUserBridged();
                                }
                            });
                        }
                    });
                }
                else {
                    // On failure, local zipprs and notifications are still cleared and Parse is
                    // logged out. No retry follows, because the next call finds no Parse user.
                    ZPDataStoreProvider.getDefaultDataStore().deleteAllZipprs(context);
                    ZPNotificationManager.getSharedInstance().reset(context);
                    ParseUser.logOut();
                    listener.onParseUserBridged();
                }
            }
        });
    }

    /**
     * Local cleanup runs only after the server confirms the logout; on failure the local data and
     * preferences stay as they are. This is the only operation that checks for a null listener.
     */
    public void logout(final Context context, final OnLogoutListener listener) {
        mUser.logout(context, new ZPUserManagerInterface.OnLogoutCompletionListener() {
            @Override
            public void onLogout(ZPException exception) {
                if (exception == null) {
                    performPostLogoutOperation(context);

                    // user logged out, show login view
                    if (listener != null) {
                        Intent intent = ZPActivityFactory.createActivityIntent(context, "login");
                        listener.onLogoutCompleted(intent, null);
                    }
                }
                else if (listener != null) {
                    listener.onLogoutCompleted(null, exception);
                }
            }
        });
    }

    /**
     * Runs synchronously with no server callback. Cleanup runs at once, and the listener always
     * receives the login intent with a null exception, so it must be non-null.
     */
    public void forceLogout(final Context context, final OnForceLogoutListener listener) {
        mUser.forceLogout(context);
        performPostLogoutOperation(context);
        listener.onForceLogout(ZPActivityFactory.createActivityIntent(context, "login"), null);
    }

    /**
     * Differs from performPostLogoutOperation: it uses action 100001 and resetForMigration, and
     * does not reset the zallezo manager or the recently searched zipprs.
     */
    public void logOutWithFailedDBMigration(Context context) {
        // log out
        mUser.forceLogout(context);

        // remove all user prefs
        for (String prefKey : sUserLevelPrefs) {
            ZPPreferences.remove(prefKey);
        }

        // delete the majority of things, in this case everything
        ZPTransactions.getSharedInstance().handleAction(null, 100001, null, ZPApplication.getContext());
        ZPPicturesManager.getSharedInstance().resetForMigration(ZPApplication.getContext());
        ZPNotificationManager.getSharedInstance().reset(ZPApplication.getContext());

        // Passes a null object id, whereas the login and signup paths pass the user's own id.
        mUser.updateInstallation(null, null);

        // remove all notifications
        NotificationManager notificationManager = (NotificationManager) ZPApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so none of the departing
        // user's notifications stay on screen.
        notificationManager.cancelAll();
    }

    /**
     * Shared by logout and forceLogout. Preferences are cleared first, then action 202 is
     * recorded, then the zallezo manager, recently searched zipprs, pictures and notifications are
     * reset.
     */
    private void performPostLogoutOperation(Context context) {
        Log.d("UserOnboard", "performPostLogoutOperation");

        // remove all user prefs
        for (String prefKey : sUserLevelPrefs) {
            ZPPreferences.remove(prefKey);
        }

        ZPTransactions.getSharedInstance().handleAction(null, 202, null, context);

        // delete the majority of things
        ZPZallezoManager.getSharedInstance().reset();
        // Only the recently searched zipprs are deleted from the data store here; other zipprs go
        // through ZPZallezoManager.reset().
        ZPDataStoreProvider.getDefaultDataStore().deleteAllRecentlySearchedZipprs(context);
        ZPPicturesManager.getSharedInstance().reset(ZPApplication.getContext());
        ZPNotificationManager.getSharedInstance().reset(ZPApplication.getContext());

        // remove all notifications
        NotificationManager notificationManager = (NotificationManager) ZPApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Finishes an email or phone login once the server has returned the restored lists. It sets
     * the crash-reporter identity, refreshes the installation, records action 201, applies the
     * lists through the zallezo manager and then runs the post-apply steps.
     */
    private void handleUserLogin(final Context context, List<ZPZallezoModel> userNetworksList,
                                 List<ZPZallezoModel> qualifiedZipprs, List<String> otherZipprs,
                                 final InternalTaskCompletionListener completionListener) {
        BugSenseHandler.setUserIdentifier(mUser.getUserId());
        // The stored updateInstallation preference is cleared just before updateInstallation is
        // called with the logged-in user's object id.
        ZPPreferences.remove("updateInstallation");
        mUser.updateInstallation(mUser.getObjectId(), null);

        ZPTransactions.getSharedInstance().handleAction(null, 201, null, context);
        ZPPreferences.putBoolean("key.firstTime", false);
        ZPPreferences.putBoolean("isUserInfoUpdatedToAppVirality", true);

        // update the state
        mZallezoMgr.applyState(context, userNetworksList, qualifiedZipprs, otherZipprs, new ZPZallezoManager.ApplyStateListener() {
            @Override
            public void onStateApplied(ZPException exception) {
                // Runs after applyState reports back, whatever exception it carries, so the
                // verification email and notification refresh happen even if applying state
                // failed.
                if (!mUser.isEmailVerified()) {
                    mUser.sendVerificationEmail(context);
                }

                ZPNotificationManager.getSharedInstance().reset(context);
                ZPNotificationManager.getSharedInstance().fetchAndApplyNotificationsFromServer(context, new ZPNotificationManager.ZPFetchAndApplyNotificationsCallback() {
                    @Override
                    public void onFetchAndApplyCompleted(Exception e) {

                    }
                });

                // perform where am I
                mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                    @Override
                    public void onWhereAmICompleted(String break_type, ZPException exception) {
                        // Completion is always reported with a null exception once whereAmI
                        // returns, so the caller's success branch builds the homescreen intent.
                        completionListener.onTaskCompleted(null);
                    }
                });
            }
        });
    }

    /**
     * Same sequence as handleUserLogin; the only difference is that it records action 502 instead
     * of 201, which marks the login as coming from an anonymous session.
     */
    private void handleAnonymousLogin(final Context context, List<ZPZallezoModel> userNetworksList,
                                 List<ZPZallezoModel> qualifiedZipprs, List<String> otherZipprs,
                                 final InternalTaskCompletionListener completionListener) {
        BugSenseHandler.setUserIdentifier(mUser.getUserId());
        ZPPreferences.remove("updateInstallation");
        mUser.updateInstallation(mUser.getObjectId(), null);

        ZPTransactions.getSharedInstance().handleAction(null, 502, null, context);
        ZPPreferences.putBoolean("key.firstTime", false);
        ZPPreferences.putBoolean("isUserInfoUpdatedToAppVirality", true);

        // update the state
        mZallezoMgr.applyState(context, userNetworksList, qualifiedZipprs, otherZipprs, new ZPZallezoManager.ApplyStateListener() {
            @Override
            public void onStateApplied(ZPException exception) {
                if (!mUser.isEmailVerified()) {
                    mUser.sendVerificationEmail(context);
                }

                ZPNotificationManager.getSharedInstance().reset(context);
                // As in handleUserLogin, the notification fetch result is ignored and whereAmI
                // does not wait for it.
                ZPNotificationManager.getSharedInstance().fetchAndApplyNotificationsFromServer(context, new ZPNotificationManager.ZPFetchAndApplyNotificationsCallback() {
                    @Override
                    public void onFetchAndApplyCompleted(Exception e) {

                    }
                });

                // perform where am I
                mUser.whereAmI(context, new ZPUserManagerInterface.OnWhereAmICallback() {
                    @Override
                    public void onWhereAmICompleted(String break_type, ZPException exception) {
                        // Reports success without looking at the whereAmI exception, matching
                        // handleUserLogin.
                        completionListener.onTaskCompleted(null);
                    }
                });
            }
        });
    }

    /**
     * Used by login, loginWithPhone and anonymousToExistingUser. It is the only builder that adds
     * the justLoggedIn extra, which lets the homescreen tell a fresh login from other arrivals.
     */
    private Intent createIntentForPostLoginSuccess(Context context) {
        Intent intent = ZPActivityFactory.createActivityIntent(context,
                                                               "homescreen");
        intent.setAction("com.zallezo.action.login");
        intent.putExtra("justLoggedIn", true);
        return intent;
    }

    private Intent createIntentForPostSignupSuccess(Context context) {
        Intent intent = ZPActivityFactory.createActivityIntent(context,
                "homescreen");
        // Each success builder targets the same homescreen and differs only in its action string,
        // which identifies the flow that produced it: login, signup, anonsignup or skip.
        intent.setAction("com.zallezo.action.signup");
        return intent;
    }

    private Intent createIntentForPostAnonSignupSuccess(Context context) {
        Intent intent = ZPActivityFactory.createActivityIntent(context,
                "homescreen");
        intent.setAction("com.zallezo.action.anonsignup");
        return intent;
    }

    private Intent createIntentForPostCreateAnonSuccess(Context context) {
        Intent intent = ZPActivityFactory.createActivityIntent(context,
                "homescreen");
        // The skip action marks arrival through createAnonymousUser, where no account details were
        // entered.
        intent.setAction("com.zallezo.action.skip");
        return intent;
    }
}
