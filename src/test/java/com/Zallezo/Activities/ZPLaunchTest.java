/*
 * Robolectric tests that start the app from its launcher through the ZPAppDriver rule and check
 * where the routing lands and which pre-login screens can be reached from there. Each test calls
 * launchAndLand, then clicks views and uses follow, followWhenOpened and back to move between the
 * activities the app starts. The tests share saved preferences and the config of the replacement
 * server from ZPTestServer.get(), and the forced-update tests put the bundled config.json back in
 * a finally block. ShadowUnreachableServer points the API base at a closed local port so the
 * config sync fails.
 */
package com.Zallezo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.Zallezo.Common.ShadowZPEndPoints;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPEndPoints;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;
import com.Zallezo.ZPTestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import zallezo.server.ReplacementServer;

/**
 * The start (jobs 1, 2, 9, 10, 11): the app launched from its launcher lands where its code routes
 * it, and the pre-login screens reached from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPLaunchTest {

    /**
     * Preference key under which the app keeps the last config it used; the fallback test reads
     * and overwrites it.
     */
    private static final String SAVED_CONFIG = "com.zallezo.prefkey.savedconfig";

    /**
     * Each test drives the app only through this rule, with launchAndLand, follow,
     * followWhenOpened, back and restartProcess.
     */
    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    // Job 1: launch routing

    @Test
    public void launchWithoutSessionLandsOnLandingPage() {
        // With nothing saved, routing ends on the landing tutorial.
        Activity landed = app.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
    }

    @Test
    public void skipThenRelaunchLandsOnHome() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        // Lets the page change settle before shown() looks for the skip button, which exists only
        // on the fourth page (index 3).
        ZPAppDriver.idle();
        ZPAppDriver.shown(landing, R.id.skip).performClick();
        Activity home = app.followWhenOpened();
        assertTrue(home.getClass().getName(), home instanceof ZPHomeScreen2);
        // A second launch lands on home, so the skip click stored a routing choice that outlives
        // the first run.
        Activity again = app.launchAndLand(null);
        assertTrue(again.getClass().getName(), again instanceof ZPHomeScreen2);
    }

    /** Sync fails: routing goes on with the bundled config, or with the one a past run saved. */
    @Test
    @Config(shadows = ShadowUnreachableServer.class)
    public void configFallsBackToBundledThenSavedWhenServerDoesNotAnswer() throws Exception {
        // The server never answers, yet routing still ends on the landing page.
        Activity landed = app.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
        // The bundled asset is parsed and re-serialized so that its spacing and layout match the
        // string the app stored.
        assertEquals(new JSONObject(ZPAppDriver.asset("config.json")).toString(), ZPPreferences.getString(SAVED_CONFIG));

        // A saved config that requires version code + 1 and a process restart show that the saved
        // copy is preferred over the bundled one.
        ZPPreferences.putString(SAVED_CONFIG, updateConfig(true, ZPApplication.getVersionCode() + 1));
        app.restartProcess();
        Activity forced = app.launchAndLand(null);
        assertTrue(forced.getClass().getName(), forced instanceof ZPForceUpdateActivity);
    }

    // Job 2: landing tutorial

    @Test
    public void landingPagesComeFromTheAssetAndItsButtonsLeadOn() throws Exception {
        Activity landing = app.launchAndLand(null);
        ViewPager pager = landing.findViewById(R.id.pager);
        JSONArray pages = new JSONArray(ZPAppDriver.asset("landing_tutorial.json"));
        // Only indices 0 to 2 are compared with the asset; the page at index 3 holds the buttons.
        for (int i = 0; i < 3; i++) {
            // Passing false turns off the smooth scroll, so one idle() is enough to finish the
            // page change.
            pager.setCurrentItem(i, false);
            ZPAppDriver.idle();
            JSONObject page = pages.getJSONObject(i);
            // onScreen is used instead of findViewById because the pager keeps neighbouring pages
            // laid out with the same ids, and findViewById could return one of those.
            assertEquals(page.getString("title"), text(onScreen(landing, R.id.title)));
            // The asset's desc is HTML, so it is compared as rendered text.
            assertEquals(Html.fromHtml(page.getString("desc")).toString(), text(onScreen(landing, R.id.desc)));
        }
        pager.setCurrentItem(3, false);
        ZPAppDriver.idle();
        assertNotNull(onScreen(landing, R.id.skip));
        onScreen(landing, R.id.register).performClick();
        assertTrue(app.follow() instanceof ZPSignupPage);
        // back returns the same landing instance, so opening signup did not finish it.
        assertSame(landing, app.back());
        onScreen(landing, R.id.login).performClick();
        assertTrue(app.follow() instanceof ZPLoginPage);
    }

    @Test
    public void skipIsHiddenOnceFirstTimeIsFalse() {
        // With firstTime false, the fourth page still shows login but not skip.
        ZPPreferences.putBoolean("key.firstTime", false); // left by an earlier account on this phone
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3, false);
        ZPAppDriver.idle();
        assertNotNull(onScreen(landing, R.id.login));
        assertNull(onScreen(landing, R.id.skip));
    }

    // Job 9: support before login

    @Test
    public void preloginSupportOffersCallAndEmail() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3, false);
        ZPAppDriver.idle();
        onScreen(landing, R.id.login).performClick();
        Activity login = app.follow();
        login.findViewById(R.id.forgot_password).performClick();
        Activity forgot = app.follow();
        forgot.findViewById(R.id.forgot_contact_us).performClick();
        Activity support = app.follow();
        assertTrue(support.getClass().getName(), support instanceof ZPPreloginSupportPage);

        // assertDials takes the next started activity, so each click has to be checked before the
        // next one.
        support.findViewById(R.id.us_contact).performClick();
        assertDials("+1 555 010 0100");
        support.findViewById(R.id.india_contact).performClick();
        assertDials("+91 555 010 0200");
        support.findViewById(R.id.email).performClick();
        // The email button starts a chooser that wraps the SENDTO intent, which is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + support.getString(R.string.zp_support_email_address), email.getDataString());

        // back from the login page it opens, the page is still there
        support.findViewById(R.id.referralcodeButton).performClick();
        app.follow();
        // The support page is returned and is not finishing, so it stayed on the stack under the
        // page it opened.
        assertTrue(app.back() == support && !support.isFinishing());
    }

    // Job 10: terms of use

    @Test
    public void termsLinkOnSignupOpensTermsPage() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3, false);
        ZPAppDriver.idle();
        onScreen(landing, R.id.register).performClick();
        Activity signup = app.follow();
        TextView link = signup.findViewById(R.id.textview_reg1);
        // The first clickable span in the signup text is the terms link; it is called directly
        // rather than through a touch on the text.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        Activity terms = app.follow();
        assertTrue(terms.getClass().getName(), terms instanceof ZPTermsConditionsActivity);
        WebView web = terms.findViewById(R.id.termsofuse);
        // The WebView shadow records the last URL the terms page loaded.
        assertEquals("https://www.terms.example/privacy.php", shadowOf(web).getLastLoadedUrl());
    }

    // Job 11: forced update

    @Test
    public void forceUpdateOpensItsScreenWhenRequiredVersionIsAboveApps() throws Exception {
        // The server is shared by all tests, so the finally block puts the bundled config back for
        // the tests that follow.
        ReplacementServer server = ZPTestServer.get();
        try {
            // The required version is one above the app's own, which forces the update screen.
            server.setConfig(updateConfig(true, ZPApplication.getVersionCode() + 1));
            Activity forced = app.launchAndLand(null);
            assertTrue(forced.getClass().getName(), forced instanceof ZPForceUpdateActivity);
            assertEquals("Update to go on", text(forced.findViewById(R.id.message)));
            forced.findViewById(R.id.update_button).performClick();
            Intent store = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.Zallezo", store.getDataString());
            // back returns the same forced screen after the store intent, so the click did not
            // finish it.
            assertSame(forced, app.back());
        } finally {
            server.setConfig(ZPAppDriver.asset("config.json"));
        }
    }

    /** Only force_app_update with a required version above the app's forces the update. */
    @Test
    public void noForcedUpdateWhenVersionIsMetOrFlagIsOff() throws Exception {
        ReplacementServer server = ZPTestServer.get();
        try {
            // A required version equal to the app's does not force the update, because it must be
            // strictly above.
            server.setConfig(updateConfig(true, ZPApplication.getVersionCode()));
            Activity landed = app.launchAndLand(null);
            assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
            // With the flag off, even a higher required version leaves routing on the landing
            // page.
            server.setConfig(updateConfig(false, ZPApplication.getVersionCode() + 1));
            landed = app.launchAndLand(null);
            assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
        } finally {
            server.setConfig(ZPAppDriver.asset("config.json"));
        }
    }

    /** The bundled config with the update keys set. */
    private static String updateConfig(boolean force, int requiredVersion) throws Exception {
        // The asset is parsed again on each call, so keys from an earlier call never carry over.
        JSONObject config = new JSONObject(ZPAppDriver.asset("config.json"));
        config.put("force_app_update", force);
        config.put("req_app_ver", requiredVersion);
        config.put("update_msg", "Update to go on");
        return config.toString();
    }

    private static void assertDials(String number) {
        Intent dial = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Uri.encode escapes the plus sign and the spaces, so "+1 2" becomes tel:%2B1%202, which
        // matches how the app builds the dial Uri.
        assertEquals(Uri.parse("tel:" + Uri.encode(number)), dial.getData());
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if
        // onScreen found nothing.
        return ((TextView) view).getText().toString();
    }

    /** The view with this id that is on screen (a pager lays out its next pages beside it), or null. */
    private static View onScreen(Activity activity, int id) {
        // The search starts at the decor view so that it covers the whole window.
        return find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        // A subtree is pruned when it or any ancestor is hidden, or when it has no area on screen;
        // the second check drops the pager's offscreen pages.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search in child order, which returns the first visible match.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Run settings whose server address has nothing behind it: the server doesn't answer. */
    @Implements(ZPEndPoints.class)
    public static class ShadowUnreachableServer extends ShadowZPEndPoints {

        /**
         * Computed once when the class loads, so every call for the API base in a run gets the
         * same dead address.
         */
        private static final String NO_SERVER = "http://127.0.0.1:" + closedPort() + "/";

        /**
         * Replaces the real static initializer with an empty one.
         */
        @Implementation
        protected static void __staticInitializer__() {
            // no native library and no encrypted asset here
        }

        @Implementation
        public static String get(String name) {
            // Only the API base is redirected; every other name is answered by ShadowZPEndPoints.
            return ZPEndPoints.API_BASE_URL.equals(name) ? NO_SERVER : ShadowZPEndPoints.get(name);
        }

        private static int closedPort() {
            // Port 0 asks the system for a free port on loopback; closing the socket leaves the
            // port with nothing listening, so connections are refused.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            } catch (IOException e) {
                // Wrapped so that the field initializer can fail without a checked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
