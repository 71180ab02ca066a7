/*
 * Keeps the signed-in user's session token and user JSON for a REST server, in memory and in
 * preferences, and performs signup, login, profile, password, email, logout and location requests
 * against it. Every server response that carries a token and user is funnelled through
 * handleOnBoardingUserResponse, which sets the token (preference plus API header) and then
 * replaces the stored user JSON. initializeUser must run before any method that uses mHttpClient
 * or mUserInfo, since it is the first place either is assigned. Parse is used alongside for push
 * installations and for bridging an existing Parse user to this server.
 */
package com.Zallezo.Core.Server.User;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.CityFinder.ZPUserCityFinder;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPEndPoints;
import com.Zallezo.Common.ZPJSONHandler;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpApiClientInterface;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.Zallezo.Core.Server.ZPZippprServerConverter;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.google.android.gms.maps.model.LatLng;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPUserManagerZallezoServerImpl implements ZPUserManagerInterface {

    private static final String TAG = "ZPUserManager";
    /**
     * Read once when the class loads. initializeUser, createInstallation and dumpState call
     * isDebugMode again instead of using this.
     */
    private static final boolean DEBUG = ZPBuildConfig.isDebugMode();

    /**
     * Preference keys for the persisted user JSON and token. initializeUser only restores the user
     * when both keys hold non-empty values.
     */
    static String userInfoPrefKey = "com.zallezo.user.info";
    static String sessionTokenPrefKey = "com.zallezo.user.sessiontoken";

    private ZPHttpApiClientInterface mHttpClient;

    /**
     * Used both as the HTTP header name sent with each request and as the JSON key under which
     * responses carry the session token (see handleOnBoardingUserResponse and changePassword).
     */
    static String sessionTokenHeader = "x-zallezo-sessiontoken";
    /**
     * A null or empty value means signed out; isAuthenticated looks only at this field.
     */
    private String mSessionToken;
    /**
     * Replaced with a new handler by handleUpdatedUser whenever a full user arrives, and cleared
     * in place on logout.
     */
    private ZPJSONHandler mUserInfo;

    /**
     * Keeps a second initializeUser call from re-reading preferences over the in-memory state; it
     * is never set back to false, even by logout.
     */
    private Boolean mIsInitialized = false;
    /**
     * Set true only by a successful signup and reset by handleDeviceLogout. It is not persisted,
     * so it reads false after the process restarts.
     */
    private Boolean mIsNew = false;
    /**
     * Cache for getWhereAmICity; once set it is returned without re-reading preferences.
     */
    private String mWhereAmICity;

    private static ZPUserManagerZallezoServerImpl sZallezoServerUser;
    /**
     * Creates the instance on first call. getCurrentUser returns the same static field, so it
     * stays null until this has run.
     */
    public static ZPUserManagerInterface getSharedInstance(){
        if(sZallezoServerUser == null) {
            sZallezoServerUser = new ZPUserManagerZallezoServerImpl();
        }

        return sZallezoServerUser;
    }

    private static ArrayList<String> sWhiteListKeys;

    /**
     * Keys that saveUser is allowed to send; any other user field is never pushed to the server
     * from here. The list is built lazily on first call.
     */
    public static ArrayList<String> getWhiteListKeys() {
        if (sWhiteListKeys == null) {
            sWhiteListKeys = new ArrayList<String>();
            sWhiteListKeys.add("name");
            sWhiteListKeys.add("city");
            sWhiteListKeys.add("countrycode");
        }
        return sWhiteListKeys;
    }

    /**
     * Every local setter goes through here, so each change rewrites the whole user JSON into
     * preferences at once, but nothing is sent to the server until saveUser runs.
     */
    private void put(String key, Object value) {
        mUserInfo.put(key, value);
        handleUpdatedUser(mUserInfo.getData());
    }

    private Object get(String key) {
        return mUserInfo.getJSONObject(key);
    }

    private String getString(String key) {
        return mUserInfo.getString(key);
    }

    private Boolean getBoolean(String key) {
        return mUserInfo.getBoolean(key);
    }

    private int getInt(String key) {
        return mUserInfo.getInt(key);
    }

    /**
     * Restores the token and user from preferences on first call only. Parse setup and the debug
     * dump run on every call.
     */
    @Override
    public void initializeUser(Context context) {

        if (ZPBuildConfig.isDebugMode()) {
            Log.d(TAG, "Running in DEBUG mode");
        } else {
            Log.d(TAG, "Running in PROD mode");
        }

        if (mIsInitialized == false) {
            mHttpClient = ZPHttpClientProvider.getHttpClient();
            mSessionToken = readSecure(sessionTokenPrefKey);
            // The header is set even when no token is stored, so requests then go out with a null
            // token value.
            mHttpClient.setApiHeader(sessionTokenHeader, mSessionToken);
            String userInfoStr = readSecure(userInfoPrefKey);
            // A stored user without a token is discarded: for example a saved user JSON with an
            // empty token starts the app with an empty handler.
            if (TextUtils.isEmpty(mSessionToken) || TextUtils.isEmpty(userInfoStr) ) {
                mUserInfo = new ZPJSONHandler();
            } else {
                try {
                    mUserInfo = new ZPJSONHandler(userInfoStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Corrupt stored user JSON stops initialization with an unchecked exception,
                    // and mIsInitialized stays false.
                    throw new RuntimeException(e);
                }
            }
            mIsInitialized = true;
        }

        // Outside the mIsInitialized guard, so Parse is initialized again on each initializeUser
        // call.
        initializeParseForLegacySupport();
        dumpState("initializeUser");
    }

    @Override
    public ZPUserManagerInterface getCurrentUser() {
        return sZallezoServerUser;
    }

    @Override
    public String getSessionToken() { return mSessionToken; }

    @Override
    public String getObjectId() {return getString("_id");}

    @Override
    public String getUserId() { return getString("username");}

    @Override
    public String getDisplayName() { return getString("name");}

    /**
     * Local change only; it reaches the server on the next saveUser because "name" is on the white
     * list.
     */
    @Override
    public void setDisplayName(String displayName) {put("name",displayName);}

    @Override
    public String getEmailID() {
        return getString("email");
    }

    /**
     * Two puts, so the user JSON is written to preferences twice; username is kept identical to
     * the email.
     */
    private void setEmailID(String emailId) {
        put("username", emailId);
        put("email", emailId);
    }

    @Override
    public String getReferralCode() { return getString("ref_code");}

    @Override
    public int getZallezoPoints() { return getInt("points");}

    /**
     * Local only until saveUser; "countrycode" is white-listed, so it is sent then.
     */
    @Override
    public void setCountryCode(String countryCodeISO) { put("countrycode",countryCodeISO); }

    @Override
    public String getCountryCode() { return getString("countrycode");}

    @Override
    public String getCity() { return getString("city");}

    @Override
    public void setCity(String cityName) { put("city",cityName); }

    @Override
    public void setCityAndSaveToServer(Context context, String cityName){
        put("city",cityName);
        saveUser(context, null);
    }

    @Override
    public String getWhereAmICity() {
        if(mWhereAmICity != null){
            return mWhereAmICity;
        }

        if(ZPPreferences.contains("com.zallezo.whereamiresult")){
            try {
                JSONObject whereAmIObject = new JSONObject(ZPPreferences.getString("com.zallezo.whereamiresult"));
                mWhereAmICity = whereAmIObject.getString("city");
                return mWhereAmICity;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        else{
            return null;
        }
    }

    @Override
    public boolean isWhereAmICityAvailable() { return getWhereAmICity() != null; }

    /**
     * Paths relative to the HTTP client's base. UpdateUser is the same path as Users and is used
     * with GET by fetchUser and PUT by saveUser; ForgotPassword serves both the email and phone
     * variants.
     */
    interface ZPUserRoutes {
        String Users = "/users";
        String UpdateUser = Users;
        String RestoreState = Users + "/restore";
        String CreateAnonymousUser = Users + "/createAnonymous";
        String AnonymousToRegistered = Users + "/anonymousToRegistered";
        String AnonymousToExisting = Users + "/anonymousToExisting";
        String Register = Users + "/register";
        String Login = Users + "/login";
        String LoginWithPhone = Users + "/loginWithPhone";
        String Logout = Users + "/logout";
        String BridgeParseUser = Users + "/bridgeFromParse";
        String ChangePassword = Users + "/changePassword";
        String ForgotPassword = Users + "/forgotPassword";
        String ChangeEmail = Users + "/changeEmail";
        //Note: Resend maps to a call to change email with the same existing email id.

        String WhereAmI = "/app/whereami";
        String Feedback = "/app/feedback";
    }

    @Override
    public void signup(Context context, final ZPNewUserInfo userInfo, @Nullable final OnSignupListener listener) {
        // The whole ZPNewUserInfo map is sent. A success stores the returned token and user
        // through handleOnBoardingUserResponse.
        mHttpClient.post(context, ZPUserRoutes.Register, userInfo.getAsMap(), new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                // Set the new user.
                mIsNew = true;
                handleOnBoardingUserResponse((JSONObject) object);
                if (listener != null) {
                    listener.onSignupPerformed(null); // Success
                }
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onSignupPerformed(exception); // Failure
                }
            }
        });
    }

    @Override
    public void login(Context context, final String userName, final String password,
                      final OnRestoreStateListener listener) {
        // Success goes through handleRestoreStateResponse, which stores the token and user and
        // then hands the personal, received and favourite zipprs to the listener.
        mHttpClient.post(context, ZPUserRoutes.Login, new HashMap<String, Object>() {{
            put("username", userName);
            put("password", password);
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        handleRestoreStateResponse((JSONObject) object, listener);
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            // On failure the three restore-state lists are passed as null, and the
                            // local session is left as it was.
                            listener.onRestoreStateCompleted(null, null, null, exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void loginWithPhone(Context context, final String phone, final String countryCodeISO, final String password,
                               final OnRestoreStateListener listener) {
        // Same flow as login, with phone number and ISO country code as the identity instead of
        // username.
        mHttpClient.post(context, ZPUserRoutes.LoginWithPhone, new HashMap<String, Object>() {{
            put("phone_number", phone);
            put("countrycode", countryCodeISO);
            put("password", password);
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        handleRestoreStateResponse((JSONObject) object, listener);
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onRestoreStateCompleted(null, null, null, exception); // Failure
                        }
                    }
                });
    }

    @Override
    public boolean isAuthenticated() { return !TextUtils.isEmpty(mSessionToken); }

    @Override
    public boolean isAnonymous() {
        // Anonymous is signalled only by the exact string "anonymous_user" in "authdata"; a
        // missing or empty value counts as not anonymous.
        String authData = getString("authdata");
        if (TextUtils.isEmpty(authData)) { return false; }
        return authData.equals("anonymous_user");
    }

    @Override
    public boolean isNew() {
        return mIsNew;
    }

    @Override
    public boolean isEmailVerified() {
        return getBoolean("email_verified");
    }

    @Override
    public void createAnonymousUser(Context context, @Nullable final OnSignupListener listener) {
        // Sends an empty body. A success stores token and user like signup, but leaves mIsNew
        // unchanged.
        mHttpClient.post(context, ZPUserRoutes.CreateAnonymousUser, new HashMap<String, Object>(), new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
               handleOnBoardingUserResponse((JSONObject) object);
                if (listener != null) {
                    listener.onSignupPerformed(null); // Success
                }
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onSignupPerformed(exception); // Failure
                }
            }
        });
    }

    @Override
    public void anonymousUserToRegisteredUser(Context context, final ZPNewUserInfo userInfo, @Nullable final OnSignupListener listener) {
        // Only these four fields are sent, whatever else userInfo holds.
        mHttpClient.post(context, ZPUserRoutes.AnonymousToRegistered, new HashMap<String, Object>() {{
            put("username", userInfo.getUserName());
            put("password", userInfo.getPassword());
            put("name", userInfo.getDisplayName());
            put("email_verified", userInfo.isEmailVerified());

            // Note: If caller is passing anything else, its not handled right now.
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        // Only the "user" object is taken from the response; the current session
                        // token is kept as it was.
                        ZPJSONHandler handler = new ZPJSONHandler((JSONObject)object);
                        handleUpdatedUser(handler.getJSONObject("user"));
                        if (listener != null) {
                            listener.onSignupPerformed(null); // Success
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onSignupPerformed(exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void anonymousUserToExistingUser(Context context, final String userName, final String password,
                                            @Nullable final OnRestoreStateListener listener) {
        // Signs the anonymous session into an existing account. Success is handled as a restore
        // state, so the token and user are replaced with those of that account.
        mHttpClient.post(context, ZPUserRoutes.AnonymousToExisting, new HashMap<String, Object>() {{
            put("username", userName);
            put("password", password);

            // Note: If caller is passing anything else, its not handled right now.
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        handleRestoreStateResponse((JSONObject) object, listener);
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onRestoreStateCompleted(null, null, null, exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void fetchUser(Context context, @Nullable OnFetchUserListener listener) {
        if (DEBUG) { Log.d(TAG, "fetchUser(context,listener)"); }
        fetchUser(context, null, listener);
    }

    @Override
    public void fetchEmailVerificationStatus(Context context, @Nullable OnFetchUserListener listener) {
        if (DEBUG) { Log.d(TAG, "fetchEmailVerificationStatus"); }
        // Partial fetch of one field, merged into the stored user without dropping the other keys.
        fetchUser(context, Collections.singletonList("email_verified"), listener);
    }

    /**
     * With fields given, the request carries a single "fields" parameter joined by commas, for
     * example ["email_verified", "points"] becomes "email_verified,points"; with null fields it
     * sends no parameters.
     */
    private void fetchUser(Context context, @Nullable final List<String> fields, @Nullable final OnFetchUserListener listener) {
        if (DEBUG) { Log.d(TAG, "fetchUser: " + fields); }
        HashMap<String, Object> fetchParams = new HashMap<>();
        if (fields != null) {
            final String fieldsStr = TextUtils.join(",", fields);
            fetchParams = new HashMap<String, Object>() {{
                put("fields", fieldsStr);
            }};
        }
        mHttpClient.get(context, ZPUserRoutes.UpdateUser, fetchParams, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                if (fields == null) {
                    // The response is taken as the complete user object and replaces mUserInfo
                    // wholesale.
                    handleUpdatedUser((JSONObject) object);
                    if (listener != null) {
                        listener.onUserFetched(getCurrentUser(), null); // Success
                    }
                } else {
                    // Partial response: each top-level key is merged with put, so {"points": 40}
                    // updates points, keeps every other field, and rewrites preferences once per
                    // key.
                    ZPJSONHandler handler = new ZPJSONHandler((JSONObject) object);
                    for (Iterator<String> it = handler.getData().keys(); it.hasNext(); ) {
                        String keypath = it.next();
                        put(keypath, handler.getObjectForKeyPath(keypath));
                    }
                    if (listener != null) {
                        listener.onUserFetched(getCurrentUser(), null); // Success.
                    }
                }
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    // The listener still receives the current user on failure, holding whatever
                    // was stored before the call.
                    listener.onUserFetched(getCurrentUser(), exception); // Failure
                }
            }
        });
    }

    @Override
    public void saveUser(Context context, @Nullable final OnSaveUserListener listener){
        Iterator<String> it = mUserInfo.getData().keys();
        HashMap<String, Object> userUpdates = new HashMap<>();
        while (it.hasNext()) {
            String keyPath = it.next();
            if (getWhiteListKeys().contains(keyPath)) {
                userUpdates.put(keyPath, mUserInfo.getObjectForKeyPath(keyPath));
            }
        }
        mHttpClient.put(context, ZPUserRoutes.UpdateUser, userUpdates, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onUserSaved(getCurrentUser(), null); // Success
                }
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onUserSaved(getCurrentUser(), exception); // Failure
                }
            }
        });
    }

    @Override
    public void changePassword(Context context, final String oldPassword, final String newPassword, @Nullable final OnChangePasswordListener listener) {
        // confirm_password is filled with the new password, so the caller supplies it once.
        mHttpClient.post(context, ZPUserRoutes.ChangePassword, new HashMap<String, Object>() {{
            put("old_password", oldPassword);
            put("new_password", newPassword);
            put("confirm_password", newPassword);
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        ZPJSONHandler handler = new ZPJSONHandler((JSONObject)object);
                        // The server issues a new token on success; storing it and updating the
                        // API header makes every later request use the new session.
                        String newSessionToken = handler.getString(sessionTokenHeader);
                        handleUpdatedSessionToken(newSessionToken);
                        if (listener != null) {
                            listener.onPasswordChanged(null); // Success
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onPasswordChanged(exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void forgotPasswordWithEmail(Context context, final String emailID, @Nullable final OnForgotPasswordListener listener) {
         // No local state changes on either outcome; the listener only learns whether the server
         // accepted the request.
         mHttpClient.post(context, ZPUserRoutes.ForgotPassword, new HashMap<String, Object>() {{
             put("email", emailID);
         }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onForgotPasswordProcedureInitiated(null); // Success
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onForgotPasswordProcedureInitiated(exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void forgotPasswordWithPhone(Context context, final String countryCodeISO, final String phone, @Nullable final OnForgotPasswordListener listener) {
        // Same route as the email variant; the server tells the two apart by the body keys.
        mHttpClient.post(context, ZPUserRoutes.ForgotPassword, new HashMap<String, Object>() {{
            put("countrycode", countryCodeISO);
            put("phone_number", phone);
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onForgotPasswordProcedureInitiated(null); // Success
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onForgotPasswordProcedureInitiated(exception); // Failure
                        }
                    }
                });
    }


    @Override
    public void changeEmail(Context context,final String emailID, final Boolean isEmailVerified,final OnChangeEmailListener listener) {
        mHttpClient.post(context, ZPUserRoutes.ChangeEmail, new HashMap<String, Object>() {{
            put("email", emailID);
            put("email_verified", isEmailVerified);
            put("send_verification", !isEmailVerified);
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        ZPJSONHandler handler = new ZPJSONHandler((JSONObject) object);
                        // The stored email, username and verification flag are taken from the
                        // server's reply, not from the arguments, and each put writes preferences
                        // again.
                        setEmailID(handler.getString("email"));
                        put("email_verified", handler.getBoolean("email_verified"));
                        if (listener != null) {
                            listener.onEmailChanged(null); // Success
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onEmailChanged(exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void sendVerificationEmail(Context context) {
        // Resending is a change to the same address marked unverified, which triggers
        // send_verification; no listener is attached, so the outcome is not reported.
        changeEmail(context, getEmailID(), false,null);
    }

    @Override
    public void restoreState(Context context, @Nullable final OnRestoreStateListener listener) {
        // Relies on the session header already set on the client; success replaces the token and
        // user just as login does.
        mHttpClient.get(context, ZPUserRoutes.RestoreState, new HashMap<String, Object>(), new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                handleRestoreStateResponse((JSONObject) object, listener);
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onRestoreStateCompleted(null, null, null, exception); // Failure
                }
            }
        });
    }

    @Override
    public void logout(Context context, @Nullable final OnLogoutCompletionListener listener) {
        ZPZallezoManager zallezoManager = ZPZallezoManager.getSharedInstance();
        List<String> recentsCodes = zallezoManager.getZallezoCodesByType(ZPConstants.Types.RecentZallezo);
        final JSONArray recentZipprsArray = new JSONArray();
        for (String code : recentsCodes) {
            ZPZallezoModel zallezoModel = zallezoManager.getModel(code);
            JSONObject zallezoObject = new JSONObject();
            try {
                zallezoObject.put("zallezo_code", code);
                zallezoObject.put("title", zallezoModel.getTitle());
                recentZipprsArray.put(zallezoObject);
            } catch (JSONException e) {
                if (listener != null) {
                    listener.onLogout(new ZPException(-1, "JSONException" , e));
                }
                e.printStackTrace();
            }
        }

        List<String> favoritesCodes = zallezoManager.getZallezoCodesByType(ZPConstants.Types.FavoriteZallezo);
        final JSONObject favoritesObject = new JSONObject();
        try {
            // Favourites are sent as an object wrapping the code array, for example
            // {"zallezo_codes": ["C1", "C2"]}.
            favoritesObject.put("zallezo_codes", new JSONArray(favoritesCodes));
        } catch (JSONException e) {
            if (listener != null) {
                listener.onLogout(new ZPException(-1, "JSONException", e));
            }
            e.printStackTrace();
        }

        final JSONObject subscriptions = new JSONObject();
        try {
            // The resulting body looks like {"subscriptions": {"received": [{"zallezo_code": "C1",
            // "title": "Home"}], "favorites": {"zallezo_codes": ["C1"]}}}.
            subscriptions.put("received", recentZipprsArray);
            subscriptions.put("favorites", favoritesObject);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onLogout(new ZPException(-1, "JSONException", e));
            }
            e.printStackTrace();
        }

        mHttpClient.post(context, ZPUserRoutes.Logout, new HashMap<String, Object>() {{
            put("subscriptions", subscriptions);

            // The Parse installation id is added only when an installation with an object id
            // exists.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if (installation != null) {
                String installationId = installation.getObjectId();
                if (installationId != null) {
                    put("installation_objectid", installationId);
                }
            }
        }},
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        // Completely clear all state....
                        handleDeviceLogout();
                        if (listener != null) {
                            listener.onLogout(null); // Success.
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        // On failure the session token and user stay in place, so the device
                        // remains signed in.
                        if (listener != null) {
                            listener.onLogout(exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void logout(Context context) {
       // Same request with no listener, so its outcome is not reported.
       logout(context, null);
    }

    @Override
    public void forceLogout(Context context) {
        // Clears local session state without contacting the server, so the server is never told
        // about the logout or about the device's subscriptions.
        handleDeviceLogout();
    }

    @Override
    public void whereAmI(final Context context, @Nullable final OnWhereAmICallback listener) {
        mHttpClient.get(context,
                ZPUserRoutes.WhereAmI, new HashMap<String, Object>(),
                new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        ZPJSONHandler handler = new ZPJSONHandler((JSONObject) object);

                        // Save the where am i response in user preference
                        ZPPreferences.putString("com.zallezo.whereamiresult", handler.getData().toString());

                        // pick the best possible city from users city list and save it in user preference
                        ZPUserCityFinder cityFinder = new ZPUserCityFinder();
                        String bestPossibleCity = cityFinder.matchTopCityFromUserCity(handler.getString("city"));
                        String countryCode = ZPPreferences.getString("countryCode");
                        // The country code is set before setCityAndSaveToServer so that the same
                        // save request carries it; with no matching city it stays local until a
                        // later saveUser.
                        if(!TextUtils.isEmpty(countryCode)){
                            setCountryCode(countryCode);
                        }
                        if(bestPossibleCity != null) {
                            setCityAndSaveToServer(context, bestPossibleCity);
                        }

                        if (listener != null) {
                            // The listener receives the raw city from the server, not the matched
                            // city that may have been saved.
                            listener.onWhereAmICompleted(handler.getString("city"), null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        if (listener != null) {
                            listener.onWhereAmICompleted(null, exception); // Failure
                        }
                    }
                });
    }

    @Override
    public void fetchReferralBalance(Context context, @Nullable final OnFetchBalanceListener listener) {
        if (DEBUG) { Log.d(TAG, "fetchReferralBalance : "); }
        fetchUser(context, Collections.singletonList("points"), new OnFetchUserListener() {
            @Override
            public void onUserFetched(ZPUserManagerInterface user, ZPException exception) {
                if (listener != null) {
                    listener.onReferralBalanceFetched(user.getZallezoPoints(), exception);
                }
            }
        });
    }

    @Override
    public void sendFeedback(Context context, final String emailId, final String feedback, final OnSendFeedbackCompletionListener listener) {
        mHttpClient.post(context,
                ZPUserRoutes.Feedback, new HashMap<String, Object>() {{put("email", emailId);
                    put("feedback", feedback);}
                }, new ZPRequestCompletedCallback() {
                    @Override
                    public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                        listener.onRequestCompleted(null); // Success.
                    }

                    @Override
                    public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                        listener.onRequestCompleted(exception); // Failure
                    }
                });
    }

    @Override
    public void bridgeParseUser(Context context, @Nullable final OnRestoreStateListener listener) {
        // A current Parse user is required, since its object id and session token are read
        // directly. The shared client is fetched from the provider rather than from mHttpClient.
        final ParseUser parseUser = ParseUser.getCurrentUser();
        final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        ZPHttpClientProvider.getHttpClient().post(context, ZPUserRoutes.BridgeParseUser, new HashMap<String, Object>() {{
            put("parse_user_objectid", parseUser.getObjectId());
            put("parse_session_token", parseUser.getSessionToken());
            if (parseInstallation != null && parseInstallation.getObjectId() != null) {
                put("parse_installation_objectid", parseInstallation.getObjectId());
            }
        }}, new ZPRequestCompletedCallback() {
            @Override
            public void onSuccess(@NonNull Object object, @NonNull HashMap<String, Object> headers) {
                // A successful bridge is handled like a login: this server's token and user
                // replace the local ones.
                handleRestoreStateResponse((JSONObject) object, listener);
            }

            @Override
            public void onFailure(@NonNull ZPException exception, @NonNull HashMap<String, Object> headers) {
                if (listener != null) {
                    listener.onRestoreStateCompleted(null, null, null, exception); // failure.
                }
            }
        });
    }

    @Override
    public void createInstallation(Context context) {
        if (ZPPreferences.getBoolean("registerForPushNotifications")) {
            return;
        }

        // The debug build subscribes to the "test" channel; other builds use the empty channel
        // name.
        ParsePush.subscribeInBackground(ZPBuildConfig.isDebugMode() ? "test" : "", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d(TAG, "Push registration success.");
                    ZPPreferences.putBoolean("registerForPushNotifications", true);
                } else {
                    Log.d(TAG, "Push registration failed.");
                    if (e.getMessage() != null) {
                        Log.d(TAG, e.getMessage());
                    }
                    ZPPreferences.putBoolean("registerForPushNotifications", false);
                }
            }
        });
    }

    @Override
    public void updateInstallation(String zallezoCode, LatLng location) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if(!TextUtils.isEmpty(zallezoCode)) {
            installation.put("user_objectid", zallezoCode);
        } else {
            installation.put("user_objectid", "");
        }

        if (location != null) {
            installation.put("location", new ParseGeoPoint(location.latitude, location.longitude));
        }

        installation.put("is_anon", isAnonymous());

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The flag is written only on success; a failed save leaves it unchanged.
                    ZPPreferences.putBoolean("updateInstallation", true);
                }
            }
        });
    }

    private void initializeParseForLegacySupport() {
        // App id and client key come from the endpoint configuration and are passed to Parse with
        // the application context.
        String applicationId = ZPEndPoints.get("parse.appid");
        String clientKey = ZPEndPoints.get("parse.client_key");
        ZPEndPoints.get("parse.restapi_key");

        Parse.initialize(ZPApplication.getContext(), applicationId, clientKey);
    }

    private void dumpState(String method) {

        // Returns immediately in release builds, so the state is never logged there.
        if (!ZPBuildConfig.isDebugMode()) {
            return;
        }

        String userInfoStr = mUserInfo.toString();
        // The token itself is a credential, so only its presence is logged.
        String sessionStr = mSessionToken == null ? "empty" : "<present>";
        if (userInfoStr == null) { userInfoStr = "empty"; }
        Log.d(TAG, String.format("Dumping state for %s\nSession: %s\n UserInfo: %s", method, sessionStr, userInfoStr));
    }


    /**
     * Session and user are stored first, then the zipprs are read. A favorite code is kept only if
     * it matches a personal or received zallezo, and favorites order is preserved. For example,
     * favorites [A, B] with models for A only yields [A].
     */
    private void handleRestoreStateResponse(@NonNull JSONObject object, @Nullable OnRestoreStateListener listener) {
        // Runs first so that the token and user are stored before the lists are parsed. A
        // JSONException part way through keeps the favourites matched so far, and the listener is
        // still called with no error. Duplicate codes are checked one by one, so favourites [A, A]
        // with a model for A yields [A, A].
        handleOnBoardingUserResponse(object);
        List<ZPZallezoModel> personalZipprs = new ArrayList<>();
        List<ZPZallezoModel> recentZipprs = new ArrayList<>(); ;
        List<String> favoriteCodesList = new ArrayList<>();

        JSONArray personalZallezoArray;
        JSONArray receivedArray;
        ZPJSONHandler handler = new ZPJSONHandler(object);

        // Dotted key paths reach into nested objects; see the constants at the end of the class.
        personalZallezoArray =(JSONArray)handler.getObjectForKeyPath(PERSONAL_ZIPPRS_ZIPPRS);
        personalZipprs.addAll(ZPZippprServerConverter.toZallezoModels(personalZallezoArray));

        receivedArray = (JSONArray)handler.getObjectForKeyPath(SUBSCRIPTIONS_RECEIVED_ZIPPRS);
        recentZipprs.addAll(ZPZippprServerConverter.toZallezoModels(receivedArray));

        JSONArray favoritesArray = (JSONArray)handler.getObjectForKeyPath(SUBSCRIPTIONS_FAVORITES_ZALLEZO_CODES);

        try {
            List<ZPZallezoModel> allModels = new ArrayList<>();
            allModels.addAll(personalZipprs);
            allModels.addAll(recentZipprs);
            for (int i = 0; i < favoritesArray.length(); i++) {
                String zallezoCode = favoritesArray.getString(i);
                for (ZPZallezoModel model : allModels) {
                    if (zallezoCode.equals(model.getZallezoCode())) {
                        favoriteCodesList.add(zallezoCode);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Call result callback.
        if (listener != null) {
            listener.onRestoreStateCompleted(personalZipprs, recentZipprs, favoriteCodesList, null); // Success
        }
    }

    private void handleOnBoardingUserResponse(@NonNull JSONObject object) {
        // Expects a body shaped like {"x-zallezo-sessiontoken": "...", "user": {...}}. The token
        // is stored before the user. If no user object is returned, handleUpdatedUser receives
        // null and clears the stored user.
        ZPJSONHandler handler = new ZPJSONHandler(object);
        String sessionToken = handler.getString(sessionTokenHeader);
        JSONObject userObject = handler.getJSONObject("user");
        handleUpdatedSessionToken(sessionToken);
        handleUpdatedUser(userObject);
        dumpState("handleOnBoardingUserResponse");
    }

    private void handleDeviceLogout() {
        // Resets every piece of session state that handleOnBoardingUserResponse sets, then drops
        // the client's cookies.
        mIsNew = false;
        handleUpdatedSessionToken(null);
        handleUpdatedUser(null);
        mHttpClient.clearCookies();
        dumpState("handleDeviceLogout");
    }

    private void handleUpdatedSessionToken(String sessionToken) {
        // The field, the preference and the API header all get the same value; a null or empty
        // token removes the preference entry.
        mSessionToken = sessionToken;
        writeSecure(sessionTokenPrefKey, sessionToken);
        mHttpClient.setApiHeader(sessionTokenHeader, sessionToken);
    }

    private void handleUpdatedUser(JSONObject user) {
        // A new user replaces the handler; null clears the existing handler in place, so mUserInfo
        // is never left null by this method.
        if (user != null) {
            mUserInfo = new ZPJSONHandler(user);
            writeSecure(userInfoPrefKey, mUserInfo.toString());
        } else {
            mUserInfo.clear();
            writeSecure(userInfoPrefKey, null);
        }
    }

    private void writeSecure(String key, String value) {
        // Null and empty values delete the key instead of storing an empty string, so a cleared
        // value and a never-set one look the same to initializeUser.
        if (TextUtils.isEmpty(value)) {
            ZPPreferences.remove(key);
        } else {
            ZPPreferences.putString(key, value);
        }
    }

    @Nullable
    private String readSecure(String key) {
        return ZPPreferences.getString(key);
    }

    /**
     * Dotted paths into the restore-state response; for example "subscriptions.received.zipprs"
     * addresses object.subscriptions.received.zipprs.
     */
    public static final String PERSONAL_ZIPPRS_ZIPPRS = "personal_zipprs.zipprs";
    public static final String SUBSCRIPTIONS_RECEIVED_ZIPPRS = "subscriptions.received.zipprs";
    public static final String SUBSCRIPTIONS_FAVORITES_ZALLEZO_CODES = "subscriptions.favorites.zallezo_codes";
}
