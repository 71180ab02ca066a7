/*
 * Runs each account job end to end under Robolectric. ZPAppDriver launches the app and follows
 * each activity it starts, and the tests tap views and set field text as a user would. Each test
 * checks both what the screens show and what ZPTestServer then holds. Accounts, logins and
 * zallezos that the app itself does not make are set up through register, login, createZallezo,
 * get and post. Each test makes fresh emails and phone numbers, so accounts from other tests do
 * not clash. The stored session is read from ZPPreferences, and the stored user from
 * ZPUserManagerProvider.
 */
package com.Zallezo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;
import com.Zallezo.ZPTestServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * The account jobs (sign up, skip, log in, passwords, email, profile, log out) run as a user runs
 * them: from the app's start, through its screens, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPAccountJobsTest {

    /**
     * Eight characters, between the lengths 5 and 16 that signupValidationAndTakenEmail sees
     * refused. register gives every server-made account this password.
     */
    private static final String PASSWORD = "secret12";
    /**
     * The tests treat the absence of this preference key as the app being logged out.
     */
    private static final String TOKEN_KEY = "com.zallezo.user.sessiontoken";

    /**
     * As a JUnit rule, the driver is set up around each test method, and every activity is reached
     * through it.
     */
    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    // ---- jobs ----------------------------------------------------------------------------

    /** Job 3: sign up with email on the landing page's register; home opens signed in. */
    @Test
    public void signUpWithEmailOpensHomeSignedIn() throws Exception {
        String email = uniqueEmail();
        ZPSignupPage signup = openFromLastSlide(R.id.register);
        fillSignup(signup, "Asha Rao", email, PASSWORD, "India");
        // The sign-up answer arrives later, so the test follows the next activity once it opens
        // rather than checking at once.
        signup.findViewById(R.id.next_button).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);

        // The server record is read with the token the app stored, which also shows the app kept
        // the sign-up's session. India, picked by name, is stored as IN.
        JSONObject user = get("/users", storedToken());
        assertEquals(email, user.getString("username"));
        assertEquals("Asha Rao", user.getString("name"));
        assertEquals("IN", user.getString("countrycode"));
        assertFalse(storedUser().isAnonymous());
    }

    /** Job 4: skip on the landing page makes an anonymous user and opens home. */
    @Test
    public void skipMakesAnonymousUserAndOpensHome() throws Exception {
        Activity home = skipToHome();
        assertTrue(home instanceof ZPHomeScreen2);
        assertTrue(storedUser().isAnonymous());
        // The server marks the account made by skip with authdata anonymous_user.
        assertEquals("anonymous_user", get("/users", storedToken()).getString("authdata"));
    }

    /** Job 5: log in with email; home opens and the local store mirrors the server's zallezos. */
    @Test
    public void logInWithEmailRestoresZallezos() throws Exception {
        String email = uniqueEmail();
        // The account and its zallezo exist on the server before the app launches, so only the
        // restore done on login can put them in the local store.
        String token = register(email, null).getString("x-zallezo-sessiontoken");
        String code = createZallezo(token, "Office");

        ZPLoginPage login = openFromLastSlide(R.id.login);
        type(login, R.id.email, email);
        type(login, R.id.passwordText, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);

        assertEquals(email, storedUser().getUserId());
        // Zallezos are stored after home opens, so the test polls until the code is present.
        ZPAppDriver.waitUntil("the zallezos are stored", () -> ZPZallezoManager.getSharedInstance().getModel(code) != null);
        assertEquals("Office", ZPZallezoManager.getSharedInstance().getModel(code).getTitle());
    }

    /** Job 5: log in with a phone number and the country prefix picked from the list. */
    @Test
    public void logInWithPhoneAndCountryPrefix() throws Exception {
        String email = uniqueEmail();
        String phone = uniquePhone();
        register(email, phone);

        ZPLoginPage login = openFromLastSlide(R.id.login);
        login.findViewById(R.id.changeUserId).performClick();
        login.findViewById(R.id.phone_prefix).performClick();
        // the phone turns while the list is shown
        login = app.rotate();
        pickCountry(login, "India");
        assertEquals("+91", ((TextView) login.findViewById(R.id.phone_prefix)).getText().toString());
        // the turned screen starts on the email field again
        login.findViewById(R.id.changeUserId).performClick();
        type(login, R.id.phoneNumber, phone);
        type(login, R.id.passwordText, PASSWORD);
        // The phone number is found under the +91 prefix picked above, and the stored user id is
        // the email the account was registered with.
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);
        assertEquals(email, storedUser().getUserId());
    }

    /** Job 6: an anonymous user registers from the side menu and keeps his zallezos and session. */
    @Test
    public void anonymousUserRegistersAndKeepsZallezos() throws Exception {
        Activity home = skipToHome();
        String token = storedToken();
        String id = storedUser().getObjectId();
        // The zallezo is made under the anonymous token, so it can stay with the user only if the
        // same account is kept.
        String code = createZallezo(token, "Made while anonymous");

        // Row 0 leads to sign-up for an anonymous user and to the profile for a registered one, as
        // the profile tests show.
        ZPSignupPage signup = openSideMenuRow(home, 0);
        String email = uniqueEmail();
        fillSignup(signup, "Ravi Kumar", email, PASSWORD, "India");
        signup.findViewById(R.id.next_button).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);

        assertFalse(storedUser().isAnonymous());
        // The same object id and the same token show the anonymous account was turned into the
        // registered one, not replaced.
        assertEquals(id, storedUser().getObjectId());
        assertEquals(token, storedToken());
        JSONObject state = get("/users/restore", token);
        assertEquals(email, state.getJSONObject("user").getString("email"));
        // The restore answer lists the user's personal zallezos, and the first must be the one
        // made while anonymous.
        assertEquals(code, state.getJSONObject("personal_zipprs").getJSONArray("zipprs").getJSONObject(0).getString("zallezo"));
    }

    /** Job 7: an anonymous user logs into an existing account, which takes over his zallezos. */
    @Test
    public void anonymousUserLogsIntoExistingAccount() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        Activity home = skipToHome();
        String anonToken = storedToken();
        String code = createZallezo(anonToken, "Made while anonymous");

        ZPSignupPage signup = openSideMenuRow(home, 0);
        type(signup, R.id.email, email);
        // returning_user carries the typed email to the login page and hides the switch to phone,
        // so the login can only be as that email.
        signup.findViewById(R.id.returning_user).performClick();
        ZPLoginPage login = app.follow();
        assertEquals(View.GONE, login.findViewById(R.id.changeUserId).getVisibility());
        assertEquals(email, ((TextView) login.findViewById(R.id.email)).getText().toString());
        type(login, R.id.passwordText, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);

        assertEquals(email, storedUser().getUserId());
        // A new session is stored, and the server answers the anonymous token with code 1001.
        assertNotEquals(anonToken, storedToken());
        assertEquals(1001, get("/users", anonToken).getInt("code"));
        ZPAppDriver.waitUntil("the zallezo is stored", () -> ZPZallezoManager.getSharedInstance().getModel(code) != null);
        // The zallezo now belongs to the logged-in account's object id.
        assertEquals(storedUser().getObjectId(), ZPZallezoManager.getSharedInstance().getModel(code).getUserObjectId());
    }

    /** Job 8: forgot password by email, then by phone; each shows its confirmation. */
    @Test
    public void forgotPasswordByEmailAndByPhone() throws Exception {
        String email = uniqueEmail();
        String phone = uniquePhone();
        register(email, phone);
        ZPLoginPage login = openFromLastSlide(R.id.login);
        login.findViewById(R.id.forgot_password).performClick();
        ZPForgotPassword forgot = app.follow();

        type(forgot, R.id.email, email);
        forgot.findViewById(R.id.send_button).performClick();
        assertEquals(forgot.getString(R.string.msg_reset_password_confirmation), awaitAlertMessage());
        // Dismissing matters because alertMessage reads only the latest showing alert. Left open,
        // this alert would satisfy the next wait at once.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        forgot.findViewById(R.id.changeUserId).performClick();
        type(forgot, R.id.phoneNumber, phone);
        forgot.findViewById(R.id.send_button).performClick();
        // The phone confirmation is a resource string joined with the number, unlike the email
        // one.
        assertEquals(forgot.getString(R.string.send_reset_password) + " " + phone, awaitAlertMessage());
    }

    /** Job 39: view my profile, edit name, city and country; the server and the profile show them. */
    @Test
    public void viewAndEditProfile() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        // Logging in through the app makes row 0 of the side menu open the profile rather than
        // sign-up.
        Activity home = logInThroughApp(email, PASSWORD);
        ZPViewProfile profile = openSideMenuRow(home, 0);
        assertEquals("Test User", text(profile, R.id.profile_name));
        assertEquals(email, text(profile, R.id.email));
        assertEquals("India", text(profile, R.id.country_name));

        // The button is found by its label, by walking the whole window.
        buttonWithText(profile, R.string.label_edit_profile).performClick();
        ZPEditViewProfile edit = app.follow();
        ((EditText) edit.findViewById(R.id.edit_profile_name)).setText("Meera Iyer");
        edit.findViewById(R.id.edit_profile_city).performClick();
        // idle lets the city list show before the latest dialog is read, so an earlier dialog is
        // not picked by mistake.
        ZPAppDriver.idle();
        pickListItem((AlertDialog) ShadowDialog.getLatestDialog(), "Mumbai");
        edit.findViewById(R.id.edit_profile_country).performClick();
        pickCountry(edit, "Nigeria");
        edit.findViewById(R.id.edit_profile_save).performClick();
        // The edit page finishes only once the server has answered, so isFinishing is polled.
        ZPAppDriver.waitUntil("the profile is saved", edit::isFinishing);
        assertEquals(edit.getString(R.string.zp_edit_profile_saved), ShadowToast.getTextOfLatestToast());
        // The same profile instance comes back to the front, and its views below must already show
        // the edited values.
        assertTrue(app.settle() instanceof ZPViewProfile);

        assertEquals("Meera Iyer", text(profile, R.id.profile_name));
        assertEquals("Mumbai", text(profile, R.id.user_city));
        assertEquals("Nigeria", text(profile, R.id.country_name));
        JSONObject user = get("/users", storedToken());
        assertEquals("Meera Iyer", user.getString("name"));
        assertEquals("Mumbai", user.getString("city"));
        // Nigeria is stored as NG.
        assertEquals("NG", user.getString("countrycode"));
    }

    /** Job 40: change password from the profile; the new one logs in and a new session is kept. */
    @Test
    public void changePasswordFromProfile() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        Activity home = logInThroughApp(email, PASSWORD);
        String oldToken = storedToken();
        ZPViewProfile profile = openSideMenuRow(home, 0);
        buttonWithText(profile, R.string.label_change_password).performClick();
        ZPChangePassword change = app.follow();

        fillChangePassword(change, PASSWORD, "newpass99", "newpass99");
        ZPAppDriver.waitUntil("the password is changed", change::isFinishing);
        assertEquals(change.getString(R.string.success_password_changed), ShadowToast.getTextOfLatestToast());

        // The change issues a new session. The old token then gets code 1001, the old password
        // code 1009, and only the new password logs in.
        assertNotEquals(oldToken, storedToken());
        assertEquals(email, get("/users", storedToken()).getString("username"));
        assertEquals(1001, get("/users", oldToken).getInt("code"));
        assertEquals(1009, login(email, PASSWORD).getInt("code"));
        assertTrue(login(email, "newpass99").has("x-zallezo-sessiontoken"));
    }

    /** Job 41: a user with no email is asked for one on home (an empty or taken one refused). */
    @Test
    public void userWithoutEmailAddsOne() throws Exception {
        String phone = uniquePhone();
        // No email makes a phone-only account, which home asks to add an email.
        register(null, phone);
        ZPLoginPage login = openFromLastSlide(R.id.login);
        login.findViewById(R.id.changeUserId).performClick();
        login.findViewById(R.id.phone_prefix).performClick();
        pickCountry(login, "India");
        type(login, R.id.phoneNumber, phone);
        type(login, R.id.passwordText, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);
        // Home opens first, and the update-email screen then starts over it without any tap.
        ZPUpdateEmail update = app.follow();
        type(update, R.id.email, "");
        // An empty address is refused locally with a toast, before any request.
        assertToastOnClick(update, R.id.confirm_button, R.string.err_invalid_email);
        String taken = uniqueEmail();
        // The taken address is registered only now, while the update screen is open.
        register(taken, null);
        type(update, R.id.email, taken);
        update.findViewById(R.id.confirm_button).performClick();
        // The taken error needs the server's answer, so the toast is polled.
        ZPAppDriver.waitUntil("the error shows", () -> update.getString(R.string.err_email_already_taken).equals(ShadowToast.getTextOfLatestToast()));

        String email = uniqueEmail();
        type(update, R.id.email, email);
        update.findViewById(R.id.confirm_button).performClick();
        ZPAppDriver.waitUntil("the email is updated", update::isFinishing);
        assertEquals("Email updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(email, storedUser().getEmailID());
        assertEquals(email, get("/users", storedToken()).getString("email"));
    }

    /** Job 42: past the free count, create asks to verify: resend, then change the email. */
    @Test
    public void verifyEmailResendThenChange() throws Exception {
        String email = uniqueEmail();
        String token = register(email, null).getString("x-zallezo-sessiontoken");
        // Three server-made zallezos bring the account to the count at which create asks for
        // verification.
        for (int i = 0; i < 3; i++) {
            createZallezo(token, "Place " + i);
        }
        Activity home = logInThroughApp(email, PASSWORD);

        ZPVerifyEmail verify = openVerifyEmailGate(home);
        assertEquals(email, text(verify.getDialog(), R.id.email));
        // Tapping verify with the shown email unchanged resends the link.
        verify.getDialog().findViewById(R.id.btn_verify).performClick();
        ZPAppDriver.waitUntil("the link is sent", () -> ("A verification email is sent to " + email).equals(ShadowToast.getTextOfLatestToast()));

        verify = openVerifyEmailGate(home);
        String newEmail = uniqueEmail();
        ((TextView) verify.getDialog().findViewById(R.id.email)).setText(newEmail);
        verify.getDialog().findViewById(R.id.btn_verify).performClick();
        ZPAppDriver.waitUntil("the email is changed", () -> ("Your account email is updated to " + newEmail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(newEmail, storedUser().getEmailID());
        assertEquals(newEmail, get("/users", storedToken()).getString("email"));
    }

    /** Job 43: log out from the profile; local data is cleared and the login page opens. */
    @Test
    public void logOutClearsLocalDataAndOpensLogin() throws Exception {
        String email = uniqueEmail();
        // The zallezo is made under the registration token before the app logs in, so login stores
        // it locally.
        String code = createZallezo(register(email, null).getString("x-zallezo-sessiontoken"), "Home");
        Activity home = logInThroughApp(email, PASSWORD);
        ZPAppDriver.waitUntil("the zallezo is stored", () -> ZPZallezoManager.getSharedInstance().getModel(code) != null);
        ZPViewProfile profile = openSideMenuRow(home, 0);
        // the sign-in's calls and the profile's points fetch are answered before the user logs out
        ZPAppDriver.awaitBackgroundWork();
        // The token is kept so the test can check afterwards that the server ended it.
        String token = storedToken();

        profile.findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Logout asks first, and only the positive button goes on.
        assertEquals(profile.getString(R.string.msg_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPLoginPage);

        // Logout removes the token and the user info preferences, drops the local zallezos, and
        // the server refuses the old token.
        assertFalse(ZPPreferences.contains(TOKEN_KEY));
        assertFalse(ZPPreferences.contains("com.zallezo.user.info"));
        assertNull(ZPZallezoManager.getSharedInstance().getModel(code));
        assertEquals(1001, get("/users", token).getInt("code"));
    }

    /** Job 44: a password change elsewhere ends the session; the next call logs out locally. */
    @Test
    public void invalidSessionForcesLogout() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        Activity home = logInThroughApp(email, PASSWORD);
        ZPViewProfile profile = openSideMenuRow(home, 0);
        // A second login acts as another device, and its password change also ends the app's
        // session.
        String otherDevice = login(email, PASSWORD).getString("x-zallezo-sessiontoken");
        post("/users/changePassword", new JSONObject().put("old_password", PASSWORD)
                .put("new_password", "newpass99").put("confirm_password", "newpass99"), otherDevice);

        // The right button goes to home. The server then refuses the ended session there, which
        // sends the app to login.
        profile.findViewById(R.id.rightButton).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);
        Activity next = app.followWhenOpened();
        // The class name is the failure message, showing which screen opened instead.
        assertTrue(next.getClass().getName(), next instanceof ZPLoginPage);
        assertEquals("Session invalidated, please login", ShadowToast.getTextOfLatestToast());
        assertFalse(ZPPreferences.contains(TOKEN_KEY));
    }

    // ---- rules and error paths ----------------------------------------------------------

    /** The sign-up form's checks in order, then the server's "already registered" error. */
    @Test
    public void signupValidationAndTakenEmail() throws Exception {
        String taken = uniqueEmail();
        register(taken, null);
        ZPSignupPage signup = openFromLastSlide(R.id.register);
        // The checks run in a fixed order: email format, country, name, password presence, then
        // password length. Each step fixes only the field the last toast named.
        fillSignup(signup, "Asha Rao", "not-an-email", PASSWORD, null);
        assertToastOnClick(signup, R.id.next_button, R.string.err_valid_email);
        type(signup, R.id.email, uniqueEmail());
        assertToastOnClick(signup, R.id.next_button, R.string.err_select_country);
        fillSignup(signup, "", uniqueEmail(), PASSWORD, "India");
        assertToastOnClick(signup, R.id.next_button, R.string.err_firstname_required);
        // A null country skips the picker and keeps India from the step before.
        fillSignup(signup, "Asha Rao", uniqueEmail(), "", null);
        assertToastOnClick(signup, R.id.next_button, R.string.err_password_required);
        type(signup, R.id.passwordText, "12345");
        assertToastOnClick(signup, R.id.next_button, R.string.err_invalid_password_length);
        type(signup, R.id.passwordText, "1234567890123456");
        assertToastOnClick(signup, R.id.next_button, R.string.err_invalid_password_length);

        // The server refuses the upper-cased form of a taken address as taken too.
        fillSignup(signup, "Asha Rao", taken.toUpperCase(), PASSWORD, null);
        signup.findViewById(R.id.next_button).performClick();
        assertEquals(signup.getString(R.string.err_email_already_taken), awaitAlertMessage());
        // After the refusal no token is stored and no activity is started.
        assertNull(ZPPreferences.getString(TOKEN_KEY));
        assertNull(app.nextStarted());
    }

    /** A device takes five registrations; the sixth sign-up is refused before anything is sent. */
    @Test
    public void deviceRegistrationLimit() throws Exception {
        // The counter starts at 4, so this sign-up is the fifth allowed and the next one is
        // refused locally.
        ZPPreferences.putInt("newRegCount", 4);
        ZPSignupPage signup = openFromLastSlide(R.id.register);
        fillSignup(signup, "Asha Rao", uniqueEmail(), PASSWORD, "India");
        signup.findViewById(R.id.next_button).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);

        String token = storedToken();
        // Sign-up is started from an intent, since the logged-in app no longer shows the landing
        // page.
        ZPSignupPage again = app.start(new Intent(ZPAppDriver.app(), ZPSignupPage.class));
        fillSignup(again, "Ravi Rao", uniqueEmail(), PASSWORD, "India");
        assertToastOnClick(again, R.id.next_button, R.string.err_max_userreg_limit);
        // The refused sign-up leaves the first session in place.
        assertEquals(token, storedToken());
    }

    /** Login errors: empty fields, a wrong password and an unknown user, as the app shows them. */
    @Test
    public void loginErrorsAreShown() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        ZPLoginPage login = openFromLastSlide(R.id.login);
        type(login, R.id.email, email);
        type(login, R.id.passwordText, "");
        login.findViewById(R.id.loginButton).performClick();
        // This message is a literal rather than a resource, so it is compared as plain text.
        assertEquals("Username and password are required", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordText, "wrongpass1");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.err_login_failed), awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A fresh address is unknown to the server.
        type(login, R.id.email, uniqueEmail());
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.err_user_not_found), awaitAlertMessage());
        assertNull(ZPPreferences.getString(TOKEN_KEY));
        assertNull(app.nextStarted());
    }

    /** Forgot password: empty inputs and an unknown email; back on login the password is gone. */
    @Test
    public void forgotPasswordErrors() throws Exception {
        ZPLoginPage login = openFromLastSlide(R.id.login);
        // The password typed here must be cleared by the time the user returns from
        // forgot-password, which the last check confirms.
        type(login, R.id.passwordText, PASSWORD);
        login.findViewById(R.id.forgot_password).performClick();
        ZPForgotPassword forgot = app.follow();
        type(forgot, R.id.email, "");
        forgot.findViewById(R.id.send_button).performClick();
        // The empty-field messages are literal text, and they show without a request.
        assertEquals("Enter Email", ShadowToast.getTextOfLatestToast());

        type(forgot, R.id.email, uniqueEmail());
        forgot.findViewById(R.id.send_button).performClick();
        assertEquals(forgot.getString(R.string.err_user_not_found), awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        forgot.findViewById(R.id.changeUserId).performClick();
        type(forgot, R.id.phoneNumber, "");
        forgot.findViewById(R.id.send_button).performClick();
        assertEquals("Enter Phone Number", ShadowToast.getTextOfLatestToast());

        // an Indian account's number, under the country picked instead, is nobody's
        String phone = uniquePhone();
        register(uniqueEmail(), phone);
        forgot.findViewById(R.id.phone_prefix).performClick();
        pickCountry(forgot, "Nigeria");
        type(forgot, R.id.phoneNumber, phone);
        forgot.findViewById(R.id.send_button).performClick();
        assertEquals(forgot.getString(R.string.err_user_not_found), awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // back returns the same login instance, not a recreated one.
        assertSame(login, app.back());
        assertEquals("", ((TextView) login.findViewById(R.id.passwordText)).getText().toString());
    }

    /** Change password: the local checks, then a wrong old password from the server. */
    @Test
    public void changePasswordChecks() throws Exception {
        String email = uniqueEmail();
        register(email, null);
        Activity home = logInThroughApp(email, PASSWORD);
        String token = storedToken();
        ZPViewProfile profile = openSideMenuRow(home, 0);
        buttonWithText(profile, R.string.label_change_password).performClick();
        ZPChangePassword change = app.follow();

        // Local checks come first: old password present, new password length, then a matching
        // confirmation. Only a wrong old password reaches the server, and it is shown as an alert.
        fillChangePassword(change, "", "newpass99", "newpass99");
        assertEquals(change.getString(R.string.err_password_required), ShadowToast.getTextOfLatestToast());
        fillChangePassword(change, PASSWORD, "short", "short");
        assertEquals(change.getString(R.string.err_invalid_password_length), ShadowToast.getTextOfLatestToast());
        fillChangePassword(change, PASSWORD, "newpass99", "newpass98");
        assertEquals(change.getString(R.string.err_confirm_password_not_matching), ShadowToast.getTextOfLatestToast());
        fillChangePassword(change, "wrongold1", "newpass99", "newpass99");
        assertEquals(change.getString(R.string.err_incorrect_old_password), awaitAlertMessage());

        // After the refusal the page stays open, the session is unchanged, and the old password
        // still logs in.
        assertFalse(change.isFinishing());
        assertEquals(token, storedToken());
        assertTrue(login(email, PASSWORD).has("x-zallezo-sessiontoken"));
    }

    /** Email changes refused: a bad or taken address in the verify dialog, a taken one on update. */
    @Test
    public void emailChangesRefused() throws Exception {
        String taken = uniqueEmail();
        register(taken, null);
        String email = uniqueEmail();
        String token = register(email, null).getString("x-zallezo-sessiontoken");
        for (int i = 0; i < 3; i++) {
            createZallezo(token, "Place " + i);
        }
        Activity home = logInThroughApp(email, PASSWORD);

        ZPVerifyEmail verify = openVerifyEmailGate(home);
        ((TextView) verify.getDialog().findViewById(R.id.email)).setText("not-an-email");
        verify.getDialog().findViewById(R.id.btn_verify).performClick();
        // A bad address is refused in an alert, before any request.
        assertEquals(home.getString(R.string.err_invalid_email), awaitAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((TextView) verify.getDialog().findViewById(R.id.email)).setText(taken);
        verify.getDialog().findViewById(R.id.btn_verify).performClick();
        // The taken message is built from the address and needs the server's answer, so it is
        // polled by its text.
        ZPAppDriver.waitUntil("the error shows", () -> (taken + " username is already taken").equals(alertMessage()));
        // Neither refusal changes the stored or the server's email.
        assertEquals(email, storedUser().getEmailID());
        assertEquals(email, get("/users", storedToken()).getString("email"));
    }

    /** Offline, skip, sign up, log in and forgot password say so and don't go on. */
    @Test
    public void offlineAccountActionsSayNotConnected() throws Exception {
        Activity landing = app.launchAndLand(null);
        ConnectivityManager connectivity = (ConnectivityManager) landing.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network on the connectivity shadow, the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        // The reset keeps a toast from the launch from being read as skip's answer.
        ShadowToast.reset();
        ZPAppDriver.shown(landing, R.id.skip).performClick();
        assertEquals(landing.getString(R.string.err_nw_not_connected), ShadowToast.getTextOfLatestToast());

        ZPAppDriver.shown(landing, R.id.register).performClick();
        // register still opens sign-up offline; only the submit is refused.
        ZPSignupPage signup = app.follow();
        fillSignup(signup, "Asha Rao", uniqueEmail(), PASSWORD, "India");
        assertToastOnClick(signup, R.id.next_button, R.string.err_nw_not_connected);
        signup.findViewById(R.id.returning_user).performClick();
        ZPLoginPage login = app.follow();
        type(login, R.id.passwordText, PASSWORD);
        assertToastOnClick(login, R.id.loginButton, R.string.err_nw_not_connected);
        login.findViewById(R.id.forgot_password).performClick();
        ZPForgotPassword forgot = app.follow();
        type(forgot, R.id.email, uniqueEmail());
        assertToastOnClick(forgot, R.id.send_button, R.string.err_nw_not_connected);
        // None of the offline attempts stored a session or started another activity.
        assertNull(ZPPreferences.getString(TOKEN_KEY));
        assertNull(app.nextStarted());
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Launches the app, swipes to the landing page's last slide and taps a button there. */
    private <T extends Activity> T openFromLastSlide(int button) {
        Activity landing = app.launchAndLand(null);
        assertTrue(landing.getClass().getName(), landing instanceof ZPLoginLandingPage);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        ZPAppDriver.shown(landing, button).performClick();
        // follow returns the activity the tap started, typed as the caller expects.
        return app.follow();
    }

    /** Skip on the landing page; home opens, then its create chooser, which the user closes. */
    private Activity skipToHome() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        ZPAppDriver.shown(landing, R.id.skip).performClick();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);
        // Home opens the create chooser by itself for the new user, and back closes it and returns
        // home.
        assertTrue(app.follow() instanceof ZPCreateZallezoDecisionActivity);
        return app.back();
    }

    private Activity logInThroughApp(String email, String password) {
        ZPLoginPage login = openFromLastSlide(R.id.login);
        type(login, R.id.email, email);
        type(login, R.id.passwordText, password);
        login.findViewById(R.id.loginButton).performClick();
        Activity home = app.followWhenOpened();
        assertTrue(home.getClass().getName(), home instanceof ZPHomeScreen2);
        return home;
    }

    /** Opens the side menu from home's menu button and taps the row of that page. */
    private <T extends Activity> T openSideMenuRow(Activity home, int page) {
        home.findViewById(R.id.menu).performClick();
        ZPAppDriver.idle();
        ListView list = ZPAppDriver.shown(home, R.id.sidemenu_listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by item id, not position, and the id is passed as the click's id as
            // well.
            if (adapter.getItemId(i) == page) {
                list.performItemClick(adapter.getView(i, null, list), i, page);
                return app.follow();
            }
        }
        throw new AssertionError("no side menu page " + page);
    }

    /** Home's create button while past the free count and unverified: the verify email dialog. */
    private ZPVerifyEmail openVerifyEmailGate(Activity home) {
        // The gate needs three owned zallezos in the local store before create shows it.
        ZPAppDriver.waitUntil("the zallezos are stored", () -> ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo() >= 3);
        home.findViewById(R.id.create_zallezo).performClick();
        FragmentManager fragments = ((FragmentActivity) home).getSupportFragmentManager();
        // The fragment can exist before its form shows, so the wait also checks that the dialog is
        // showing and its form layout is visible.
        ZPAppDriver.waitUntil("the verify email dialog shows its form", () -> {
            ZPVerifyEmail verify = (ZPVerifyEmail) fragments.findFragmentByTag(ZPHomeScreen2.FRAG_DLG_VERIFY_EMAIL);
            return verify != null && verify.getDialog() != null && verify.getDialog().isShowing()
                    && verify.getDialog().findViewById(R.id.verify_email_layout).getVisibility() == View.VISIBLE;
        });
        return (ZPVerifyEmail) fragments.findFragmentByTag(ZPHomeScreen2.FRAG_DLG_VERIFY_EMAIL);
    }

    private void fillSignup(Activity signup, String name, String email, String password, String country) {
        type(signup, R.id.display_name, name);
        type(signup, R.id.email, email);
        type(signup, R.id.passwordText, password);
        // A null country skips the picker and keeps whatever was picked before.
        if (country != null) {
            signup.findViewById(R.id.tvCountryCode).performClick();
            ZPAppDriver.idle();
            pickListItem((AlertDialog) ShadowDialog.getLatestDialog(), country);
        }
    }

    private static void fillChangePassword(Activity change, String old, String password, String confirm) {
        type(change, R.id.old_password, old);
        type(change, R.id.passwordText, password);
        type(change, R.id.confirm_password, confirm);
        change.findViewById(R.id.confirm_button).performClick();
        ZPAppDriver.idle();
    }

    private static void assertToastOnClick(Activity activity, int button, int message) {
        // The reset stops a toast from an earlier step from passing the check; with no new toast
        // the read is null.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        ZPAppDriver.idle();
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Button buttonWithText(Activity activity, int label) {
        return findButton(activity.getWindow().getDecorView(), activity.getString(label));
    }

    private static Button findButton(View view, String label) {
        // Depth-first search from the window's root: the first Button with that exact text wins,
        // and null means none matched.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row with that label in a list dialog. */
    private static void pickListItem(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ZPAppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Taps a country in the app's country selection dialog (rows "ISO;+prefix;name"). */
    private static void pickCountry(Activity activity, String name) {
        ZPAppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.country_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row matches when its text ends with a semicolon and then the name.
            if (String.valueOf(list.getAdapter().getItem(i)).endsWith(";" + name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ZPAppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no country " + name);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog or a dismissed alert counts as no message, so waits skip the spinner
        // shown while a request runs.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()
                ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the server's answer to show in an alert and returns its message. */
    private static String awaitAlertMessage() {
        ZPAppDriver.waitUntil("an alert shows", () -> alertMessage() != null);
        return alertMessage();
    }

    private static String uniqueEmail() {
        // The first eight characters of a random UUID keep each test's addresses apart.
        return "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    private static String uniquePhone() {
        // A 9 followed by nine digits. floorMod keeps a negative random value in 0..999999999, and
        // %09d pads it, so 42 gives 9000000042.
        return String.format("9%09d", Math.floorMod(UUID.randomUUID().getLeastSignificantBits(), 1000000000L));
    }

    private static com.Zallezo.Core.Server.User.ZPUserManagerInterface storedUser() {
        return com.Zallezo.Core.Server.User.ZPUserManagerProvider.getUser();
    }

    private static String storedToken() {
        return ZPPreferences.getString(TOKEN_KEY);
    }

    // ---- server data set up as it is elsewhere (another device, an older app) ------------

    /** Registers "Test User" in India with PASSWORD; phone given a number, no email a phone user. */
    private static JSONObject register(String email, String phone) throws Exception {
        // Every server-made account uses the same name, country and password, with email_verified
        // false.
        JSONObject body = new JSONObject().put("password", PASSWORD).put("name", "Test User")
                .put("countrycode", "IN").put("email_verified", false);
        if (email != null) {
            body.put("username", email);
        }
        if (phone != null) {
            body.put("phone_number", phone);
        }
        JSONObject answer = post("/users/register", body, null);
        // A missing token fails the test with the server's whole answer as the message.
        assertNotNull(answer.toString(), answer.optString("x-zallezo-sessiontoken", null));
        return answer;
    }

    private static JSONObject login(String email, String password) throws Exception {
        return post("/users/login", new JSONObject().put("username", email).put("password", password), null);
    }

    private static String createZallezo(String token, String title) throws Exception {
        JSONObject body = new JSONObject().put("title", title)
                .put("location", new JSONObject().put("latitude", 17.385).put("longitude", 78.486))
                .put("address", new JSONObject().put("road_name", "Road 1").put("city", "Hyderabad")
                        .put("countrycode", "IN").put("zp_v", 3));
        // The new zallezo's code comes back under the key zallezo.
        return post("/zipprs", body, token).getString("zallezo");
    }

    private static JSONObject get(String path, String token) throws Exception {
        return call("GET", path, null, token);
    }

    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        return call("POST", path, body, token);
    }

    /** The server's answer: "response" on success, else the "error" object. */
    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        return (JSONObject) ZPTestServer.call(method, path, body, token);
    }
}
