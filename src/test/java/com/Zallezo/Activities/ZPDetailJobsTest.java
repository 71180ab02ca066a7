/*
 * Drives the app from its launch, through its screens, to the detail screen of one saved place,
 * then checks what the user sees, which intents reach other apps, which notifications are posted,
 * which uploads stay queued on the phone and what the test server holds afterwards. Each test
 * first builds its data on the server over HTTP with register, createZallezo and uploadPicture,
 * then logs in through the landing and login screens, so the rows already exist when the home list
 * loads. Apps outside this one are played through Robolectric shadows: package manager entries,
 * results handed back to startActivityForResult, granted permissions, and the in-memory Contacts
 * provider installed before each test. Every test and helper shares the ZPAppDriver rule field to
 * move on to whatever the app opened.
 */
package com.Zallezo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.Google.ZPGoogleApi;
import com.Zallezo.CustomComponents.TouchImageView;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;
import com.Zallezo.ZPTestServer;
import com.Zallezo.ZallezoStore.ZPZallezoStoreWebViewActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs on one zallezo (details, pictures, sharing, directions) and the support, feedback and
 * store jobs run as a user runs them: from the app's start, through its screens, against the
 * replacement server. Other apps (gallery, camera, contacts, maps, browser) are played by the
 * test as the phone has them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPDetailJobsTest {

    /**
     * Every account made by register gets this password, and login types the same one, so the two
     * must stay equal.
     */
    private static final String PASSWORD = "secret12";
    /**
     * Tag under which shareDialog looks up the detail screen's share fragment; if it differs from
     * the tag the app uses, the lookup returns null and the getView call fails.
     */
    private static final String SHARE_DIALOG = "com.zallezo.frag.dlg.inappshare";

    /**
     * JUnit rule shared by all tests and helpers; nextStarted, follow and followWhenOpened are how
     * the tests move on to what the app opened.
     */
    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    /** The phone's contacts app, with the contacts the tests add. */
    @Before
    public void installContactsProvider() {
        // Registers the Contacts class under the real contacts authority, so the app's
        // ContentResolver calls on ContactsContract URIs reach it; each registration builds a new
        // provider whose onCreate makes a fresh in-memory database.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    // ---- jobs ----------------------------------------------------------------------------

    /** Job 14: a tapped row shows its map, code, title and address, with the owner's actions. */
    @Test
    public void rowOpensDetailsWithMapAndOwnerActions() throws Exception {
        // The account exists on the server before the app starts, so the list loaded after login
        // already holds the zallezo; true sends its email as verified.
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        // openRow logs in, waits for this code's row in the personal list, taps its gesture area
        // and follows the detail screen it opens.
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);

        assertEquals(code, text(detail, R.id.zallezoCodeTextView));
        View information = detail.findViewById(R.id.address_fragment_container);
        assertEquals("Home", ((TextView) information.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("MG Road, Indiranagar, Bengaluru, 560038, Karnataka, India",
                ((TextView) information.findViewById(R.id.addOneTextView)).getText().toString());
        // Each of these four controls must be shown and clickable for the account that created the
        // zallezo.
        for (int id : new int[]{R.id.edit_button, R.id.premiumButton, R.id.rightButton, R.id.picture_thumbnail}) {
            assertTrue(ZPAppDriver.shown(detail, id).isClickable());
        }
        // Zoom 16 is the map_info zoom createZallezo sends, so the compact map opens on the stored
        // point at the stored zoom.
        assertCamera(map(ZPAppDriver.shown(detail, R.id.mapView)), 12.97, 77.64, 16);

        // The transparent view over the compact map takes the tap that opens the full-screen map;
        // that map must show the same camera, and the close button must hide its container again.
        ZPAppDriver.shown(detail, R.id.transparent_view).performClick();
        assertTrue(detail.findViewById(R.id.fullscreen_map_container).isShown());
        assertCamera(map(ZPAppDriver.shown(detail, R.id.fullscreen_mapview)), 12.97, 77.64, 16);
        ZPAppDriver.shown(detail, R.id.close_map_button).performClick();
        assertTrue(!detail.findViewById(R.id.fullscreen_map_container).isShown());
    }

    /**
     * Job 25: a picture picked from the gallery is resized, kept on the phone and shown, then the
     * upload service sends it to the server, which attaches it to the zallezo.
     */
    @Test
    public void galleryPictureIsKeptShownAndUploaded() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);

        // Both taps in askForPicture come before the source dialog shows; pickFromGallery then
        // picks the gallery and hands back the 2000x1500 JPEG.
        askForPicture(ZPAppDriver.shown(detail, R.id.picture_thumbnail));
        pickFromGallery(detail, photo("IMG_0001.jpg", 2000, 1500, 0));
        // The local resized copy is found by the zallezo code alone.
        File medium = ZPPicturesManager.getSharedInstance().getMediumFile(code);
        // peekNextStartedService leaves the started upload service queued, so runStartedServices
        // below still runs it; the asserts that follow run before it has run.
        ZPAppDriver.waitUntil("the upload starts", () -> shadowOf(ZPAppDriver.app()).peekNextStartedService() != null);
        assertTrue(medium.exists());
        assertTrue(detail.findViewById(R.id.picture_layout).isShown());
        assertEquals("file://" + medium.getAbsolutePath(), model(code).getDefaultImageUri());

        ZPAppDriver.runStartedServices();
        // Once runStartedServices has run the service, the model's URI is replaced with the
        // server's http URL.
        ZPAppDriver.waitUntil("the picture's URL", () -> model(code).getDefaultImageUri().startsWith("http"));
        JSONObject picture = serverPicture(me, code);
        assertEquals(model(code).getDefaultImageUri(), picture.getJSONObject("default").getString("url"));
        // The bytes served at the picture's URL must equal the local medium file, so the server
        // keeps the resized copy exactly as sent.
        assertTrue(Arrays.equals(Files.readAllBytes(medium.toPath()), download(picture.getJSONObject("default").getString("url"))));
    }

    /** Job 26: the row thumbnail of a zallezo with a picture shows the picture from its URL. */
    @Test
    public void rowThumbnailShowsPictureFromItsUrl() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        // The picture is added over HTTP before login, so the app learns its URL only from what
        // the server returns when the list loads.
        String url = uploadPicture(me, code, photo("shop.jpg", 400, 300, 0));
        ZPHomeScreen2 home = login(me);
        assertEquals(url, model(code).getDefaultImageUri());

        ZPAppDriver.tap(row(home, code).findViewById(R.id.thumbnail));
        ZPZallezoDetailGoogleMap detail = app.followWhenOpened();
        // A row whose zallezo has a picture opens the detail screen with the show-picture action
        // instead of plain details.
        assertEquals(ZPZallezoDetailGoogleMap.ZP_ACTION_SHOW_PICTURE, detail.getIntent().getAction());
        ImageView picture = (ImageView) detail.findViewById(R.id.picture);
        // 400 is the width of the uploaded photo, so the wait ends only when the downloaded bitmap
        // is shown, not while width returns 0.
        ZPAppDriver.waitUntil("the picture loads", () -> width(picture) == 400);
        assertTrue(picture.isShown());

        // The map thumbnail switches the picture view back to the compact map.
        ZPAppDriver.shown(detail, R.id.map_thumbnail).performClick();
        assertTrue(ZPAppDriver.shown(detail, R.id.compact_map_layout).isShown());
    }

    /** Job 27: Share offers the apps; More hands the share text to the phone, Facebook its dialog. */
    @Test
    public void shareHandsTextToOtherAppsAndFacebook() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);
        // The text every share path must carry: the title, a code line, and the server's base URL
        // followed by the code.
        String text = "Home\nZallezo code: " + code + "\n" + ZPTestServer.baseUrl() + code;

        // More share options hands the text to the system as a plain-text ACTION_SEND for any app
        // to take.
        shareDialog(detail).findViewById(R.id.more_share_options).performClick();
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        // Each shareOption call taps Share again, so the option is looked up in a newly opened
        // dialog.
        shareOption(detail, "Facebook").performClick();
        Intent facebook = started();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The share fields are checked through the extras' string form, which lists each key as
        // key=value.
        String feed = facebook.getExtras().toString();
        assertTrue(feed, feed.contains("name=Home") && feed.contains("link=" + ZPTestServer.baseUrl() + code));
    }

    /**
     * Job 28: the phone's contacts are listed and searched; the picked one is sent to the server
     * with the message, and the user with that number receives the zallezo and a notification.
     */
    @Test
    public void shareViaZallezoReachesTheContactsUser() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        // The second account's phone number is known only to the server; the first contact added
        // below reaches it by that number.
        Account meena = register("Meena Iyer", "9845012345", true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        // Contacts.add writes a raw contact plus name and phone data rows; the null email leaves
        // no email row.
        Contacts.add("Meena", "Iyer", "+91 98450 12345", null);
        Contacts.add("Arun", "Rao", "+91 99000 11111", null);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);

        Activity share = shareViaZallezo(detail);
        ListView contacts = (ListView) share.findViewById(R.id.contacts_list);
        // The contacts load asynchronously, so the count is polled until both added contacts are
        // listed.
        ZPAppDriver.waitUntil("the contacts", () -> contacts.getCount() == 2);
        ((TextView) share.findViewById(R.id.search_field)).setText("mee");
        // Typing goes to the provider as contacts/filter/mee; LIKE 'mee%' matches the first
        // contact's given name regardless of case, while no word of the second starts so, leaving
        // one row.
        ZPAppDriver.waitUntil("the search", () -> contacts.getCount() == 1);
        // getView builds a fresh row for position 0, and clicking that view is enough to select
        // the contact through the adapter.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        share.findViewById(R.id.next).performClick();
        ZPAppDriver.idle();
        // The label is singular for one pick; three picks read "3 CONTACTS" in
        // contactsReachUsersByNumberOrEmail.
        assertEquals("1 CONTACT", text(share, R.id.contacts_count));
        assertEquals(ZPTestServer.baseUrl() + code, text(share, R.id.url));
        ((TextView) ZPAppDriver.shown(share, R.id.preview_edittext)).setText("Come over");
        // Next on the message page sends the selected contact and the typed text to the server.
        ZPAppDriver.shown(share, R.id.next).performClick();

        // The share screen finishes after the send, so waiting on isFinishing puts the server
        // checks after it.
        ZPAppDriver.waitUntil("the share is sent", share::isFinishing);
        assertEquals("Successfully shared via Zallezo", ShadowToast.getTextOfLatestToast());
        // The second account received exactly this zallezo, matched through its phone number.
        assertEquals(Arrays.asList(code), received(meena));
        // The push alert joins the sender's name, the title, the code and the message; it is read
        // from the first entry the server returns.
        assertEquals("Ravi Kumar shared Home (" + code + ") with you: Come over",
                ((JSONArray) ZPTestServer.call("GET", "/notifications?limit=50&after=0", null, meena.token))
                        .getJSONObject(0).getJSONObject("push_data").getString("alert"));
    }

    /**
     * Job 29: Navigate shows the overlay; closed before the distance answer comes back, it goes
     * and the app runs on. The distance service can't be reached, so time and distance show "-";
     * OK hands the place to the maps app and closes the overlay.
     */
    @Test
    public void navigateHandsThePlaceToTheMapsApp() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);
        // Gives the app a current GPS location, from which it asks for the distance to the
        // zallezo.
        deviceAt(12.93, 77.62);
        // the distance answer is held until the overlay is closed, as on a slow network
        CountDownLatch asked = new CountDownLatch(1), closed = new CountDownLatch(1);
        // ZPGoogleApi keeps its OkHttpClient in a private field, so reflection is used to add an
        // interceptor to the client that carries the app's distance request.
        Field client = ZPGoogleApi.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        ((OkHttpClient) client.get(ZPGoogleApi.getSharedInstance())).interceptors().add(chain -> {
            // Counts down as the request leaves, then holds it for up to 30 seconds until the
            // overlay is closed; the interceptor stays on the client, so later requests pass at
            // once because closed is then zero.
            asked.countDown();
            try {
                closed.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interceptor.intercept may only throw IOException, so an interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
            // The held request then goes on as usual; with the service out of reach it fails,
            // which leaves the "-" checked below.
            return chain.proceed(chain.request());
        });

        ZPAppDriver.shown(detail, R.id.rightView).performClick();
        // Back is pressed only once the request is in flight, so the overlay closes while its
        // answer is still pending.
        ZPAppDriver.waitUntil("the distance is asked", () -> asked.getCount() == 0);
        detail.onBackPressed();
        // Releasing the request after the close lets its late answer arrive with no overlay to
        // fill; awaitBackgroundWork lets that finish before the check.
        closed.countDown();
        ZPAppDriver.awaitBackgroundWork();
        // The overlay stays hidden, so the late answer did not bring it back or stop the app.
        assertTrue(!detail.findViewById(R.id.frag_direction).isShown());

        // A second Navigate opens a new overlay whose request is no longer held.
        ZPAppDriver.shown(detail, R.id.rightView).performClick();
        ZPAppDriver.idle();
        View overlay = detail.findViewById(R.id.frag_direction);
        assertEquals("Navigate to Home", ((TextView) overlay.findViewById(R.id.header_text)).getText().toString());
        TextView distance = (TextView) overlay.findViewById(R.id.distance);
        // Both time and distance show "-" when no distance answer came.
        ZPAppDriver.waitUntil("time and distance", () -> "-".equals(distance.getText().toString()));
        assertEquals("-", ((TextView) overlay.findViewById(R.id.time)).getText().toString());
        ZPAppDriver.shown(detail, R.id.ok_button).performClick();

        Intent maps = started();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is the zallezo's point written with six decimals, 12.97 as 12.970000,
        // and the intent is pinned to the maps app's package.
        assertEquals("google.navigation:q=12.970000,77.640000", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // OK closes the overlay after handing the place off.
        assertTrue(!detail.findViewById(R.id.frag_direction).isShown());
    }

    /** Job 45: the FAQ opens answers on a tap; the support number is dialled; email goes out. */
    @Test
    public void supportShowsFaqAndCallsOrEmails() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        // Position 6 of the side menu opens the support page, here and in the feedback tests.
        Activity support = fromMenu(login(me), 6);

        ListView faq = ZPAppDriver.shown(support, R.id.listview_container);
        // The FAQ list shows one row per entry of the bundled asset's result array.
        assertEquals(new JSONObject(ZPAppDriver.asset("frequently_asked_questions.json")).getJSONArray("result").length(), faq.getCount());
        assertEquals("1. What is a Zallezo?", rowText(faq, 0, R.id.questionTextView).getText().toString());
        // A collapsed answer is held to three lines; the item click expands that row's answer,
        // seen in a freshly built row view.
        assertEquals(3, rowText(faq, 0, R.id.answerTextView).getMaxLines());
        shadowOf(faq).performItemClick(0);
        assertTrue(rowText(faq, 0, R.id.answerTextView).getMaxLines() > 3);

        assertEquals("+91 555 555 0100", text(support, R.id.india_contact));
        ZPAppDriver.shown(support, R.id.india_contact).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is decoded before comparing, since the spaces and plus in the number may be
        // encoded.
        assertEquals("tel:+91 555 555 0100", Uri.decode(dial.getDataString()));
        ZPAppDriver.shown(support, R.id.email).performClick();
        // Email goes through a chooser titled "Send email..."; the wrapped ACTION_SENDTO intent
        // carries the mailto address.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@example.com", email.getDataString());
    }

    /** Job 46: feedback is sent with the account's email; the screen thanks and closes. */
    @Test
    public void feedbackIsSentWithTheAccountsEmail() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        Activity support = fromMenu(login(me), 6);
        // The random suffix makes the text unique, so feedbackOnServer finds this test's entry
        // among everything the server holds.
        String feedback = "Please add dark mode " + UUID.randomUUID();

        sendFeedback(support, feedback);
        ZPAppDriver.waitUntil("the feedback is sent", support::isFinishing);
        assertEquals(support.getString(R.string.success_feedback_updated), ShadowToast.getTextOfLatestToast());
        // The signed-in account's email travels with the feedback, though no email was typed on
        // the form.
        assertEquals(me.email, feedbackOnServer(feedback).get("email").getAsString());
    }

    /**
     * Job 48: the store lists the server's items; one the points pay for opens its order page,
     * which closes when the order is done; the icon shows the large picture.
     */
    @Test
    public void storeOrdersAnItemThePointsPayFor() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        // 300 points cover the 299 price of the item at position 1.
        ZPTestServer.get().awardPoints(me.email, 300);
        // Position 3 of the side menu opens the store, here and in the other store tests.
        FragmentActivity store = (FragmentActivity) fromMenu(login(me), 3);

        RecyclerView items = ZPAppDriver.shown(store, R.id.recyclerview);
        // The server gives three items; the count is polled because they load asynchronously.
        ZPAppDriver.waitUntil("the items", () -> items.getChildCount() == 3);
        assertEquals("Zallezo door plate", ((TextView) items.getChildAt(1).findViewById(R.id.service_title)).getText().toString());
        assertEquals("\u20b9 299", ((TextView) items.getChildAt(1).findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("Order", ((TextView) items.getChildAt(1).findViewById(R.id.call_to_action)).getText().toString());

        // Tapping the item's logo opens the image viewer fragment, which back then removes.
        items.getChildAt(1).findViewById(R.id.service_logo).performClick();
        ZPAppDriver.idle();
        TouchImageView large = ZPAppDriver.shown(store, R.id.touch_image_view);
        ZPAppDriver.waitUntil("the large picture", () -> width(large) == 1);
        store.onBackPressed();
        ZPAppDriver.idle();
        // After back, no fragment tagged frag_image_viewer is left.
        assertEquals(null, store.getSupportFragmentManager().findFragmentByTag("frag_image_viewer"));

        items.getChildAt(1).findViewById(R.id.call_to_action).performClick();
        ZPZallezoStoreWebViewActivity order = app.followWhenOpened();
        WebView page = (WebView) order.findViewById(R.id.service_integration_web_view);
        // The order page loads the server's order URL for this item.
        assertEquals(ZPTestServer.baseUrl() + "store/order?item=doorplate", shadowOf(page).getLastLoadedUrl());
        // Handing the page's done URL to the WebViewClient makes it finish the order screen
        // instead of loading it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "comzippr://done");
        assertTrue(order.isFinishing());
    }

    // ---- rules ---------------------------------------------------------------------------

    /**
     * A camera photo taken sideways is turned upright and sampled down by powers of two to the
     * picture view (a 320x200 view takes a quarter of 1600x1200); a 128px thumbnail is made; it
     * replaces the zallezo's picture on the server instead of adding another.
     */
    @Test
    public void cameraPictureIsTurnedUprightResizedAndReplacesTheOld() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        // A picture exists before the new one is taken, so the new one must replace it and leave a
        // single image.
        String old = uploadPicture(me, code, photo("old.jpg", 400, 300, 0));
        // Registers a camera activity that answers ACTION_IMAGE_CAPTURE in the default category,
        // so an image-capture intent resolves on this phone.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(ZPAppDriver.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ZPAppDriver.app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);

        // The first tap on the thumbnail switches to the picture view showing the old picture,
        // whose width is 400.
        ZPAppDriver.shown(detail, R.id.picture_thumbnail).performClick();
        ImageView picture = (ImageView) detail.findViewById(R.id.picture);
        ZPAppDriver.waitUntil("the old picture", () -> width(picture) == 400);
        // The picture view's laid-out size, 320x200, is what the new photo is sized against.
        assertEquals(320, picture.getWidth());
        assertEquals(200, picture.getHeight());
        // Asking again from the picture view shows the source dialog; item 0 is the camera.
        askForPicture(picture);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes its photo where it was asked to: the app's file provider shares
        // its Pictures folder as "pictures" (the JVM here can't open the provider's descriptor)
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the file name varies, so removing the last path segment leaves the provider's fixed
        // pictures prefix.
        assertEquals("content://com.Zallezo.provider/pictures/", output.toString().replace(output.getLastPathSegment(), ""));
        // The rotated photo is written under that name in the app's external Pictures folder,
        // where the provider maps it, as a camera app would write it.
        Files.copy(photo("camera.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90).toPath(),
                new File(ZPAppDriver.app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath());
        // The camera returns no data intent; the app reads the photo from the URI it passed in
        // EXTRA_OUTPUT.
        shadowOf(detail).receiveResult(shot.intent, Activity.RESULT_OK, null);

        ZPAppDriver.waitUntil("the upload starts", () -> shadowOf(ZPAppDriver.app()).peekNextStartedService() != null);
        // With EXIF rotate 90, the 1600x1200 photo is 1200x1600 upright; dividing by 4 gives
        // 300x400, read here from the file's header.
        assertEquals(Arrays.asList(300, 400), size(ZPPicturesManager.getSharedInstance().getMediumFile(code)));
        // The thumbnail is a 128-pixel square.
        assertEquals(Arrays.asList(128, 128), size(ZPPicturesManager.getSharedInstance().getThumbnailFile(code)));
        ZPAppDriver.runStartedServices();
        // The wait needs a remote URL that differs from the old one, so the old picture's URL
        // cannot end it early.
        ZPAppDriver.waitUntil("the new picture's URL", () -> model(code).getDefaultImageUri().startsWith("http")
                && !model(code).getDefaultImageUri().equals(old));
        JSONArray images = ((JSONArray) ZPTestServer.call("GET", "/zipprs?zallezo_codes=" + code, null, me.token))
                .getJSONObject(0).getJSONObject("zallezo_media").getJSONArray("images");
        // One image on the server means the upload replaced the old picture instead of adding a
        // second.
        assertEquals(1, images.length());
        assertEquals(model(code).getDefaultImageUri(), images.getJSONObject(0).getJSONObject("default").getString("url"));
    }

    /**
     * Two uploads at once that both fail (their zallezos were deleted from another phone) each
     * leave a retry notification for their own zallezo.
     */
    @Test
    public void concurrentFailedUploadsEachKeepTheirRetry() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        // Two zallezos, so two uploads are queued at the same time.
        String[] codes = {createZallezo(me, "Home", 12.97, 77.64), createZallezo(me, "Office", 12.98, 77.65)};
        ZPHomeScreen2 home = login(me);
        for (String code : codes) {
            // The thumbnail of a row without a picture opens its detail screen to add one.
            ZPAppDriver.tap(row(home, code).findViewById(R.id.thumbnail));
            ZPZallezoDetailGoogleMap detail = app.followWhenOpened();
            // answers the storage prompt (the first row) or drops the last row's gallery request
            app.nextStarted();
            // Each photo is named after its code, so the two files differ.
            pickFromGallery(detail, photo("IMG_" + code + ".jpg", 1200, 900, 0));
            // The upload is queued locally before the next row is opened.
            ZPAppDriver.waitUntil("the upload is queued", () -> pendingUploads(code) == 1);
            // Back returns to home, which the next pass through the loop taps.
            app.back();
            home = app.follow();
        }
        for (String code : codes) {
            // Both zallezos are deleted on the server before any upload service runs, so both
            // uploads are refused.
            ZPTestServer.call("DELETE", "/zipprs?zallezo_codes=" + code, null, me.token);
        }

        // Runs both started upload services, and both fail.
        ZPAppDriver.runStartedServices();
        NotificationManager notifications = (NotificationManager) ZPAppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ZPAppDriver.waitUntil("a failure notification each", () -> shadowOf(notifications).size() == 2);
        for (String code : codes) {
            // Each failure notification is posted with its code's hashCode as id, so the two don't
            // replace each other and each is found by its own code.
            Notification failed = shadowOf(notifications).getNotification(code.hashCode());
            assertEquals("Upload failed for " + code, failed.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /**
     * A picture whose upload never ran (the phone ended the app first) stays queued on the
     * phone and is uploaded when the app is next started.
     */
    @Test
    public void queuedUploadResumesAfterRestart() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        ZPHomeScreen2 home = login(me);

        // a row without a picture opens its zallezo to add one
        ZPAppDriver.tap(row(home, code).findViewById(R.id.thumbnail));
        ZPZallezoDetailGoogleMap detail = app.followWhenOpened();
        // The tap opens nothing; the source dialog that pickFromGallery answers comes up directly.
        assertEquals(null, app.nextStarted());
        pickFromGallery(detail, photo("IMG_0002.jpg", 1200, 900, 0));
        // getNextStartedService takes the upload service's start off Robolectric's queue, so it
        // never runs before the restart, as when the phone ends the app.
        ZPAppDriver.waitUntil("the upload is queued", () -> shadowOf(ZPAppDriver.app()).getNextStartedService() != null);
        // Meanwhile the upload is kept in the local data store.
        assertEquals(1, pendingUploads(code));
        // The server holds no media for the zallezo yet.
        assertTrue(!((JSONArray) ZPTestServer.call("GET", "/zipprs?zallezo_codes=" + code, null, me.token)).getJSONObject(0).has("zallezo_media"));

        app.restartProcess();
        // Launching lands on home without a login, so the session outlives the restart.
        assertTrue(app.launchAndLand(null) instanceof ZPHomeScreen2);
        // Running the services started during the relaunch sends the queued picture.
        ZPAppDriver.runStartedServices();
        ZPAppDriver.waitUntil("the picture's URL", () -> model(code).getDefaultImageUri().startsWith("http"));
        // A sent upload leaves the queue.
        assertEquals(0, pendingUploads(code));
        assertTrue(Arrays.equals(Files.readAllBytes(ZPPicturesManager.getSharedInstance().getMediumFile(code).toPath()),
                download(serverPicture(me, code).getJSONObject("default").getString("url"))));
    }

    /**
     * An upload the server refuses (the zallezo was deleted from another phone meanwhile) leaves
     * the picture queued, and the user is told on the screen and by a notification.
     */
    @Test
    public void refusedUploadIsReportedAndStaysQueued() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);
        askForPicture(ZPAppDriver.shown(detail, R.id.picture_thumbnail));
        pickFromGallery(detail, photo("IMG_0003.jpg", 800, 600, 0));
        ZPAppDriver.waitUntil("the upload starts", () -> shadowOf(ZPAppDriver.app()).peekNextStartedService() != null);
        // Deleting after the service is asked to start, but before it runs, makes the server
        // refuse the upload.
        ZPTestServer.call("DELETE", "/zipprs?zallezo_codes=" + code, null, me.token);

        ZPAppDriver.runStartedServices();
        // The wait needs a dialog with this title, since an earlier dialog, such as the picture
        // source one, may still be the latest.
        ZPAppDriver.waitUntil("the failure is told", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Picture upload failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Upload failed for " + code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused picture stays in the pending queue for a retry.
        assertEquals(1, pendingUploads(code));
        NotificationManager notifications = (NotificationManager) ZPAppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found under the code's hashCode, the same id scheme as in the
        // concurrent failure test.
        Notification failed = shadowOf(notifications).getNotification(code.hashCode());
        assertEquals("Upload failed for " + code, failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to retry picture upload", failed.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Every share channel carries the same text: title (the app's name when there is none),
     * code and link; Facebook gets the name, the app's message and the link.
     */
    @Test
    public void shareTextNamesTitleCodeAndLink() throws Exception {
        // Installing a package with this name makes the package manager report it present, so the
        // dialog offers a row for it.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(ZPAppDriver.app().getPackageManager()).installPackage(whatsapp);
        Account me = register("Ravi Kumar", null, true);
        // An empty title, so the share text falls back to the app's name on its first line.
        String code = createZallezo(me, "", 12.97, 77.64);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);
        String text = "Zallezo\nZallezo code: " + code + "\n" + ZPTestServer.baseUrl() + code;

        shareOption(detail, "Whatsapp").performClick();
        Intent whatsappShare = started();
        // The messaging share is pinned to that package.
        assertEquals("com.whatsapp", whatsappShare.getPackage());
        assertEquals(text, whatsappShare.getStringExtra(Intent.EXTRA_TEXT));
        shareOption(detail, "SMS").performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // SMS goes to smsto: with no number, and the text rides in the sms_body extra.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        shareOption(detail, "Email").performClick();
        Intent email = started();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
        shareOption(detail, "Facebook").performClick();
        String feed = started().getExtras().toString();
        // Facebook's description is the app's share message string.
        assertTrue(feed, feed.contains("name=Zallezo") && feed.contains("link=" + ZPTestServer.baseUrl() + code)
                && feed.contains("description=" + detail.getString(R.string.zp_fb_share_message)));
    }

    /**
     * Contacts reach users by any of their numbers, written with or without the country code
     * and spaces, or by email in any case; others reach no one. An empty pick or message isn't
     * sent.
     */
    @Test
    public void contactsReachUsersByNumberOrEmail() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        Account meena = register("Meena Iyer", "9845012345", true);
        Account arun = register("Arun Rao", "9900011111", true);
        // This account's number differs from the third contact's only in its last two digits, so
        // it must not be matched.
        Account other = register("Kiran Das", "9845012399", true);
        String code = createZallezo(me, "Home", 12.97, 77.64);
        // A leading 0 and a space: without them, 098450 12345 is the second account's 9845012345.
        Contacts.add("Meena", null, "098450 12345", null);
        // This contact's number matches no account; it reaches the third account only through its
        // email, upper-cased here so the match must ignore case.
        Contacts.add("Arun", "Rao", "+44 20 7946 0000", arun.email.toUpperCase());
        // Without the country code and spaces, this number is 9845012300, no account's number.
        Contacts.add("Kiran", null, "+91 98450 12300", null);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), code);

        Activity share = shareViaZallezo(detail);
        ListView contacts = (ListView) share.findViewById(R.id.contacts_list);
        ZPAppDriver.waitUntil("the contacts", () -> contacts.getCount() == 3);
        // Next with nothing picked shows a toast and stays on the contacts page.
        share.findViewById(R.id.next).performClick();
        assertEquals(share.getString(R.string.msg_select_atleast_one_contact), ShadowToast.getTextOfLatestToast());
        // All three are picked, including the one that reaches no user.
        for (int i = 0; i < 3; i++) {
            contacts.getAdapter().getView(i, null, contacts).performClick();
        }
        share.findViewById(R.id.next).performClick();
        ZPAppDriver.idle();
        // The label counts picks, three, though only two of them reach users.
        assertEquals("3 CONTACTS", text(share, R.id.contacts_count));
        TextView message = ZPAppDriver.shown(share, R.id.preview_edittext);
        // A message of spaces only hides the send button; real text shows it again.
        message.setText("   ");
        assertTrue(!share.findViewById(R.id.next).isShown());
        message.setText("See you");
        ZPAppDriver.shown(share, R.id.next).performClick();

        ZPAppDriver.waitUntil("the share is sent", share::isFinishing);
        assertEquals(Arrays.asList(code), received(meena));
        assertEquals(Arrays.asList(code), received(arun));
        // The fourth account received nothing.
        assertEquals(Arrays.asList(), received(other));
    }

    /**
     * Without Maps the browser is offered: from a saved zallezo picked as the start, it opens
     * the maps page from there to the zallezo.
     */
    @Test
    public void withoutMapsDirectionsFromSavedZallezoOpenInBrowser() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        String home = createZallezo(me, "Home", 12.97, 77.64);
        // A second saved zallezo gives the start-point picker a choice other than the destination.
        createZallezo(me, "Work", 12.93, 77.62);
        // A browser activity for http ACTION_VIEW intents, so the fallback page can resolve while
        // the maps app cannot.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(ZPAppDriver.app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(ZPAppDriver.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        ZPZallezoDetailGoogleMap detail = openRow(login(me), home);

        ZPAppDriver.shown(detail, R.id.rightView).performClick();
        ZPAppDriver.idle();
        ZPAppDriver.shown(detail, R.id.from_tappable_area).performClick();
        ZPAppDriver.idle();
        // The start-point picker is a support DialogFragment; its v7 AlertDialog is named in full
        // because android.app.AlertDialog is imported.
        Fragment pick = detail.getSupportFragmentManager().findFragmentByTag("zallezo_selection_dialog");
        ListView saved = ((android.support.v7.app.AlertDialog) ((DialogFragment) pick).getDialog()).getListView();
        // Both saved zallezos are listed, the destination among them.
        ZPAppDriver.waitUntil("the saved zallezos", () -> saved.getCount() == 2);
        // rowWith builds each row view to find the position whose title is Work.
        shadowOf(saved).performItemClick(rowWith(saved, "Work"));
        View overlay = detail.findViewById(R.id.frag_direction);
        assertEquals("Work", ((TextView) overlay.findViewById(R.id.from_location)).getText().toString());
        TextView distance = (TextView) overlay.findViewById(R.id.distance);
        ZPAppDriver.waitUntil("time and distance", () -> "-".equals(distance.getText().toString()));
        // the phone has no Maps app: starting it fails (while the choice is made)
        shadowOf(ZPAppDriver.app()).checkActivities(true);
        // OK tries the maps-pinned navigation intent, which can't resolve while checking is on,
        // and the app offers the browser instead.
        ZPAppDriver.shown(detail, R.id.ok_button).performClick();

        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google maps not installed. Do you want to open in browser?", shadowOf(open).getMessage().toString());
        // Yes starts the web page.
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZPAppDriver.idle();
        // Checking is turned off again once the browser intent has gone out.
        shadowOf(ZPAppDriver.app()).checkActivities(false);
        Intent page = started();
        // saddr is Work's point and daddr the destination, both with six decimals.
        assertEquals("http://maps.google.com/maps?saddr=12.930000,77.620000&daddr=12.970000,77.640000", page.getDataString());
        // No component, so the intent resolves to whichever activity handles http.
        assertEquals(null, page.getComponent());
        assertTrue(!detail.findViewById(R.id.frag_direction).isShown());
    }

    /**
     * Blank feedback is refused; a user without an account must give a valid email, which is
     * sent with the feedback.
     */
    @Test
    public void feedbackNeedsTextAndAnonymousUsersEmail() throws Exception {
        // skip continues without an account; position 6 is the support page.
        Activity support = fromMenu(skip(), 6);
        String feedback = "Works offline? " + UUID.randomUUID();

        // Spaces only count as blank feedback.
        sendFeedback(support, "   ");
        assertEquals(support.getString(R.string.err_all_fields_mandatory), ShadowToast.getTextOfLatestToast());
        sendFeedback(support, feedback);
        // Without an account, an email must be typed.
        assertEquals(support.getString(R.string.err_email_is_required), ShadowToast.getTextOfLatestToast());
        TextView email = (TextView) support.findViewById(R.id.email_layout).findViewById(R.id.email);
        // An address with no dot after the @ is refused as invalid.
        email.setText("asha@mail");
        sendFeedback(support, feedback);
        assertEquals(support.getString(R.string.err_invalid_email), ShadowToast.getTextOfLatestToast());
        // The screen stays open through every refused send.
        assertTrue(!support.isFinishing());

        email.setText("asha@mail.example");
        sendFeedback(support, feedback);
        ZPAppDriver.waitUntil("the feedback is sent", support::isFinishing);
        assertEquals("asha@mail.example", feedbackOnServer(feedback).get("email").getAsString());
    }

    /** An item the points don't cover raises the balance alert and opens nothing. */
    @Test
    public void storeAlertsWhenPointsFallShort() throws Exception {
        Account me = register("Ravi Kumar", null, true);
        // 100 points don't cover the 299 price of the item at position 1.
        ZPTestServer.get().awardPoints(me.email, 100);
        Activity store = fromMenu(login(me), 3);
        RecyclerView items = ZPAppDriver.shown(store, R.id.recyclerview);
        ZPAppDriver.waitUntil("the items", () -> items.getChildCount() == 3);

        items.getChildAt(1).findViewById(R.id.call_to_action).performClick();
        ZPAppDriver.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Balance Alert", shadowOf(alert).getTitle().toString());
        assertEquals("Insufficient balance to make this purchase. Want to earn money through referrals?",
                shadowOf(alert).getMessage().toString());
        // The negative button dismisses the alert without starting anything.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(null, app.nextStarted());
        // With the same balance, the item at position 2 still opens its order page.
        items.getChildAt(2).findViewById(R.id.call_to_action).performClick();
        assertEquals(ZPZallezoStoreWebViewActivity.class, app.followWhenOpened().getClass());
    }

    /** A user without an account is asked to register before the store opens; Later leaves. */
    @Test
    public void storeAsksUsersWithoutAccountToRegister() throws Exception {
        // Without an account, opening the store raises a register prompt that back or a touch
        // outside can't dismiss.
        Activity store = fromMenu(skip(), 3);
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.msg_register_to_use_zallezo_store), shadowOf(register).getMessage().toString());
        assertTrue(!shadowOf(register).isCancelable());
        // Later ends the store screen.
        register.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ZPAppDriver.idle();
        assertTrue(store.isFinishing());
    }

    // ---- the phone's other apps -------------------------------------------------------------

    /**
     * Stands in for the phone's contacts provider (a system app Robolectric doesn't have): raw
     * contacts and their data rows as the contacts app writes them through ContactsContract,
     * read back through its Contacts, Contacts filter and Data tables.
     */
    public static final class Contacts extends ContentProvider {
        /**
         * In-memory database built in onCreate; it lives only as long as this provider instance.
         */
        private SQLiteDatabase mDb;

        /** Adds a contact as the contacts app does; null parts are left out. */
        static void add(String given, String family, String phone, String email) {
            // Inserts go through the resolver, so they reach this provider under the contacts
            // authority.
            ContentResolver resolver = ZPAppDriver.app().getContentResolver();
            // Empty values make a raw contact holding only its id; parseId reads that id from the
            // returned URI.
            long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            // Each row holds a MIME type, data1, data2 and data3: the name row puts the given name
            // in data2 and the family name in data3, while phone and email use data1.
            String[][] rows = {
                    {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, given, family},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, null, null},
                    {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, null, null}};
            for (String[] row : rows) {
                // A row is written when data1 or data2 is set: a null phone or email skips its
                // row, and a name row needs the given name, so a family name alone is dropped.
                if (row[1] != null || row[2] != null) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                    values.put(ContactsContract.Data.MIMETYPE, row[0]);
                    values.put("data1", row[1]);
                    values.put("data2", row[2]);
                    values.put("data3", row[3]);
                    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }
        }

        @Override
        public boolean onCreate() {
            // create(null) opens a database that exists only in memory.
            mDb = SQLiteDatabase.create(null);
            // display_name starts empty and is filled in when the name row is inserted.
            mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT DEFAULT '')");
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT)");
            // The contacts view makes lookup 'key' followed by the id, copies display_name into
            // sort_key and marks every contact visible, so the Contacts and filter URIs can query
            // these columns.
            mDb.execSQL("CREATE VIEW contacts AS SELECT _id, 'key' || _id AS lookup, display_name,"
                    + " display_name AS sort_key, 1 AS in_visible_group FROM raw_contacts");
            // view_data joins each data row to its contact, so Data queries also get the contact's
            // lookup, name and sort key.
            mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, lookup, display_name, sort_key FROM data"
                    + " JOIN contacts ON raw_contact_id = contacts._id");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The table is the URI's first path segment: raw_contacts for RawContacts.CONTENT_URI
            // and data for Data.CONTENT_URI.
            String table = uri.getPathSegments().get(0);
            // "_id" as the null-column hack lets an empty ContentValues still insert a row, which
            // the raw contact insert needs.
            long id = mDb.insert(table, "_id", values);
            // A name row resets its contact's display name: given and family joined by a space,
            // nulls taken as empty, then trimmed, so given X with no family name gives "X" and not
            // "X ".
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                mDb.execSQL("UPDATE raw_contacts SET display_name = trim(ifnull(?, '') || ' ' || ifnull(?, ''))"
                        + " WHERE _id = ?", new Object[]{values.get("data2"), values.get("data3"), values.get("raw_contact_id")});
            }
            // Returns the new row's URI, whose id add parses.
            return ContentUris.withAppendedId(uri, id);
        }

        /** contacts, contacts/filter/TEXT (names with a word starting so), data. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // Three segments with filter in the middle is contacts/filter/TEXT; every other URI is
            // queried as given.
            if (path.size() == 3 && path.get(1).equals("filter")) {
                // For "mee" this adds display_name LIKE 'mee%' OR LIKE '% mee%', a match at the
                // start of the name or of any later word, with ASCII case ignored by SQLite's
                // LIKE; sqlEscapeString quotes the text.
                String text = path.get(2);
                selection = "(display_name LIKE " + DatabaseUtils.sqlEscapeString(text + "%") + " OR display_name LIKE "
                        + DatabaseUtils.sqlEscapeString("% " + text + "%") + ") AND (" + selection + ")";
            }
            // Data URIs read the joined view; every other URI reads the contacts view.
            Cursor cursor = mDb.query(path.get(0).equals("data") ? "view_data" : "contacts", projection, selection,
                    args, null, null, sort);
            // Ties the cursor to the queried URI for change notifications on it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo as the gallery or camera keeps it: a JPEG, with its EXIF orientation if not 0. */
    private static File photo(String name, int width, int height, int orientation) throws Exception {
        // A bitmap of one colour at the asked size; the tests depend only on its dimensions and
        // orientation.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff3366cc);
        // Written to the public DCIM folder, which mkdirs creates on first use.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compressed as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is added to the saved file afterwards; 0 leaves the file without
        // one.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Taps a picture view; the first tap may only ask for the storage permission (the app asks
     * once more there), which the user allows before tapping again.
     */
    private void askForPicture(View picture) {
        picture.performClick();
        // The first tap opens nothing.
        assertEquals(null, app.nextStarted());
        picture.performClick();
        // Idling lets the source dialog show.
        ZPAppDriver.idle();
    }

    /** Chooses the gallery in the picture dialog; the gallery app hands back the photo. */
    private static void pickFromGallery(Activity detail, File photo) {
        // Idling shows the pending source dialog, so it is the latest alert dialog.
        ZPAppDriver.idle();
        // Item 1 is the gallery; the camera test picks item 0, the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The phone's last location fix, as its GPS gives it. */
    private static void deviceAt(double latitude, double longitude) {
        LocationManager locations = (LocationManager) ZPAppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy and the current time make it a fresh, usable fix.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The GPS provider is enabled before the fix is given.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
    }

    /** The next screen of another app that the app opened, after any permission prompts. */
    private Intent started() {
        Intent intent = app.nextStarted();
        // Fails with a message when the app opened nothing.
        assertTrue("no app was opened", intent != null);
        return intent;
    }

    // ---- the app's screens --------------------------------------------------------------

    /** Launches the app, logs in through the landing and login screens, lands on home. */
    private ZPHomeScreen2 login(Account account) {
        // Launches the app and turns the landing pager to position 3, where the login button is
        // looked up.
        Activity landing = lastSlide();
        ZPAppDriver.shown(landing, R.id.login).performClick();
        // follow moves on to the login activity the button opened.
        Activity login = app.follow();
        ((TextView) login.findViewById(R.id.email)).setText(account.email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // Waits for the home screen the login leads to.
        return app.followWhenOpened();
    }

    /** Launches the app and continues without an account. */
    private ZPHomeScreen2 skip() {
        ZPAppDriver.shown(lastSlide(), R.id.skip).performClick();
        return app.followWhenOpened();
    }

    private Activity lastSlide() {
        // Launches the app and turns its pager to position 3 before the login or skip buttons are
        // looked up; idling lets the page change settle.
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        return landing;
    }

    /** Opens the side menu and the page at this position. */
    private Activity fromMenu(ZPHomeScreen2 home, int position) {
        home.findViewById(R.id.menu).performClick();
        ZPAppDriver.idle();
        // Clicks the side menu item at the position; in these tests 3 opens the store and 6 the
        // support page.
        shadowOf((ListView) home.getDrawer().findViewById(R.id.sidemenu_listview)).performItemClick(position);
        return app.followWhenOpened();
    }

    /** The PERSONAL row of this code, once the list shows it. */
    private static ZPZallezoStrip row(ZPHomeScreen2 home, String code) {
        ListView list = home.getListFragment(ZPConstants.Types.MyZallezo).getListView();
        // A one-element array lets the lambda record the match, since locals a lambda reads must
        // be effectively final.
        ZPZallezoStrip[] strip = new ZPZallezoStrip[1];
        // The list fills asynchronously; each poll scans only the visible children and keeps the
        // row whose code text matches, so it fails if the row never shows.
        ZPAppDriver.waitUntil("the row " + code, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof ZPZallezoStrip && code.equals(((TextView) row.findViewById(R.id.zallezo)).getText().toString())) {
                    strip[0] = (ZPZallezoStrip) row;
                }
            }
            return strip[0] != null;
        });
        return strip[0];
    }

    private ZPZallezoDetailGoogleMap openRow(ZPHomeScreen2 home, String code) {
        // The gesture area opens the detail screen; the thumbnail opens it for pictures instead.
        ZPAppDriver.tap(row(home, code).findViewById(R.id.gesture_area));
        return app.followWhenOpened();
    }

    /** Taps the detail screen's Share and returns the share dialog's view. */
    private static View shareDialog(ZPZallezoDetailGoogleMap detail) {
        // leftView is the Share control; idling lets the dialog fragment attach before it is
        // looked up.
        ZPAppDriver.shown(detail, R.id.leftView).performClick();
        ZPAppDriver.idle();
        return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(SHARE_DIALOG)).getView();
    }

    private static View shareOption(ZPZallezoDetailGoogleMap detail, String title) {
        // Options are matched by their label text; a missing label ends in an AssertionError.
        ViewGroup options = (ViewGroup) shareDialog(detail).findViewById(R.id.other_share_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (title.equals(((TextView) options.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                return options.getChildAt(i);
            }
        }
        throw new AssertionError("no share option " + title);
    }

    /** The user allows the app to read the contacts (it never asks), then shares through the app. */
    private Activity shareViaZallezo(ZPZallezoDetailGoogleMap detail) {
        // READ_CONTACTS is granted up front because the app never asks for it.
        shadowOf(ZPAppDriver.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shareDialog(detail).findViewById(R.id.share_via_zallezo).performClick();
        return app.followWhenOpened();
    }

    private static void sendFeedback(Activity support, String feedback) {
        ((ViewPager) support.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the support pager holds the feedback form; idling lets it attach before its
        // views are searched.
        ZPAppDriver.idle();
        ((TextView) ZPAppDriver.shown(support, R.id.feedback_text)).setText(feedback);
        ZPAppDriver.shown(support, R.id.send_button).performClick();
        ZPAppDriver.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) ZPAppDriver.shown(activity, id)).getText().toString();
    }

    private static TextView rowText(ListView list, int position, int id) {
        // A row built fresh by the adapter shows its current state, such as an expanded answer,
        // without relying on the on-screen rows.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static int rowWith(ListView list, String title) {
        // Builds each row through the adapter and returns the first position whose title matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The map a map view shows, once it is ready. */
    private static GoogleMap map(View mapView) {
        // getMapAsync hands the map to a callback; idling runs it, so map[0] is set on return.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(ready -> map[0] = ready);
        ZPAppDriver.idle();
        return map[0];
    }

    private static void assertCamera(GoogleMap map, double latitude, double longitude, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        // Coordinates and zoom are compared to within 1e-6.
        assertEquals(latitude, camera.target.latitude, 1e-6);
        assertEquals(longitude, camera.target.longitude, 1e-6);
        assertEquals(zoom, camera.zoom, 1e-6);
    }

    private static ZPZallezoModel model(String code) {
        return ZPZallezoManager.getSharedInstance().getModel(code);
    }

    /** The width of the bitmap an image view shows; 0 while it shows none. */
    private static int width(ImageView view) {
        // Returns 0 while the view shows no BitmapDrawable, such as before a download completes.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static List<Integer> size(File jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so no pixels are decoded to learn the size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getAbsolutePath(), bounds);
        return Arrays.asList(bounds.outWidth, bounds.outHeight);
    }

    /** Uploads still queued on the phone for this zallezo. */
    private static int pendingUploads(String code) {
        // Counts the data store's pending uploads whose zallezo code matches, so queued uploads of
        // other zallezos are ignored.
        return (int) ZPDataStoreProvider.getDefaultDataStore().getAllPendingUploads(ZPAppDriver.app()).stream()
                .filter(upload -> code.equals(upload.getZallezoCode())).count();
    }

    // ---- the server, as test setup and to read what it holds --------------------------------

    /** A registered user, made over HTTP as test setup. */
    private static final class Account {
        /**
         * Also used as the username at registration and login.
         */
        String email;
        String token;
    }

    /** phone: given to the user by the server alone (the app stores none); may be null. */
    private static Account register(String name, String phone, boolean verified) throws Exception {
        Account a = new Account();
        // A random 8-character suffix gives each call a new email, so tests never share a user on
        // the server.
        a.email = "detail" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        // org.json's put drops the key when given null, so a null phone sends no phone_number.
        JSONObject body = new JSONObject().put("username", a.email).put("password", PASSWORD).put("name", name)
                .put("countrycode", "IN").put("email_verified", verified).put("phone_number", phone);
        // The session token the server returns authorizes every later server call for this
        // account.
        a.token = call("POST", "/users/register", body, null).getString("x-zallezo-sessiontoken");
        return a;
    }

    /** Creates a zallezo owned by the account on the server; returns its code. */
    private static String createZallezo(Account owner, String title, double latitude, double longitude) throws Exception {
        // These parts are what the detail screen joins into its one-line address.
        JSONObject address = new JSONObject().put("road_name", "MG Road").put("locality", "Indiranagar")
                .put("city", "Bengaluru").put("postal_code", "560038").put("state", "Karnataka")
                .put("country", "India").put("countrycode", "IN").put("zp_v", 3);
        // The zoom of 16 in map_info is the camera zoom the detail screen's map tests assert.
        JSONObject body = new JSONObject().put("title", title)
                .put("location", new JSONObject().put("latitude", latitude).put("longitude", longitude))
                .put("address", address).put("countrycode", "IN").put("zp_type", 2)
                .put("map_src", "google").put("map_info", new JSONObject().put("map_type", 1).put("zoom", 16));
        // The server answers with the new zallezo's code.
        return call("POST", "/zipprs", body, owner.token).getString("zallezo");
    }

    /** Adds a picture to the account's zallezo as the app's upload does; returns its URL. */
    private static String uploadPicture(Account owner, String code, File jpeg) throws Exception {
        // A multipart form with the code and the JPEG as the image part, sent with the API key and
        // session token headers.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("zallezo_code", code)
                .addFormDataPart("image", jpeg.getName(), RequestBody.create(MediaType.parse("image/jpeg"), jpeg))
                .build();
        Request request = new Request.Builder().url(ZPTestServer.baseUrl() + "zipprs/photos/add")
                .header("x-zallezo-api-key", ZPTestServer.API_KEY).header("x-zallezo-sessiontoken", owner.token)
                .post(body).build();
        // The server's answer holds the new picture's URL under response.default.url.
        JSONObject answer = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
        return answer.getJSONObject("response").getJSONObject("default").getString("url");
    }

    /** The zallezo's first picture as the server holds it. */
    private static JSONObject serverPicture(Account owner, String code) throws Exception {
        // Only the first image is returned; the camera test checks the count separately.
        return ((JSONArray) ZPTestServer.call("GET", "/zipprs?zallezo_codes=" + code, null, owner.token)).getJSONObject(0)
                .getJSONObject("zallezo_media").getJSONArray("images").getJSONObject(0);
    }

    /** The codes of the zallezos the account has received. */
    private static List<String> received(Account account) throws Exception {
        // The received zallezos come from the restore answer's received subscriptions.
        JSONArray zipprs = call("GET", "/users/restore", null, account.token).getJSONObject("subscriptions")
                .getJSONObject("received").getJSONArray("zipprs");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < zipprs.length(); i++) {
            codes.add(zipprs.getJSONObject(i).getString("zallezo"));
        }
        return codes;
    }

    private static JsonObject feedbackOnServer(String feedback) {
        // Entries are matched by exact text, so each test's feedback carries a unique suffix.
        for (JsonObject entry : ZPTestServer.get().getFeedback()) {
            if (feedback.equals(entry.get("feedback").getAsString())) {
                return entry;
            }
        }
        throw new AssertionError("no feedback " + feedback);
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body at the URL, closing the stream afterwards.
            return in.readAllBytes();
        }
    }

    /** The server's answer: "response" on success, else the "error" object. */
    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        // Cast for endpoints that answer with an object; list answers are read straight from
        // ZPTestServer.call.
        return (JSONObject) ZPTestServer.call(method, path, body, token);
    }
}
