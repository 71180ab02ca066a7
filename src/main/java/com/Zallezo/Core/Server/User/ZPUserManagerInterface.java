package com.Zallezo.Core.Server.User;

import android.content.Context;
import android.support.annotation.Nullable;

import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Model.ZPZallezoModel;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Contract for the current user's session, account and profile calls. Asynchronous calls report
 * failure through a ZPException passed to their listener.
 */
public interface ZPUserManagerInterface {

    /**
     * Returns previously stored user session
     *
     * @return If user is previously logged-in, will return user , else null
     */
    ZPUserManagerInterface getCurrentUser();


    void logout(Context context);

    /**
     * Same as logout(Context), but reports the outcome to the listener.
     */
    void logout(Context context, OnLogoutCompletionListener listener);

    /**
     * newUserInfo supplies its field map. The listener's error is marked nullable, so handlers
     * must check it.
     */
    void signup(Context context, ZPNewUserInfo newUserInfo, OnSignupListener listener);

    /**
     * Reports through the same OnSignupListener as signup, so one handler can serve both paths.
     */
    void createAnonymousUser(Context context, OnSignupListener listener);


    void initializeUser(Context context);

    /**
     * Send anonymous user data to server to add to an existing user account.
     *
     * @param context
     * @param listener
     */
    void anonymousUserToExistingUser(Context context, String username, String password, final OnRestoreStateListener listener);


    /**
     * Registers the anonymous user with the provided new user details.
     *
     * @param context
     * @param listener
     */
    void anonymousUserToRegisteredUser(Context context, ZPNewUserInfo zPNewUserInfo, final OnSignupListener listener);


    /**
     * The response string arrives with any error. The where-am-I city below differs from getCity,
     * which holds the city the user entered.
     */
    void whereAmI(Context context, final OnWhereAmICallback listener);


    boolean isWhereAmICityAvailable();


    String getWhereAmICity();


    /**
     * Returns user entered location
     *
     * @return
     */
    String getCity();


    void setCity(String city);//Where user enters the city

    void setCityAndSaveToServer(Context context, String city);//Where user enters the city and we save it on server

    /**
     * Force logout without server acknowledgement
     *
     * @param context
     */
    void forceLogout(Context context);

    /**
     * Change password
     *
     * @param context
     * @param oldPassword
     * @param newPassword
     * @param listener
     */
    void changePassword(Context context, String oldPassword, String newPassword, OnChangePasswordListener listener);

    /**
     * Initiates Forgot Password process with provided email.
     *
     * @param context
     * @param email
     * @param listener
     */
    void forgotPasswordWithEmail(Context context, String email, OnForgotPasswordListener listener);

    /**
     * Initiates Forgot Password process with provided phone.
     *
     * @param context
     * @param phone
     * @param countryCode
     * @param listener
     */
    void forgotPasswordWithPhone(Context context, String phone, String countryCode, OnForgotPasswordListener listener);

    /**
     * Change email
     *
     * @param context
     * @param newEmail
     * @param skipEmailVerification Do not send emailVerification link when user changes Email
     * @param listener
     */
    void changeEmail(Context context, String newEmail, Boolean skipEmailVerification, OnChangeEmailListener listener);

    /**
     * Uses OnRestoreStateListener, as loginWithPhone and anonymousUserToExistingUser do, so a
     * login also delivers received, favourite and deleted zallezo lists.
     */
    void login(Context context, String username, String password, final OnRestoreStateListener listener);

    /**
     * Login to zallezo with user provided phoneNo & countryCode.
     *
     * @param context
     * @param phoneNo
     * @param countryCode
     * @param otp
     * @param listener
     */
    void loginWithPhone(Context context, String phoneNo, String countryCode, String otp, final OnRestoreStateListener listener);

    /**
     * The listener gets the user together with any error.
     */
    void saveUser(Context context, OnSaveUserListener listener);

    /**
     * Fetches logged user and saves in locally.
     *
     * @param listener
     */
    void fetchUser(Context context, OnFetchUserListener listener);

    /**
     * Fetches the email verification status of the current user asynchronously
     */
    void fetchEmailVerificationStatus(Context context, final OnFetchUserListener listener);

    /**
     * Checks if new user or not.
     */
    boolean isNew();

    boolean isAnonymous();


    boolean isAuthenticated();

    /**
     * Returns the objectID of logged in user
     *
     * @return
     */
    String getObjectId();


    String getReferralCode();

    /**
     * Returns the current users display name
     *
     * @return
     */
    String getDisplayName();

    /**
     * Sets the current users display name
     *
     * @param displayName
     */
    void setDisplayName(String displayName);

    /**
     * Returns the logged in user's current Email ID
     *
     * @return
     */

    String getEmailID();

    /**
     * fetches all relevant details on the appearance of the app.
     *
     * @param context
     * @param onRestoreStateListener
     */
    void restoreState(Context context, OnRestoreStateListener onRestoreStateListener);

    String getCountryCode();

    void setCountryCode(String countryCode);

    void fetchReferralBalance(Context context, final OnFetchBalanceListener listener);

    void sendFeedback(Context context, String title, String messageContent, OnSendFeedbackCompletionListener listener);

    int getZallezoPoints();

    boolean isEmailVerified();

    String getUserId();

    String getSessionToken();

    /**
     * Both arguments may be null, so an implementation must accept either one missing.
     */
    void updateInstallation(@Nullable String deviceToken, @Nullable LatLng location);

    void sendVerificationEmail(Context context);

    void createInstallation(Context context);

    void bridgeParseUser(Context context, OnRestoreStateListener listener);

    interface OnLogoutCompletionListener {
        void onLogout(ZPException exception);
    }

    interface OnSignupListener {
        void onSignupPerformed(@Nullable ZPException err);
    }

    interface OnChangePasswordListener {
        void onPasswordChanged(ZPException err);
    }

    interface OnForgotPasswordListener {
        void onForgotPasswordProcedureInitiated(ZPException err);
    }

    interface OnChangeEmailListener {
        void onEmailChanged(ZPException err);
    }

    /**
     * Both save and fetch hand back the user as this interface, alongside the error.
     */
    interface OnSaveUserListener {
        void onUserSaved(ZPUserManagerInterface user, ZPException err);
    }

    interface OnFetchUserListener {
        void onUserFetched(ZPUserManagerInterface user, ZPException err);
    }

    /**
     * Every argument is nullable, including all three lists, so each must be null-checked before
     * use.
     */
    interface OnRestoreStateListener {
        void onRestoreStateCompleted(@Nullable List<ZPZallezoModel> recievedZipprs, @Nullable List<ZPZallezoModel> favouriteZipprs,
                                     @Nullable List<String> deletedZallezoList, @Nullable ZPException err);
    }

    /**
     * balance is a boxed Integer. Unboxing it directly throws if it is null.
     */
    interface OnFetchBalanceListener {
        void onReferralBalanceFetched(Integer balance, ZPException err);
    }

    interface OnSendFeedbackCompletionListener {
        void onRequestCompleted(ZPException exception);
    }

    interface OnWhereAmICallback {
        void onWhereAmICompleted(String response, ZPException err);
    }
}
