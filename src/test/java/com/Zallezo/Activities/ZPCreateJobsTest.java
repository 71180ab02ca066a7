/*
 * Drives the app end to end under Robolectric to create and edit zallezos, and checks the screens,
 * the local manager's state and the records the test server keeps. Each test places a simulated
 * device fix with deviceAt, reaches home through skipToHome or loginToHome, and then walks the
 * screens through the ZPAppDriver rule. Users, buildings and owned zallezos needed as setup are
 * made straight over the server API through api(), outside the app. Two shadows shape the device:
 * a geocoder that finds places only by a prefix of "Charminar" and never names an address for a
 * position, and a ResultReceiver that runs the framework's own send. Waits that depend on
 * background services go through waitWithServices, which runs the started services on every poll.
 */
package com.Zallezo.Activities;

import static com.Zallezo.ZPAppDriver.app;
import static com.Zallezo.ZPAppDriver.shown;
import static com.Zallezo.ZPAppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;
import com.Zallezo.ZPTestServer;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Jobs 15-21, 30, 31 and 35 (creating and editing zallezos) from the app's start, and the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZPCreateJobsTest.ShadowPlacesGeocoder.class, ZPCreateJobsTest.ShadowPostingResultReceiver.class})
public class ZPCreateJobsTest {

    // Robolectric property that marks windows visible. createByPlacingPin sets it only around
    // following the map screen, and restoreWindows clears it again after every test.
    private static final String WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible";
    // One password for every user these tests register, so loginToHome can sign in any account
    // that register or owner made.
    private static final String PASSWORD = "secret12";
    /**
     * Where each test's device is, and the place it searches: apart from every other test's (the
     * server keeps all runs' zallezos, and validation compares postal codes within 2 km).
     */
    private static double sHomeLat, sHomeLng, sPlaceLat, sPlaceLng;
    // Counts the tests started in this JVM; placeDevice raises it before use, so the first test
    // gets 1.
    private static int sRuns;

    // A new driver for each test through the JUnit rule; the static app() import is a separate
    // call used where an application context is needed.
    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    @Before
    public void placeDevice() {
        // Pre-increment: in run 1 the home latitude is 17.6123 + 0.05 = 17.6623, and in run 2 it
        // is 17.7123. A step of 0.05 degrees of latitude is about 5.5 km, which keeps every run
        // more than 2 km from the others.
        sHomeLat = 17.6123 + 0.05 * ++sRuns;
        sHomeLng = 78.9321;
        // The searched place lies 0.02 degrees south and 0.01 degrees west of home. In run 1 that
        // is (17.6423, 78.9221), a couple of kilometres away, so reaching it moves the camera
        // clearly.
        sPlaceLat = sHomeLat - 0.02;
        sPlaceLng = sHomeLng - 0.01;
    }

    @After
    public void restoreWindows() {
        // Clears the property here as well, so a test that fails between setting and clearing it
        // cannot leave windows visible for the next test.
        System.clearProperty(WINDOWS_VISIBLE);
    }

    /**
     * The device's geocoder in these tests: it finds the place "Charminar" by name, and names no
     * position, so the app's reverse geocoding fails and the user types the address.
     */
    @Implements(Geocoder.class)
    public static class ShadowPlacesGeocoder {

        @Implementation
        protected static boolean isPresent() {
            // Reports that a geocoder exists, so the app takes its geocoding path and does not
            // skip it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Every reverse lookup returns an empty list. This is why each Next press in these
            // tests ends in the "enter the address manually" toast.
            return Collections.emptyList();
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // Matches when the trimmed, lower-cased query is a prefix of "charminar"; "Charm"
            // becomes "charm" and matches. Any other query yields an empty list.
            if ("charminar".startsWith(name.trim().toLowerCase(Locale.ROOT))) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, "Charminar, Hyderabad");
                // The found place carries this run's place coordinates, so the camera check in
                // createByPlacingPin can compare against sPlaceLat.
                address.setLatitude(sPlaceLat);
                address.setLongitude(sPlaceLng);
                found.add(address);
            }
            // The listener is called before this method returns, on the caller's thread, with one
            // result or none.
            listener.onGeocode(found);
        }
    }

    /**
     * Android's own ResultReceiver.send, which posts to the receiver's handler; Robolectric's
     * calls back at once on the sending thread (here the reverse-geocode service's).
     */
    @Implements(ResultReceiver.class)
    public static class ShadowPostingResultReceiver {
        /**
         * Robolectric injects the ResultReceiver this shadow stands for, and the reflector call
         * below needs it.
         */
        @RealObject
        private ResultReceiver mReal;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The @Direct reflector calls the framework's real send on mReal rather than this
            // shadow's method, so the call does not recurse back into itself.
            reflector(ResultReceiverReflector.class, mReal).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface ResultReceiverReflector {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }

    @Test
    public void createByPlacingPin() {
        // The fix is placed before launch, so the map screen can open at home and the first camera
        // check compares against sHomeLat.
        deviceAt(sHomeLat, sHomeLng);
        Activity home = skipToHome();

        shown(home, R.id.create_zallezo).performClick();
        Activity decision = app.follow();
        // The decision screen offers a choice between placing a pin and building; this test takes
        // the pin.
        assertTrue(decision instanceof ZPCreateZallezoDecisionActivity);
        decision.findViewById(R.id.decision_map_pin).performClick();
        app.settle();
        // On a phone the screen's window is visible, and the place list drops down only then;
        // Robolectric marks windows visible when asked.
        System.setProperty(WINDOWS_VISIBLE, "true");
        // The property is set only across this follow, so the map screen's window, which is
        // created here, is the one marked visible; the suggestion popup asserted at 188 relies on
        // that.
        ZPCreateZallezoGoogleMapActivity create = app.follow();
        System.clearProperty(WINDOWS_VISIBLE);

        final GoogleMap map = mapOf(create);
        final View next = create.findViewById(R.id.btn_next);
        // Waits until Next is enabled and the camera target is within 1e-6 degrees of latitude
        // (about 0.1 m) of the device fix. Each poll also runs the started services.
        waitWithServices("the camera is at the fix", () -> next.isEnabled()
                && Math.abs(map.getCameraPosition().target.latitude - sHomeLat) < 1e-6);
        // A new zallezo opens at zoom 19; compare editOwnZallezo, where the map opens at the
        // stored zoom of 18.
        assertEquals(19f, map.getCameraPosition().zoom, 0.01);

        // Drags 200 px downward in ten steps. The wait below expects this to move the camera
        // target north, so latitude rises above home.
        drag(create, 0, 200);
        waitWithServices("the drag settles", () -> next.isEnabled()
                && map.getCameraPosition().target.latitude > sHomeLat + 1e-6);

        AutoCompleteTextView search = (AutoCompleteTextView) create.findViewById(R.id.search_text);
        search.requestFocus();
        // The text goes through the shadow geocoder's name lookup; "Charm" matches, so the adapter
        // fills with one suggestion.
        search.setText("Charm");
        waitUntil("a suggestion", () -> search.getAdapter().getCount() > 0);
        assertTrue(search.isPopupShowing());
        // Picks the first suggestion and completes it as a user tap would; the camera should then
        // move to the place's coordinates.
        search.setListSelection(0);
        search.performCompletion();
        waitWithServices("the camera is at the place", () -> next.isEnabled()
                && Math.abs(map.getCameraPosition().target.latitude - sPlaceLat) < 1e-6);

        // the device names no address here: the user types it
        next.performClick();
        ZPAppDriver.idle();
        assertEquals("Failed to find address. Please enter the address manually!", ShadowToast.getTextOfLatestToast());
        // The title field comes prefilled with "Home" on this new-zallezo path.
        assertEquals("Home", text(create, R.id.title));
        create.findViewById(R.id.btn_save).performClick();
        ZPAppDriver.idle();
        // With the area fields empty, save marks city with err_required, and the save button still
        // showing proves the step was not left.
        assertEquals(create.getString(R.string.err_required), ((TextView) create.findViewById(R.id.city)).getError());
        assertTrue(create.findViewById(R.id.btn_save).isShown());

        type(create, R.id.house_num, "5-2-11");
        type(create, R.id.locality, "Pathergatti");
        type(create, R.id.city, "Hyderabad");
        type(create, R.id.postalcode, "500002");
        type(create, R.id.state, "Telangana");
        type(create, R.id.country, "India");
        create.findViewById(R.id.btn_save).performClick();
        // Filling every area field lets save go through to the congrats screen, which
        // followWhenOpened waits for.
        ZPZallezoCongratsActivity congrats = app.followWhenOpened();

        String code = text(congrats, R.id.text_view_new_zallezo_code);
        // Codes are four capital letters then four digits; the code is passed as the message so a
        // failure shows it.
        assertTrue(code, code.matches("[A-Z]{4}[0-9]{4}"));
        ZPZallezoModel stored = ZPZallezoManager.getSharedInstance().getModel(code);
        assertEquals("Home", stored.getTitle());
        JsonObject onServer = fetch(code);
        // The stored location is the searched place, not the earlier dragged point, because the
        // search came last.
        assertEquals(sPlaceLat, onServer.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
        assertEquals("Hyderabad", onServer.getAsJsonObject("address").get("city").getAsString());
        assertEquals("google", onServer.get("map_src").getAsString());
    }

    @Test
    public void createFlatInNearbyBuilding() {
        // The building is 0.001 degrees (about 110 m) north of the device, close enough for the
        // nearby list.
        String building = createBuilding("Lotus Towers", sHomeLat + 0.001, sHomeLng);
        deviceAt(sHomeLat, sHomeLng);
        Activity home = skipToHome();
        // Keeps the first step's instance. The rotation that follows replaces it, and the final
        // assertion checks that this old instance was never finished.
        Activity turned = startBuildingFlow(home);
        // the phone turns on the first step
        Activity flow = app.rotate();

        flow.findViewById(R.id.search_nearby_building_zallezo).performClick();
        // The nearby-building search screen opens from the rotated instance, which proves the
        // button still works after the turn.
        ZPBuildingZallezoNearbyActivity nearby = app.followWhenOpened();
        ListView list = (ListView) nearby.findViewById(R.id.list_view);
        waitUntil("the nearby buildings", () -> list.getAdapter().getCount() > 0);
        // Row 0 is expected to be this building; each run's home is kilometres from other runs'
        // buildings, so no other run's building comes first.
        assertEquals(building, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.zallezo_code))
                .getText().toString());
        // Clicks row 0 with a freshly inflated view, which is enough for the list's item-click
        // listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ZPBuildingZallezoAddressActivity flat = app.follow();

        input(flat, R.id.user_input_fragment_flat_title, "My flat");
        input(flat, R.id.user_input_fragment_flat_number, "B209");
        // The button inside the flat-number fragment submits both the title and the flat fields.
        button(flat, R.id.user_input_fragment_flat_number).performClick();
        ZPZallezoCongratsActivity congrats = app.followWhenOpened();

        String code = text(congrats, R.id.text_view_new_zallezo_code);
        assertTrue(code, !code.equals(building) && code.matches("[A-Z]{4}[0-9]{4}"));
        JsonObject onServer = fetch(code);
        assertEquals("My flat", onServer.get("title").getAsString());
        // A flat is stored as zp_type 2, while the building it belongs to is zp_type 6, as
        // createBuilding asserts.
        assertEquals(2, onServer.get("zp_type").getAsInt());
        assertEquals("B209", onServer.getAsJsonObject("address").get("user_aptnum").getAsString());
        assertEquals("Lotus Towers", onServer.getAsJsonObject("address").get("user_buildingname").getAsString());
        // The new flat counts among the user's own zallezos locally, not only on the server.
        assertTrue(ZPZallezoManager.getSharedInstance().isZallezoExists(code, ZPConstants.Types.MyZallezo));
        // the earlier steps closed behind it; the screen the turn replaced heard nothing more
        assertTrue(flow.isFinishing() && nearby.isFinishing() && !turned.isFinishing());
    }

    @Test
    public void keepBuildingCodeAsReceived() {
        String building = createBuilding("Palm Court", sHomeLat, sHomeLng + 0.001);
        deviceAt(sHomeLat, sHomeLng);
        Activity home = skipToHome();
        Activity flow = startBuildingFlow(home);

        // The code is typed in lower case, and the assertion below shows the app still finds the
        // building.
        input(flow, R.id.user_input_fragment, building.toLowerCase(Locale.ROOT));
        button(flow, R.id.user_input_fragment).performClick();
        ZPBuildingZallezoAddressActivity flat = app.followWhenOpened();
        // The title comes from the server's record, "Palm Court", which proves the lookup
        // succeeded.
        assertEquals("Palm Court", text(flat, R.id.building_zallezo_title));

        // Skipping the flat asks for confirmation before the building code is kept as a received
        // code.
        flat.findViewById(R.id.skip_building_zallezo).performClick();
        ZPAppDriver.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("For future reference, " + building + " will be added to your list of received Zipprs.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ZPAppDriver.idle();
        // Confirming closes the building flow and returns to the same home instance.
        assertEquals(home, app.settle());

        assertTrue(ZPZallezoManager.getSharedInstance().isZallezoExists(building, ZPConstants.Types.RecentZallezo));
        // The server copy is checked through a restore of the app user's session, polled until the
        // received list's codes contain the building.
        waitUntil("the server keeps it as received", () -> restore().getAsJsonObject("subscriptions")
                .getAsJsonObject("received").getAsJsonArray("zipprs").toString().contains(building));
        // Keeping a building as received adds nothing to the zallezos the user owns.
        assertEquals(0, ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo());
    }

    @Test
    public void editOwnZallezo() {
        // The result holds the email, the session token and the code of the one zallezo, stored at
        // zoom 18.
        String[] user = registerWithZallezo("Office", 18);
        String code = user[2];
        // The device is at the place rather than at the zallezo, so the camera check at home
        // proves the edit map opens at the stored point and ignores the fix.
        deviceAt(sPlaceLat, sPlaceLng);
        Activity home = loginToHome(user[0]);
        Activity detail = openFromList(home, code);

        shown(detail, R.id.edit_button).performClick();
        ZPCreateZallezoGoogleMapActivity edit = app.follow();
        GoogleMap map = mapOf(edit);
        View next = edit.findViewById(R.id.btn_next);
        waitWithServices("the map at the zallezo", () -> next.isEnabled()
                && Math.abs(map.getCameraPosition().target.latitude - sHomeLat) < 1e-6);
        // The edit screen restores the zoom stored with the zallezo.
        assertEquals(18f, map.getCameraPosition().zoom, 0.01);

        // a few metres: the stored address stays
        drag(edit, 25, 0);
        // The 25 px drag to the right moves the target slightly west, so the longitude falls below
        // home. The move stays within the 20 m that keeps the stored address.
        waitWithServices("the small move settles", () -> next.isEnabled()
                && map.getCameraPosition().target.longitude < sHomeLng - 1e-6);
        next.performClick();
        ZPAppDriver.idle();
        // The stored locality is the first comma-separated part of the read-only address line.
        assertEquals("Pathergatti", text(edit, R.id.uneditable_text).split(",")[0]);
        type(edit, R.id.title, "Head office");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving an edit finishes the map screen once the update is done, instead of opening
        // congrats.
        waitUntil("the update", edit::isFinishing);
        assertEquals(detail, app.settle());

        JsonObject onServer = fetch(code);
        assertEquals("Head office", onServer.get("title").getAsString());
        // The server counts versions: 1 at creation, 2 after this one update.
        assertEquals(2, onServer.get("version").getAsInt());
        assertTrue(onServer.getAsJsonObject("location").get("longitude").getAsDouble() < sHomeLng);
        ZPZallezoModel stored = ZPZallezoManager.getSharedInstance().getModel(code);
        assertEquals("Head office", stored.getTitle());
        assertEquals(2, stored.getVersion(), 0);
        // The detail screen's title view is found as a sibling of its edit button and already
        // shows the new title.
        assertEquals("Head office", ((TextView) ((View) shown(detail, R.id.edit_button).getParent())
                .findViewById(R.id.titleTextView)).getText().toString());
        // an update, not a new zallezo
        assertEquals(1, restore().getAsJsonObject("personal_zipprs").getAsJsonArray("zipprs").size());
    }

    @Test
    public void congratsNextSteps() {
        String building = createBuilding("Rose Villa", sHomeLat, sHomeLng);
        deviceAt(sHomeLat, sHomeLng);
        // An anonymous user makes a flat, so the congrats screen below is the one reached without
        // an account.
        ZPZallezoCongratsActivity congrats = createFlat(skipToHome(), building);
        String code = text(congrats, R.id.text_view_new_zallezo_code);

        // the services offered for it; an anonymous user is asked to register first
        ListView services = servicesOf(congrats);
        assertEquals("Services Available for " + code, text(congrats, R.id.header_text));
        // Uses the call-to-action of the first service row; without an account it shows the
        // register dialog and opens nothing.
        services.getAdapter().getView(0, null, services).findViewById(R.id.call_to_action).performClick();
        assertEquals(congrats.getString(R.string.msg_register_to_use_services), latestDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // share: Facebook, Share Via Zallezo, Email, More
        ViewGroup options = (ViewGroup) congrats.findViewById(R.id.share_options);
        assertEquals(4, options.getChildCount());
        // Child 3 ("More") starts a share intent whose text contains the new code.
        options.getChildAt(3).performClick();
        Intent sent = sharedText();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        // Child 1 ("Share Via Zallezo") needs an account, so it shows the register message in
        // place of sharing.
        options.getChildAt(1).performClick();
        assertEquals(congrats.getString(R.string.msg_register_to_share_via_zallezo), latestDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // add a picture: its detail screen opens for that
        congrats.findViewById(R.id.add_picture).performClick();
        Activity detail = app.follow();
        // The detail screen opens with the add-picture action and the congrats model as its extra.
        assertEquals(ZPZallezoDetailGoogleMap.ZP_ACTION_ADD_PICTURE, detail.getIntent().getAction());
        assertEquals(code, ((ZPZallezoModel) detail.getIntent().getParcelableExtra("zallezoModel")).getZallezoCode());
        // Congrats finishes as it hands over to the detail screen.
        assertTrue(congrats.isFinishing());
    }

    @Test
    public void requestCustomCode() {
        String building = createBuilding("Green Park", sHomeLat, sHomeLng);
        // Same unique-email scheme as owner and registerUser; the account is verified and has no
        // zallezos of its own.
        String email = "create" + System.nanoTime() + "-" + (++sUsers) + "@test.example";
        register(email, true);
        deviceAt(sHomeLat, sHomeLng);
        ZPZallezoCongratsActivity congrats = createFlat(loginToHome(email), building);
        String code = text(congrats, R.id.text_view_new_zallezo_code);

        congrats.findViewById(R.id.customize_code).performClick();
        // The detail screen receives the custom-code action and then opens the premium request
        // screen itself, which the second follow picks up.
        Activity detail = app.follow();
        assertEquals(ZPZallezoDetailGoogleMap.ZP_ACTION_REQUEST_CUSTOM_CODE, detail.getIntent().getAction());
        ZPPremiumZallezoRequestActivity premium = app.follow();

        // The query of the URL last loaded into the screen's single WebView carries every value
        // the request needs.
        Uri page = Uri.parse(shadowOf(webViewOf(premium)).getLastLoadedUrl());
        assertEquals("CustomZallezoCode", page.getQueryParameter("merchant"));
        assertEquals(code, page.getQueryParameter("zallezo"));
        // The logged-in user's server object id, the API key and the code go to the request page.
        assertEquals(ZPUserManagerProvider.getUser().getObjectId(), page.getQueryParameter("user_objectid"));
        assertEquals(ZPTestServer.API_KEY, page.getQueryParameter("x-zallezo-api-key"));
        assertTrue(page.toString().startsWith(ZPTestServer.baseUrl() + "reqpremium?"));
    }

    @Test
    public void useServiceOfferedForZallezo() {
        String[] user = registerWithZallezo("Shop", 17);
        deviceAt(sHomeLat, sHomeLng);
        Activity detail = openFromList(loginToHome(user[0]), user[2]);

        ListView services = servicesOf(detail);
        // -1 means not found. The loop clicks every row labelled SCHEDULE PICKUP, and courier
        // keeps the last such index.
        int courier = -1;
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            View row = services.getAdapter().getView(i, null, services);
            if ("SCHEDULE PICKUP".equals(((TextView) row.findViewById(R.id.call_to_action)).getText().toString())) {
                courier = i;
                row.findViewById(R.id.call_to_action).performClick();
            }
        }
        // At least one service row must offer pickup for the order screen below to exist.
        assertTrue(courier >= 0);
        Activity order = app.follow();
        Uri page = Uri.parse(shadowOf(webViewOf(order)).getLastLoadedUrl());
        // The order page URL names the courier service and this zallezo's code.
        assertEquals("courier", page.getQueryParameter("service"));
        assertEquals(user[2], page.getQueryParameter("zallezo"));
    }

    @Test
    public void askSomeoneForLocation() {
        Activity home = skipToHome();
        // The logo opens the side menu, whose list shown() then returns.
        shown(home, R.id.logo).performClick();
        ListView menu = shown(home, R.id.sidemenu_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks the menu item whose adapter id is 56, passing that id on to the click
            // listener.
            if (menu.getAdapter().getItemId(i) == 56) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 56);
            }
        }
        // The first screen started is home again, and the ask-location screen follows it.
        assertEquals(home, app.follow());
        ZPAskLocation ask = app.follow();

        ask.findViewById(R.id.ok_button).performClick();
        // OK with no title shows only a toast; the share comes after a title is typed.
        assertEquals(ask.getString(R.string.err_title_required), ShadowToast.getTextOfLatestToast());
        type(ask, R.id.title_edit_text, "Ravi");
        // The link is built as the title is typed: t carries the title and u the current user's
        // object id.
        String link = text(ask, R.id.url_text);
        assertEquals("Ravi", Uri.parse(link).getQueryParameter("t"));
        assertEquals(ZPUserManagerProvider.getUser().getObjectId(), Uri.parse(link).getQueryParameter("u"));
        ask.findViewById(R.id.ok_button).performClick();

        Intent sent = sharedText();
        // OK shares the ask-location message, formatted with the name and the link, then finishes
        // the screen.
        assertEquals(ask.getString(R.string.zp_ask_location_text, "Ravi", link), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ask.isFinishing());
    }

    // ---- the rules these jobs rest on ----

    /** Job 15: anonymous and unverified users may own fewer than generous_zallezo_count (3). */
    @Test
    public void createLimitForAnonymousUser() {
        // One building, used three times, so each pass makes one flat and the count rises by one.
        String building = createBuilding("Limit House", sHomeLat, sHomeLng);
        deviceAt(sHomeLat, sHomeLng);
        Activity home = skipToHome();
        for (int i = 0; i < 3; i++) {
            // under the limit: the choice opens and a flat is made
            ZPZallezoCongratsActivity congrats = createFlat(home, building);
            congrats.findViewById(R.id.back_home).performClick();
            // back_home starts home again; the next pass clicks create on this new instance.
            home = app.follow();
            assertTrue(home instanceof ZPHomeScreen2);
        }
        assertEquals(3, ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo());
        // The fourth create is refused at home: the dialog shows and nothing is started.
        shown(home, R.id.create_zallezo).performClick();
        assertEquals("Without an account you can create up to 3 Zallezos. Register for free to create more.",
                latestDialogMessage());
        assertEquals(null, app.nextStarted());
    }

    /** Job 15: an unverified user at the limit: the server is asked again, then the dialog. */
    @Test
    public void createLimitForUnverifiedUser() {
        // An unverified user who already owns three zallezos, all created over the API before
        // login.
        String[] user = owner(false, 17, "500002", "One", "Two", "Three");
        Activity home = loginToHome(user[0]);
        // Login loads the owned zallezos in the background, so the click must wait until all three
        // are in the manager.
        waitUntil("his zallezos", () -> ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo() == 3);
        final ZPHomeScreen2 unverified = (ZPHomeScreen2) home;
        assertEquals(null, unverified.getSupportFragmentManager().findFragmentByTag(ZPHomeScreen2.FRAG_DLG_VERIFY_EMAIL));
        shown(unverified, R.id.create_zallezo).performClick();
        // The dialog appears only after the server is asked, so the test polls for it rather than
        // asserting at once.
        waitUntil("the verify-email dialog", () -> unverified.getSupportFragmentManager()
                .findFragmentByTag(ZPHomeScreen2.FRAG_DLG_VERIFY_EMAIL) != null);
        assertEquals(null, app.nextStarted());
        ((DialogFragment) unverified.getSupportFragmentManager().findFragmentByTag(ZPHomeScreen2.FRAG_DLG_VERIFY_EMAIL)).dismiss();

        // verified meanwhile (outside the app): the choice opens
        JsonObject change = new JsonObject();
        // The email is changed and marked verified through the API with the user's own token,
        // without the app taking part.
        change.addProperty("email", "verified" + user[0]);
        change.addProperty("email_verified", true);
        api("POST", "users/changeEmail", user[1], change);
        // The same home instance now asks the server again and gets the verified state, so the
        // decision screen opens.
        shown(unverified, R.id.create_zallezo).performClick();
        Activity decision = app.followWhenOpened();
        assertTrue(decision instanceof ZPCreateZallezoDecisionActivity);
    }

    /**
     * Job 21: within 20 m of the stored point the stored address is kept; farther, it is a new
     * place whose address is found again (here the user types it).
     */
    @Test
    public void samePlaceKeepsStoredAddress() {
        // A verified owner with one zallezo, "Stall", at home at zoom 17 with postal code 500002.
        String[] user = owner(true, 17, "500002", "Stall");
        deviceAt(sHomeLat, sHomeLng);
        Activity detail = openFromList(loginToHome(user[0]), user[2]);
        shown(detail, R.id.edit_button).performClick();
        ZPCreateZallezoGoogleMapActivity edit = app.follow();
        GoogleMap map = mapOf(edit);
        View next = edit.findViewById(R.id.btn_next);
        waitWithServices("the map at the zallezo", () -> next.isEnabled()
                && Math.abs(map.getCameraPosition().target.latitude - sHomeLat) < 1e-6);

        // not moved: the stored address to check
        next.performClick();
        // Even unmoved, the reverse lookup fails and the toast shows, while the read-only line
        // keeps the stored locality.
        ZPAppDriver.idle();
        assertEquals("Failed to find address. Please enter the address manually!", ShadowToast.getTextOfLatestToast());
        assertTrue(text(edit, R.id.uneditable_text).startsWith("Pathergatti"));
        // Back returns from the address step to the map step on the same instance.
        app.back();

        // the device 10 m away, the my-location button: still the stored address
        deviceAt(sHomeLat + 0.00009, sHomeLng);
        // Clears earlier toasts, so the null at 505 proves this Next showed none.
        ShadowToast.reset();
        // Clicks the view with raw id 2 inside the map fragment's view, which the comment above
        // names the my-location button.
        mapView(edit).findViewById(2).performClick();
        // 0.00009 degrees of latitude is about 10 m, within the 20 m rule, so the stored address
        // must remain.
        waitWithServices("the camera at the device", () -> next.isEnabled()
                && map.getCameraPosition().target.latitude > sHomeLat + 1e-6);
        next.performClick();
        ZPAppDriver.idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.btn_save).isShown());
        assertTrue(text(edit, R.id.uneditable_text).startsWith("Pathergatti"));
        app.back();

        // about 100 m: another place, whose address the device can't name: the user types it
        drag(edit, 0, 100);
        // 100 px down must lift latitude by more than 0.0005 degrees, about 55 m, past the 20 m
        // rule, so the place counts as new.
        waitWithServices("the drag settles", () -> next.isEnabled()
                && map.getCameraPosition().target.latitude > sHomeLat + 0.0005);
        next.performClick();
        ZPAppDriver.idle();
        assertEquals("Failed to find address. Please enter the address manually!", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.city).isShown());
        // The stored address is not carried over: city and the read-only line are both empty.
        assertEquals("", text(edit, R.id.city));
        assertEquals("", text(edit, R.id.uneditable_text).trim());
    }

    /**
     * The address step: the title and every empty area field but the sublocality are required;
     * after "edit" every area field is; the empty ones get err_required and nothing is sent.
     */
    @Test
    public void addressFieldsRequired() {
        // Postal code stored empty, so it must be among the required fields on the address step.
        String[] user = owner(true, 18, "", "Kiosk");
        deviceAt(sHomeLat, sHomeLng);
        Activity detail = openFromList(loginToHome(user[0]), user[2]);
        shown(detail, R.id.edit_button).performClick();
        ZPCreateZallezoGoogleMapActivity edit = app.follow();
        View next = edit.findViewById(R.id.btn_next);
        // Only Next being enabled is awaited; this test does not check the camera.
        waitWithServices("the map", next::isEnabled);
        next.performClick();
        ZPAppDriver.idle();
        String required = edit.getString(R.string.err_required);

        // Empty title, with an empty stored postal code, gives both errors. Sublocality, also
        // empty, is exempt, and house number has a value.
        type(edit, R.id.title, "");
        edit.findViewById(R.id.btn_save).performClick();
        ZPAppDriver.idle();
        assertEquals(required, error(edit, R.id.title));
        assertEquals(required, error(edit, R.id.postalcode));
        assertEquals(null, error(edit, R.id.sub_locality));
        assertEquals(null, error(edit, R.id.house_num));
        // City has a stored value, so it stays hidden until edit is pressed.
        assertTrue(!edit.findViewById(R.id.city).isShown());

        type(edit, R.id.title, "Kiosk 2");
        type(edit, R.id.postalcode, "500002");
        // Edit shows every area field with its stored values, so city now reads "Hyderabad".
        edit.findViewById(R.id.edit_button).performClick();
        assertEquals("Hyderabad", text(edit, R.id.city));
        // Emptying city after edit must bring back its error, since all area fields are required
        // then.
        type(edit, R.id.city, "");
        ((TextView) edit.findViewById(R.id.title)).setError(null);
        edit.findViewById(R.id.btn_save).performClick();
        ZPAppDriver.idle();
        assertEquals(required, error(edit, R.id.city));
        // Title's old error was cleared by hand above, so null here shows save did not set it
        // again.
        assertEquals(null, error(edit, R.id.title));
        assertEquals(null, error(edit, R.id.sub_locality));
        // Version still 1: a failed check sends nothing to the server.
        assertEquals(1, fetch(user[2]).get("version").getAsInt());

        type(edit, R.id.city, "Secunderabad");
        edit.findViewById(R.id.btn_save).performClick();
        // All fields are valid now; the finishing screen marks the update as done.
        waitUntil("the update", edit::isFinishing);
        JsonObject address = fetch(user[2]).getAsJsonObject("address");
        assertEquals("Secunderabad", address.get("city").getAsString());
        // The typed postal code reached the server along with the new city.
        assertEquals("500002", address.get("postal_code").getAsString());
    }

    /**
     * Job 18: a building code is 4 letters and 4 digits, and must name a building (type 6); the
     * flat step's fields are checked before anything is sent.
     */
    @Test
    public void buildingCodeAndFlatChecks() {
        // Another user's plain zallezo, well formed but not a building, used below as the second
        // wrong code.
        String[] other = owner(true, 17, "500002", "Plain");
        String building = createBuilding("Check Tower", sHomeLat, sHomeLng);
        deviceAt(sHomeLat, sHomeLng);
        Activity flow = startBuildingFlow(skipToHome());
        String wrongCode = flow.getString(R.string.err_enter_zallezo_code);

        // Empty input, three letters, five letters and digits first each fail the format check
        // before any server call.
        for (String input : new String[]{"", "ABC1234", "ABCDE123", "1234ABCD"}) {
            ShadowToast.reset();
            input(flow, R.id.user_input_fragment, input);
            button(flow, R.id.user_input_fragment).performClick();
            // The input is the assertion message, so a failure names the case.
            assertEquals(input, wrongCode, ShadowToast.getTextOfLatestToast());
        }
        // Nine characters go in and eight remain, so the field caps its length at 8.
        input(flow, R.id.user_input_fragment, "ABCD12345");
        assertEquals("ABCD1234", ((TextView) flow.findViewById(R.id.user_input_fragment)
                .findViewById(R.id.edit_text_input)).getText().toString());

        // well formed, but not a building's: unknown, or a plain zallezo
        for (String code : new String[]{"QQQQ0000", other[2]}) {
            // QQQQ0000 is meant to be unknown and other[2] is a plain zallezo; both should get the
            // not-building dialog.
            input(flow, R.id.user_input_fragment, code);
            button(flow, R.id.user_input_fragment).performClick();
            // The answer comes from the server, so the test polls until the dialog shows the
            // message.
            waitUntil("the answer for " + code, () -> flow.getString(R.string.err_not_building_zallezo)
                    .equals(latestDialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
            // A refused code starts no screen.
            assertEquals(null, app.nextStarted());
        }

        // a building's: its flat step, which needs a title (at most 50 characters) and a flat
        input(flow, R.id.user_input_fragment, building);
        button(flow, R.id.user_input_fragment).performClick();
        Activity flat = app.followWhenOpened();
        // Each case is title, flat number and expected toast: a blank title, a blank flat, then a
        // title of 51 characters, one over the limit.
        String[][] cases = {{" ", "B1", "Please enter a title.."}, {"Home", " ", "Please enter your Apartment Number.."},
                {"A title that is far too long for a zallezo: 51 char", "B1", "Zallezo title cannot be more than 50 characters."}};
        for (String[] c : cases) {
            input(flat, R.id.user_input_fragment_flat_title, c[0]);
            input(flat, R.id.user_input_fragment_flat_number, c[1]);
            button(flat, R.id.user_input_fragment_flat_number).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the flat cases moved on or created anything.
        assertEquals(null, app.nextStarted());
        assertEquals(0, ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo());
    }

    // ---- helpers ----

    /** The services list once the server's services are in it. */
    private static ListView servicesOf(Activity activity) {
        // A one-element array lets the lambda hand the found list out.
        final ListView[] list = new ListView[1];
        waitUntil("the services", () -> {
            try {
                // An AssertionError from shown is treated as "not ready yet", so the wait keeps
                // polling.
                list[0] = shown(activity, android.R.id.list);
            } catch (AssertionError notYet) {
                return false;
            }
            // A list that is shown but still empty is not ready yet either.
            return list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    private static CharSequence error(Activity activity, int id) {
        // Converted to a String, so assertEquals against a string resource matches, and a missing
        // error gives null.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static View mapView(Activity activity) {
        // The map fragment's root view, searched in samePlaceKeepsStoredAddress for the
        // my-location button.
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map).getView();
    }

    /** From home: create, building, its code, then title "Home" and flat "A1": congrats. */
    private ZPZallezoCongratsActivity createFlat(Activity home, String building) {
        // The decision, building and flow steps all come from startBuildingFlow.
        Activity flow = startBuildingFlow(home);
        input(flow, R.id.user_input_fragment, building);
        button(flow, R.id.user_input_fragment).performClick();
        Activity flat = app.followWhenOpened();
        input(flat, R.id.user_input_fragment_flat_title, "Home");
        input(flat, R.id.user_input_fragment_flat_number, "A1");
        button(flat, R.id.user_input_fragment_flat_number).performClick();
        // Returns once congrats opens, with the new flat's code shown on it.
        return app.followWhenOpened();
    }

    /** The text the app handed to the system's share (directly or through its chooser). */
    private static Intent sharedText() {
        // Takes the next started activity from the application's shadow; each call consumes one
        // intent.
        Intent share = shadowOf(app()).getNextStartedActivity();
        // A chooser wraps the real intent in EXTRA_INTENT; a direct share is used as it is.
        Intent sent = Intent.ACTION_CHOOSER.equals(share.getAction())
                ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    /** The message of the dialog shown last, or null. */
    private static String latestDialogMessage() {
        // Lets the main looper run first, so a dialog posted by the last click is shown before it
        // is looked up.
        ZPAppDriver.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one has no standard message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static WebView webViewOf(Activity activity) {
        List<View> found = new ArrayList<>();
        collectWebViews(activity.getWindow().getDecorView(), found);
        // Exactly one WebView is expected anywhere in the window.
        assertEquals(1, found.size());
        return (WebView) found.get(0);
    }

    private static void collectWebViews(View view, List<View> found) {
        // Depth-first search; a WebView's own children are not searched.
        if (view instanceof WebView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** A verified user registered over HTTP who owns one zallezo at home; see {@link #owner}. */
    private static String[] registerWithZallezo(String title, float zoom) {
        // One zallezo at home, verified, with postal code 500002.
        return owner(true, zoom, "500002", title);
    }

    /**
     * A user registered over HTTP who owns zallezos with these titles at home, stored at that zoom
     * and with that postal code; his email, token and the first zallezo's code.
     */
    private static String[] owner(boolean verified, float zoom, String postalCode, String... titles) {
        // nanoTime plus the counter keeps every email unique across tests and runs against the
        // shared server.
        String email = "create" + System.nanoTime() + "-" + (++sUsers) + "@test.example";
        String token = register(email, verified);
        String first = null;
        for (String title : titles) {
            JsonObject body = new JsonObject();
            body.addProperty("title", title);
            body.addProperty("countrycode", "IN");
            body.addProperty("map_src", "google");
            // Every title is placed at this run's home point.
            body.add("location", location(sHomeLat, sHomeLng));
            JsonObject mapInfo = new JsonObject();
            mapInfo.addProperty("map_type", 1);
            mapInfo.addProperty("zoom", zoom);
            body.add("map_info", mapInfo);
            JsonObject address = new JsonObject();
            address.addProperty("user_aptnum", "22-1");
            address.addProperty("road_name", "Nayapul Road");
            address.addProperty("sublocality", "");
            address.addProperty("locality", "Pathergatti");
            address.addProperty("city", "Hyderabad");
            address.addProperty("postal_code", postalCode);
            address.addProperty("state", "Telangana");
            address.addProperty("country", "India");
            address.addProperty("countrycode", "IN");
            // The zp_v value 3 matches createBuilding's address.
            address.addProperty("zp_v", 3);
            body.add("address", address);
            // The server's reply names the new code in its "zallezo" field.
            String code = api("POST", "zipprs", token, body).getAsJsonObject().get("zallezo").getAsString();
            // Only the first title's code is kept and returned.
            first = first == null ? code : first;
        }
        return new String[]{email, token, first};
    }

    /** Landing, log in with email and password: home. */
    private Activity loginToHome(String email) {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        shown(landing, R.id.login).performClick();
        Activity login = app.follow();
        type(login, R.id.email, email);
        type(login, R.id.passwordText, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // After login the test waits for home to open, then checks its type.
        Activity home = app.followWhenOpened();
        assertTrue(home instanceof ZPHomeScreen2);
        return home;
    }

    /** Taps the zallezo's row on home's list: its detail screen. */
    private Activity openFromList(Activity home, String code) {
        final View[] row = new View[1];
        // The assignment inside the condition keeps the row found on the successful poll.
        waitUntil("the row of " + code, () -> (row[0] = rowOf(home.getWindow().getDecorView(), code)) != null);
        tap(row[0]);
        Activity detail = app.follow();
        assertTrue(detail instanceof ZPZallezoDetailGoogleMap);
        return detail;
    }

    private static View rowOf(View view, String code) {
        // Matches only a shown strip whose model has this code; a strip without a model is
        // skipped.
        if (view instanceof ZPZallezoStrip && view.isShown() && ((ZPZallezoStrip) view).getModel() != null
                && code.equals(((ZPZallezoStrip) view).getModel().getZallezoCode())) {
            return view;
        }
        // Depth-first over children; returns the first match in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) view).getChildAt(i), code);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger taps the middle of the view. */
    private static void tap(View view) {
        // The centre of the view in its own coordinates.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down, then up 50 ms later at the same point: a tap the view's touch handling receives.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click's work run before the caller follows the next screen.
        ZPAppDriver.idle();
    }

    /** Home's create entry, then "building" in the choice. */
    private Activity startBuildingFlow(Activity home) {
        shown(home, R.id.create_zallezo).performClick();
        Activity decision = app.follow();
        decision.findViewById(R.id.decision_building).performClick();
        // Settles the main looper after the choice, before the started building screen is
        // followed.
        app.settle();
        Activity flow = app.follow();
        assertTrue(flow instanceof ZPBuildingZallezoActivity);
        return flow;
    }

    /** A building zallezo (zp_type 6) made by another user over HTTP; its code. */
    private static String createBuilding(String title, double latitude, double longitude) {
        // The building belongs to a separate unverified user, so it never counts among the test
        // user's own zallezos.
        String token = registerUser(false);
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        // zp_type 6 makes it a building; the assertion below checks that the server kept it.
        body.addProperty("zp_type", 6);
        body.addProperty("countrycode", "IN");
        body.add("location", location(latitude, longitude));
        JsonObject address = new JsonObject();
        address.addProperty("road_name", "Tank Bund Road");
        address.addProperty("locality", "Lower Tank Bund");
        address.addProperty("city", "Hyderabad");
        address.addProperty("postal_code", "500080");
        address.addProperty("state", "Telangana");
        address.addProperty("country", "India");
        address.addProperty("countrycode", "IN");
        address.addProperty("zp_v", 3);
        body.add("address", address);
        // Sent with that user's token; the reply holds the new record.
        JsonObject created = api("POST", "zipprs", token, body).getAsJsonObject();
        assertEquals(6, created.get("zp_type").getAsInt());
        return created.get("zallezo").getAsString();
    }

    private static JsonObject location(double latitude, double longitude) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        return location;
    }

    // Shared counter for the three email builders (owner, registerUser and requestCustomCode).
    private static int sUsers;

    /** A user registered over HTTP (unique email); its session token. */
    private static String registerUser(boolean verified) {
        return register("create" + System.nanoTime() + "-" + (++sUsers) + "@test.example", verified);
    }

    private static String register(String email, boolean verified) {
        JsonObject body = new JsonObject();
        body.addProperty("username", email);
        body.addProperty("password", PASSWORD);
        body.addProperty("name", "Test User");
        body.addProperty("email_verified", verified);
        body.addProperty("countrycode", "IN");
        // The reply's session token authorises the later API calls made for this user.
        return api("POST", "users/register", null, body).getAsJsonObject().get("x-zallezo-sessiontoken").getAsString();
    }

    /** The app user's state as the server restores it. */
    private static JsonObject restore() {
        // Uses the app's own stored session token, so it restores whoever is logged in or
        // anonymous in the app now.
        return api("GET", "users/restore", ZPPreferences.getString("com.zallezo.user.sessiontoken"), null).getAsJsonObject();
    }

    /** The text field of the input fragment in that container. */
    private static void input(Activity activity, int container, String text) {
        ((TextView) activity.findViewById(container).findViewById(R.id.edit_text_input)).setText(text);
    }

    private static View button(Activity activity, int container) {
        // The submit button inside that input fragment.
        return activity.findViewById(container).findViewById(R.id.button);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The zallezo as the server holds it (GET /zipprs). */
    private static JsonObject fetch(String code) {
        // Looks the zallezo up by its code; exactly one record must come back.
        JsonArray found = api("GET", "zipprs?zallezo_codes=" + code, null, null).getAsJsonArray();
        assertEquals(1, found.size());
        return found.get(0).getAsJsonObject();
    }

    /** A call to the replacement server, as test setup or check; its "response". */
    private static JsonElement api(String method, String path, String token, JsonObject body) {
        try {
            // Converts the Gson body to org.json through its text, and the server's reply back to
            // Gson the same way.
            return JsonParser.parseString(ZPTestServer.call(method, "/" + path,
                    body == null ? null : new JSONObject(body.toString()), token).toString());
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so the test fails and callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static void deviceAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        // Location and both providers are switched on, so the app's location request can succeed.
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A recent GPS fix with 10 m accuracy, stamped with the current time and elapsed realtime,
        // so it is not treated as stale.
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners and makes it the last known location.
        shadow.simulateLocation(fix);
    }

    /** Landing, skip: an anonymous user on home, after closing the create choice that opens. */
    private Activity skipToHome() {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        shown(landing, R.id.skip).performClick();
        Activity home = app.followWhenOpened();
        assertTrue(home instanceof ZPHomeScreen2);
        // An anonymous user's home opens the create choice by itself; back closes it, and the same
        // home instance must return.
        Activity decision = app.follow();
        assertTrue(decision instanceof ZPCreateZallezoDecisionActivity);
        assertEquals(home, app.back());
        return home;
    }

    private static void waitWithServices(String what, BooleanSupplier condition) {
        // Each poll first runs services started since the last poll, such as the reverse-geocode
        // service, then tests the condition.
        waitUntil(what, () -> {
            ZPAppDriver.runStartedServices();
            return condition.getAsBoolean();
        });
    }

    private static GoogleMap mapOf(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives through a callback; the one-element array holds it until the wait sees
        // it.
        fragment.getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** A finger drags the map by (dx, dy) pixels. */
    private static void drag(Activity activity, float dx, float dy) {
        SupportMapFragment fragment = (SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.map);
        // Touches go to the fragment view's first child, the map's drawing surface.
        View surface = ((ViewGroup) fragment.getView()).getChildAt(0);
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth each, 10 ms apart: with dy 200, move 3 is at y+60 at down+30 ms.
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        // Lifts at the end point 120 ms after the down, then lets the looper run so the camera
        // change is processed.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ZPAppDriver.idle();
    }
}
