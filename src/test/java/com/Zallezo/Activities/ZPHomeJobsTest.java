package com.Zallezo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Core.Datastore.ZPDataStoreInterface;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPNotificationManager;
import com.Zallezo.OrderFulfilments.ZPServiceIntegrationWebViewActivity;
import com.Zallezo.Pictures.ZPPictureUploadModel;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.Zallezo.R;
import com.Zallezo.ZPAppDriver;
import com.Zallezo.ZPTestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The home jobs (the zallezo lists, refresh, swipe menus, rename, favorite, delete, search, links,
 * side menu, notifications, pushes, banners, rating) run as a user runs them: from the app's
 * start, through its screens, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZPHomeJobsTest {

    private static final String PASSWORD = "secret12";

    @Rule
    public ZPAppDriver app = new ZPAppDriver();

    // ---- jobs ----------------------------------------------------------------------------

    /** Job 12: the three tabs list my own, my favorite and my received zallezos. */
    @Test
    public void tabsListPersonalFavoriteAndReceivedZallezos() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String home = createZallezo(me, "Home");
        createZallezo(me, "Work");
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);
        call("PUT", "/subscriptions/add", new JSONObject().put("favorites", new JSONArray().put(home)), me.token);

        ZPHomeScreen2 screen = login(me);
        assertEquals(Arrays.asList("Work", "Home"), rows(screen, 0));
        assertEquals(Arrays.asList("Home"), rows(screen, 1));
        assertEquals(Arrays.asList("Meena's shop"), rows(screen, 2));
        assertEquals(Arrays.asList(shop), ZPDataStoreProvider.getDefaultDataStore().getReceivedZallezoCodes(screen));
    }

    /** Job 13: pulling the PERSONAL list down fetches what the server holds now. */
    @Test
    public void pullingPersonalListDownRestoresFromServer() throws Exception {
        Account me = register("Ravi Kumar");
        createZallezo(me, "Home");
        ZPHomeScreen2 screen = login(me);
        assertEquals(Arrays.asList("Home", screen.getString(R.string.work)), rows(screen, 0));

        createZallezo(me, "Office");
        ListView personal = list(screen, 0);
        pullDown(personal);
        ZPAppDriver.waitUntil("the restored list", () -> titles(personal).contains("Office"));
        assertEquals(Arrays.asList("Office", "Home"), titles(personal));
    }

    /** Job 16: swiping a row right shows Edit and Copy; Copy puts the code on the clipboard. */
    @Test
    public void swipeMenuCopiesTheCode() throws Exception {
        Account me = register("Ravi Kumar");
        String code = createZallezo(me, "Home");
        ZPHomeScreen2 screen = login(me);

        ZPZallezoStrip strip = strip(list(screen, 0), "Home");
        swipeRight(strip);
        assertEquals(screen.getString(R.string.btn_edit), label(strip.findViewById(19)));
        assertEquals(screen.getString(R.string.btn_copy), label(strip.findViewById(18)));
        strip.findViewById(18).performClick();
        ZPAppDriver.idle();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(code));
    }

    /** Job 22: Edit on a received row opens its title dialog; the new title is kept and sent. */
    @Test
    public void renamingReceivedZallezoKeepsTheNewTitle() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);
        ZPHomeScreen2 screen = login(me);

        ZPZallezoStrip strip = strip(list(screen, 2), "Meena's shop");
        swipeRight(strip);
        strip.findViewById(19).performClick();
        Activity detail = app.followWhenOpened();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentByTag("com.zallezo.frag.dlg.edittitle");
        ((TextView) dialog.getView().findViewById(R.id.title)).setText("Tailor");
        dialog.getView().findViewById(R.id.save_button).performClick();
        ZPAppDriver.idle();

        assertEquals("Tailor", ZPZallezoManager.getSharedInstance().getModel(shop).getTitle());
        ZPAppDriver.waitUntil("the server keeps the title", () -> "Tailor".equals(receivedTitle(me, shop)));
        app.back();
        assertEquals(Arrays.asList("Tailor"), rows(screen, 2));
    }

    /** Job 23: the row star marks a favorite and unmarks it, locally and on the server. */
    @Test
    public void rowStarMarksAndUnmarksFavorite() throws Exception {
        Account me = register("Ravi Kumar");
        String code = createZallezo(me, "Home");
        ZPHomeScreen2 screen = login(me);

        ZPAppDriver.tap(strip(list(screen, 0), "Home").findViewById(R.id.fav_icon));
        assertEquals(Arrays.asList("Home"), rows(screen, 1));
        ZPAppDriver.waitUntil("the server favorite", () -> favorites(me).contains(code));

        ZPAppDriver.tap(strip(list(screen, 0), "Home").findViewById(R.id.fav_icon));
        ZPAppDriver.waitUntil("the favorite gone", () -> titles(list(screen, 1)).isEmpty());
        assertEquals(screen.getString(R.string.msg_empty_favorites), label(list(screen, 1).getEmptyView()));
        ZPAppDriver.waitUntil("the server favorite gone", () -> !favorites(me).contains(code));

        // a drag that starts on the star is no tap on it: the next tap on the row opens the zallezo
        rows(screen, 0);
        View star = strip(list(screen, 0), "Home").findViewById(R.id.fav_icon);
        long down = SystemClock.uptimeMillis();
        touch(star, down, MotionEvent.ACTION_DOWN, 10, 10);
        touch(star, down, MotionEvent.ACTION_MOVE, 10, 60);
        touch(star, down, MotionEvent.ACTION_UP, 10, 60);
        ZPAppDriver.tap(strip(list(screen, 0), "Home").findViewById(R.id.gesture_area));
        assertTrue(app.followWhenOpened() instanceof ZPZallezoDetailGoogleMap);
        assertTrue(titles(list(screen, 1)).isEmpty());
    }

    /** Job 24: deleting my own zallezo deletes it on the server; a received one only here. */
    @Test
    public void deletingOwnAndReceivedZallezos() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String mine = createZallezo(me, "Home");
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);
        ZPHomeScreen2 screen = login(me);

        assertTrue(rows(screen, 0).contains("Home"));
        deleteFromDetail(strip(list(screen, 0), "Home"));
        ZPAppDriver.waitUntil("the local row gone", () -> !ZPZallezoManager.getSharedInstance().isZallezoExists(mine));
        assertEquals(screen.getString(R.string.success_deleted_zallezo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((JSONArray) ZPTestServer.call("GET", "/zipprs?zallezo_codes=" + mine, null, me.token)).length());
        // an empty PERSONAL list shows its two "tap to add" rows, Home and Work
        ZPAppDriver.waitUntil("the list without it", () -> titles(list(screen, 0)).equals(Arrays.asList("Home", "Work")));

        assertTrue(rows(screen, 2).contains("Meena's shop"));
        deleteFromDetail(strip(list(screen, 2), "Meena's shop"));
        assertTrue(!ZPZallezoManager.getSharedInstance().isZallezoExists(shop));
        ZPAppDriver.waitUntil("the subscription gone", () -> receivedTitle(me, shop) == null);
        assertEquals(1, ((JSONArray) ZPTestServer.call("GET", "/zipprs?zallezo_codes=" + shop, null, me.token)).length());
    }

    /**
     * Job 33: typing finds my stored zallezos; the keyboard's search looks up another code on
     * the server and opens it; both codes are then among the recent searches.
     */
    @Test
    public void searchFindsStoredZallezosAndLooksUpCodes() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String home = createZallezo(me, "Home");
        createZallezo(me, "Work");
        String shop = createZallezo(other, "Meena's shop");
        ZPHomeScreen2 screen = login(me);

        screen.findViewById(R.id.search).performClick();
        ZPAppDriver.idle();
        AutoCompleteTextView box = ZPAppDriver.shown(screen, R.id.search_text_view);
        box.setText("hom");
        ListView results = ZPAppDriver.shown(screen, R.id.search_list_view);
        assertEquals(1, results.getCount());
        shadowOf(results).performItemClick(0);
        Activity detail = app.followWhenOpened();
        assertEquals(home, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        app.back();

        box.setText(shop.toLowerCase());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        detail = app.followWhenOpened();
        assertEquals(shop, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        assertTrue(ZPZallezoManager.getSharedInstance().isZallezoInRecents(shop));
        app.back();

        box.setText("");
        // the panel now lists the recent searches, newest first
        assertEquals(Arrays.asList(shop, home), resultCodes(ZPAppDriver.shown(screen, R.id.search_list_view)));
    }

    /** Job 34: a zallezo link opened through the launcher shows that zallezo. */
    @Test
    public void zallezoLinkOpensTheZallezo() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        createZallezo(me, "Home");
        String shop = createZallezo(other, "Meena's shop");
        login(me);

        Activity home = app.launchAndLand(Uri.parse("zallezo://open/campaign/" + shop));
        assertTrue(home.getClass().getName(), home instanceof ZPHomeScreen2);
        Activity detail = app.followWhenOpened();
        assertEquals(shop, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        assertEquals("Meena's shop", ZPZallezoManager.getSharedInstance().getModel(shop).getTitle());

        // back on the home screen, turning the phone doesn't open the link again
        assertEquals(home, app.back());
        app.rotate();
        ZPAppDriver.awaitBackgroundWork();
        assertEquals(null, app.nextStarted());
    }

    /** Job 38: the side menu opens each of its pages; Share the Love! opens the store page. */
    @Test
    public void sideMenuOpensEachPage() throws Exception {
        Account me = register("Ravi Kumar");
        createZallezo(me, "Home");
        createZallezo(me, "Work");
        ZPHomeScreen2 screen = login(me);

        assertEquals(ZPViewProfile.class, pickFromMenu(screen, 0).getClass());
        app.back();
        ListView menu = openMenu(screen);
        assertEquals("2", ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.count)).getText().toString());
        shadowOf(menu).performItemClick(1);
        assertTrue(screen.getDrawer().isDrawerOpened());
        assertEquals(null, app.nextStarted());
        screen.onBackPressed();
        assertTrue(!screen.getDrawer().isDrawerOpened());

        Class<?>[] pages = {null, null, ZPInviteFriends.class, ZPZallezoStoreActivity.class,
                ZPCreateZallezoDecisionActivity.class, ZPAskLocation.class, ZPZallezoSupportAndFeedback.class};
        for (int position = 2; position < pages.length; position++) {
            Activity page = pickFromMenu(screen, position);
            if (page == screen) {
                // Create and Request open inside the home screen, which then opens them
                page = app.followWhenOpened();
            }
            assertEquals(pages[position], page.getClass());
            assertTrue(!screen.getDrawer().isDrawerOpened());
            app.back();
            assertTrue(app.current() == screen);
        }

        shadowOf(openMenu(screen)).performItemClick(7);
        Intent store = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.Zallezo", store.getDataString());
        assertEquals(null, shadowOf(ZPAppDriver.app()).getNextStartedActivity());
    }

    /** Job 49: Invite Friends from the side menu shares the invite text. */
    @Test
    public void inviteFriendsSharesTheInviteText() throws Exception {
        Account me = register("Ravi Kumar");
        ZPHomeScreen2 screen = login(me);

        Activity invite = pickFromMenu(screen, 2);
        ZPAppDriver.shown(invite, R.id.rightButton).performClick();
        Intent chooser = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(invite.getString(R.string.invite_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(invite.getString(R.string.msg_inv_frnds_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Job 36: a notification the server holds shows on the bell and in the list; tapping it
     * opens its zallezo and marks it read here and on the server.
     */
    @Test
    public void notificationsListOpensAndMarksRead() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);
        ZPHomeScreen2 screen = login(me);
        TextView badge = (TextView) screen.findViewById(R.id.notifications_badge);
        ZPAppDriver.waitUntil("the bell shows 1", () -> "1".equals(badge.getText().toString()));

        screen.findViewById(R.id.notifications_layout).performClick();
        Activity list = app.followWhenOpened();
        ListView rows = (ListView) list.findViewById(R.id.listView);
        ZPAppDriver.waitUntil("the list", () -> rows.getCount() == 1);
        String alert = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.title)).getText().toString();
        assertEquals("Meena Iyer shared Meena's shop (" + shop + ") with you", alert);
        shadowOf(rows).performItemClick(0);
        Activity detail = app.followWhenOpened();
        assertEquals(shop, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());

        ZPAppDriver.waitUntil("acted on the server", () -> "acted".equals(serverNotification(me).optString("status")));
        assertTrue(ZPNotificationManager.getSharedInstance().getModelAtIndex(list, 0).isActed());
        app.back();
        app.back();
        assertEquals("", badge.getText().toString());
    }

    /** Job 37: a tapped push opens the app, fetches the shared zallezo and marks the push read. */
    @Test
    public void pushOpensTheSharedZallezo() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        login(me);
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);

        tapPush(serverNotification(me).getJSONObject("push_data"));
        assertTrue(app.followWhenOpened() instanceof ZPNotificationsActivity);
        Activity detail = app.followWhenOpened();
        assertEquals(shop, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        assertTrue(ZPZallezoManager.getSharedInstance().isZallezoInRecents(shop));
        ZPAppDriver.waitUntil("acted on the server", () -> "acted".equals(serverNotification(me).optString("status")));
    }

    /** Job 32: a banner's order page opens for the zallezo the user picks. */
    @Test
    public void bannerOpensServiceOrderForPickedZallezo() throws Exception {
        Account me = register("Ravi Kumar");
        String home = createZallezo(me, "Home");
        ZPHomeScreen2 screen = login(me);

        ListView personal = list(screen, 0);
        ZPAppDriver.waitUntil("the banners", () -> personal.getHeaderViewsCount() == 1);
        ViewPager banners = ZPAppDriver.shown(screen, R.id.pager);
        ZPAppDriver.waitUntil("the first banner", () -> banners.getChildCount() > 0);
        banners.getChildAt(0).findViewById(R.id.imageView).performClick();
        ZPAppDriver.idle();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select a Zallezo", shadowOf(pick).getTitle().toString());
        ZPAppDriver.waitUntil("the zallezos to pick", () -> pick.getListView().getCount() == 1);
        shadowOf(pick).clickOnItem(0);

        Activity order = app.followWhenOpened();
        assertEquals(ZPServiceIntegrationWebViewActivity.class, order.getClass());
        ZPServiceIntegrationModel service = order.getIntent().getParcelableExtra(ZPConstants.BundleKeys.serviceIntegrationModel);
        assertEquals(ZPTestServer.baseUrl() + "zip.pr/v3/internal/services/order?service=courier&zallezo=" + home,
                service.getOrderUrl());
    }

    /** Job 47: when the rating is due the home screen offers it; Rate opens the store page. */
    @Test
    public void ratingPromptOpensStorePage() throws Exception {
        Account me = register("Ravi Kumar");
        // the phone has launched the app six times over four days
        ZPAppDriver.app().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        login(me);

        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rate).getTitle().toString().startsWith("Rate "));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZPAppDriver.idle();
        Intent store;
        do {
            store = shadowOf(ZPAppDriver.app()).getNextStartedActivity();
        } while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.Zallezo", store.getDataString());
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    /**
     * The version 1 database an app update finds is carried over: its personal, favourite and
     * recent zallezos land in the right tabs and its pending picture upload is kept.
     */
    @Test
    public void versionOneDatabaseIsCarriedOver() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        SQLiteDatabase old = oldDatabase();
        oldZallezo(old, me, "ZPHO1111", "Home", "2015-06-01T10:00:00.000Z", "personal");
        oldZallezo(old, me, "ZPWO2222", "Work", "2015-06-02T10:00:00.000Z", "personal", "favourite");
        oldZallezo(old, other, "ZPSH3333", "Meena's shop", "2015-06-03T10:00:00.000Z", "recent");
        old.execSQL("INSERT INTO pictures_upload (zallezo, upload_id, status, abs_path, json_str, createdAt) "
                + "VALUES ('ZPHO1111', 'up-1', 'pending', '/sdcard/home.jpg', '{}', 1433152800000)");
        old.close();
        storeOldSession(me);
        app.restartProcess();

        Activity landed = app.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPHomeScreen2);
        ZPHomeScreen2 screen = (ZPHomeScreen2) landed;
        assertEquals(Arrays.asList("Work", "Home"), rows(screen, 0));
        assertEquals(Arrays.asList("Work"), rows(screen, 1));
        assertEquals(Arrays.asList("Meena's shop"), rows(screen, 2));
        List<ZPPictureUploadModel> uploads = ZPDataStoreProvider.getDefaultDataStore().getAllPendingUploads(screen);
        assertEquals("up-1", uploads.get(0).getUploadId());
        assertEquals("ZPHO1111", uploads.get(0).getZallezoCode());
    }

    /** A version 1 database that can't be carried over logs the user out, as the code says. */
    @Test
    public void failedVersionOneUpgradeLogsOut() throws Exception {
        Account me = register("Ravi Kumar");
        SQLiteDatabase old = oldDatabase();
        oldZallezo(old, me, "ZPHO1111", "Home", null, "personal");
        old.close();
        storeOldSession(me);
        app.restartProcess();

        Activity landed = app.launchAndLand(null);
        assertTrue(landed.getClass().getName(), landed instanceof ZPLoginLandingPage);
        assertTrue(!ZPUserManagerProvider.getUser().isAuthenticated());
        assertEquals(0, ZPZallezoManager.getSharedInstance().getAllZallezoCodes().size());
    }

    /**
     * The tabs filter by type: a received zallezo marked favorite shows in both FAVORITES and
     * RECEIVED; a rename keeps the favorite mark and renames the recent search; favorites come
     * back with a restore from the server; an unknown code can't be marked.
     */
    @Test
    public void listsFilterByTypeAndKeepFavoritesAndTitles() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String home = createZallezo(me, "Home");
        String shop = createZallezo(other, "Meena's shop");
        share(other, shop, me);
        ZPHomeScreen2 screen = login(me);
        ZPDataStoreInterface store = ZPDataStoreProvider.getDefaultDataStore();
        ZPZallezoManager zallezos = ZPZallezoManager.getSharedInstance();
        assertEquals(Arrays.asList("Home", screen.getString(R.string.work)), rows(screen, 0));
        assertEquals(screen.getString(R.string.msg_tap_to_add),
                ((TextView) strip(list(screen, 0), screen.getString(R.string.work)).findViewById(R.id.zallezo)).getText().toString());

        rows(screen, 2);
        ZPAppDriver.tap(strip(list(screen, 2), "Meena's shop").findViewById(R.id.fav_icon));
        assertEquals(Arrays.asList("Meena's shop"), rows(screen, 1));
        assertEquals(Arrays.asList("Meena's shop"), rows(screen, 2));
        assertEquals(Arrays.asList(home), store.getOwnedZallezoCodes(screen));
        assertEquals(Arrays.asList(shop), store.getFavoriteZallezoCodes(screen));
        assertTrue(!store.toggleFavorite(screen, "NONE0000"));

        ZPZallezoModel model = zallezos.getModel(shop);
        store.addRecentlySearchedZallezo(screen, model);
        model.setTitle("Tailor");
        zallezos.update(model);
        assertEquals(Arrays.asList(shop), store.getFavoriteZallezoCodes(screen));
        Cursor recents = store.getRecentlySearchedZipprs(screen);
        recents.moveToFirst();
        assertEquals("Tailor", recents.getString(2));
        recents.close();

        ZPAppDriver.waitUntil("the server favorite", () -> favorites(me).contains(shop));
        pullDown(list(screen, 0));
        ZPAppDriver.waitUntil("the restore", () -> !zallezos.isRestoringState());
        assertEquals(Arrays.asList(shop), store.getFavoriteZallezoCodes(screen));
        assertEquals(Arrays.asList(shop), store.getReceivedZallezoCodes(screen));
    }

    /**
     * Typing matches each word of titles, codes and addresses by prefix (quotes match literally);
     * the keyboard's search ignores blanks, refuses what is no code, opens a code typed in any
     * case, and looks up a government code: none, one, or several to choose from.
     */
    @Test
    public void searchMatchingAndCodeLookups() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        String home = createZallezo(me, "Home sweet home");
        String work = createZallezo(me, "Work");
        String shop = createZallezo(other, "Meena's shop");
        // two of his zallezos whose codes end in the same digit
        Map<Character, String> byDigit = new HashMap<>();
        String digit = null;
        while (digit == null) {
            String code = createZallezo(other, "Stall");
            char last = code.charAt(code.length() - 1);
            digit = byDigit.containsKey(last) ? String.valueOf(last) : null;
            byDigit.put(last, code);
        }
        ZPHomeScreen2 screen = login(me);
        screen.findViewById(R.id.search).performClick();
        ZPAppDriver.idle();
        AutoCompleteTextView box = ZPAppDriver.shown(screen, R.id.search_text_view);
        ListView results = ZPAppDriver.shown(screen, R.id.search_list_view);

        box.setText("swe hom");
        assertEquals(Arrays.asList(home), resultCodes(results));
        box.setText("mg ro");
        assertEquals(new HashSet<>(Arrays.asList(home, work)), new HashSet<>(resultCodes(results)));
        box.setText(work.substring(0, 5).toLowerCase());
        assertEquals(Arrays.asList(work), resultCodes(results));
        box.setText("o'neil road");
        assertEquals(0, results.getCount());
        assertTrue(ZPAppDriver.shown(screen, R.id.empty_text).isShown());

        int toasts = ShadowToast.shownToastCount();
        search(box, "   ");
        assertEquals(toasts, ShadowToast.shownToastCount());
        search(box, "hello");
        assertEquals("Please search for a zallezo code", ShadowToast.getTextOfLatestToast());
        search(box, "Q9Z9");
        ZPAppDriver.waitUntil("no results", () -> screen.getString(R.string.msg_no_results_found)
                .equals(ShadowToast.getTextOfLatestToast()));

        search(box, shop.substring(1).toLowerCase());
        Activity detail = app.followWhenOpened();
        assertEquals(shop, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        app.back();

        search(box, digit);
        // the server's look-up replaces what the typed digit matched among my own
        final String ending = digit;
        ZPAppDriver.waitUntil("several to choose from", () -> results.getChildCount() >= 2
                && resultCodes(results).stream().allMatch(code -> code.endsWith(ending)));
        String picked = ((TextView) results.getChildAt(0).findViewById(R.id.zallezo_code)).getText().toString();
        assertTrue(picked, picked.endsWith(digit));
        results.getChildAt(0).performClick();
        detail = app.followWhenOpened();
        assertEquals(picked, this.<TextView>shownIn(detail, R.id.zallezoCodeTextView).getText().toString());
        assertTrue(ZPZallezoManager.getSharedInstance().isZallezoExists(picked));
        app.back();
        // typing on after the server's look-up lists what matches the new text
        box.setText("swe hom");
        assertEquals(Arrays.asList(home), resultCodes(results));
        box.setText("o'neil road");
        assertEquals(screen.getString(R.string.msg_no_results_found),
                ZPAppDriver.<TextView>shown(screen, R.id.empty_text).getText().toString());
    }

    /**
     * Notifications list newest first; the bell counts the unread; tapping one marks only that
     * one read; a refresh adds what is new since the newest stored, without repeating any.
     */
    @Test
    public void notificationsOrderReadStateAndRefresh() throws Exception {
        Account me = register("Ravi Kumar");
        Account other = register("Meena Iyer");
        List<String> codes = new ArrayList<>();
        for (String title : new String[]{"Shop one", "Shop two", "Shop three"}) {
            codes.add(createZallezo(other, title));
            shareApart(other, codes.get(codes.size() - 1), me);
        }
        ZPHomeScreen2 screen = login(me);
        TextView badge = (TextView) screen.findViewById(R.id.notifications_badge);
        ZPAppDriver.waitUntil("the bell shows 3", () -> "3".equals(badge.getText().toString()));
        assertEquals(serverNotification(me).getLong("createdAt"), (long) ZPPreferences.getLong("lastNotificationSync"));

        screen.findViewById(R.id.notifications_layout).performClick();
        Activity list = app.followWhenOpened();
        ListView rows = (ListView) list.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Shop three", "Shop two", "Shop one"), notificationTitles(rows));
        shadowOf(rows).performItemClick(1);
        app.followWhenOpened();
        app.back();
        ZPNotificationManager notifications = ZPNotificationManager.getSharedInstance();
        assertEquals(2, notifications.unreadCount(list));
        assertTrue(notifications.getModelAtIndex(list, 1).isActed());
        assertTrue(!notifications.getModelAtIndex(list, 0).isActed());

        shareApart(other, createZallezo(other, "Shop four"), me);
        ZPAppDriver.shown(list, R.id.rightButton).performClick();
        ZPAppDriver.waitUntil("the new one", () -> rows.getCount() == 4);
        assertEquals(Arrays.asList("Shop four", "Shop three", "Shop two", "Shop one"), notificationTitles(rows));
        app.back();
        assertEquals("3", badge.getText().toString());
    }

    /**
     * Pushes: a dialog push asks first and then opens its page; the same push again is ignored;
     * a push whose action is a link opens the browser.
     */
    @Test
    public void pushDialogPageRepeatAndLink() throws Exception {
        Account me = register("Ravi Kumar");
        login(me);
        JSONObject page = new JSONObject().put("alert", "Ask a friend where he is").put("a", "p")
                .put("action_data", "56").put("d", true).put("o", "push-page");

        tapPush(page);
        assertTrue(app.followWhenOpened() instanceof ZPNotificationsActivity);
        AlertDialog ask = dialogSaying("Ask a friend where he is");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZPAppDriver.idle();
        assertTrue(app.followWhenOpened() instanceof ZPHomeScreen2);
        assertTrue(app.followWhenOpened() instanceof ZPAskLocation);

        tapPush(page);
        assertEquals(null, app.nextStarted());

        tapPush(new JSONObject().put("alert", "New offers").put("a", "http://offers.example/today").put("o", "push-link"));
        app.followWhenOpened();
        Intent browser = app.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://offers.example/today", browser.getDataString());
    }

    /**
     * The side menu elsewhere: the row of the screen shown only closes the menu; another row
     * opens its page and closes the screen the menu was used on; a blank invite isn't sent.
     */
    @Test
    public void sideMenuOnOtherScreensAndBlankInvite() throws Exception {
        Account me = register("Ravi Kumar");
        ZPHomeScreen2 screen = login(me);

        ZPPostLoginActivity profile = (ZPPostLoginActivity) pickFromMenu(screen, 0);
        pressMenuKey(profile);
        ListView menu = (ListView) profile.getDrawer().findViewById(R.id.sidemenu_listview);
        shadowOf(menu).performItemClick(0);
        assertTrue(!profile.getDrawer().isDrawerOpened());
        assertEquals(null, app.nextStarted());
        pressMenuKey(profile);
        assertTrue(profile.getDrawer().isDrawerOpened());
        shadowOf(menu).performItemClick(2);
        Activity invite = app.followWhenOpened();
        assertEquals(ZPInviteFriends.class, invite.getClass());
        assertTrue(profile.isFinishing());

        ((TextView) invite.findViewById(R.id.invite_editext)).setText("  ");
        ZPAppDriver.shown(invite, R.id.rightButton).performClick();
        assertEquals("Write some text", ShadowToast.getTextOfLatestToast());
        assertEquals(null, app.nextStarted());
    }

    // ---- helpers -------------------------------------------------------------------------

    /** A registered user with a verified email, made over HTTP as test setup. */
    private static final class Account {
        String email;
        String name;
        String token;
        String id;
    }

    private static Account register(String name) throws Exception {
        Account a = new Account();
        a.email = "home" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        a.name = name;
        JSONObject body = new JSONObject().put("username", a.email).put("password", PASSWORD)
                .put("name", name).put("countrycode", "IN").put("email_verified", true);
        JSONObject r = call("POST", "/users/register", body, null);
        a.token = r.getString("x-zallezo-sessiontoken");
        a.id = r.getJSONObject("user").getString("_id");
        return a;
    }

    /** Creates a zallezo owned by the account on the server; returns its code. */
    private static String createZallezo(Account owner, String title) throws Exception {
        JSONObject address = new JSONObject().put("road_name", "MG Road").put("locality", "Indiranagar")
                .put("city", "Bengaluru").put("postal_code", "560038").put("state", "Karnataka")
                .put("country", "India").put("countrycode", "IN").put("zp_v", 3);
        JSONObject body = new JSONObject().put("title", title)
                .put("location", new JSONObject().put("latitude", 12.97).put("longitude", 77.64))
                .put("address", address).put("countrycode", "IN").put("zp_type", 2)
                .put("map_src", "google").put("map_info", new JSONObject().put("map_type", 1).put("zoom", 16));
        return call("POST", "/zipprs", body, owner.token).getString("zallezo");
    }

    /** The sender shares a zallezo with the receiver's email: received list and notification. */
    private static void share(Account sender, String code, Account receiver) throws Exception {
        JSONObject contact = new JSONObject().put("name", receiver.name)
                .put("emails", new JSONArray().put(receiver.email));
        call("POST", "/zipprs/share", new JSONObject().put("zallezo_code", code).put("custom_message", "")
                .put("contacts", new JSONArray().put(contact)), sender.token);
    }

    /** Launches the app, logs in through the landing and login screens, lands on home. */
    private ZPHomeScreen2 login(Account account) {
        Activity landing = app.launchAndLand(null);
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(3);
        ZPAppDriver.idle();
        ZPAppDriver.shown(landing, R.id.login).performClick();
        Activity login = app.follow();
        ((TextView) login.findViewById(R.id.email)).setText(account.email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        Activity home = app.followWhenOpened();
        assertTrue(home.getClass().getName(), home instanceof ZPHomeScreen2);
        return (ZPHomeScreen2) home;
    }

    private static final ZPConstants.Types[] TABS = {ZPConstants.Types.MyZallezo,
            ZPConstants.Types.FavoriteZallezo, ZPConstants.Types.RecentZallezo};

    private static ListView list(ZPHomeScreen2 home, int tab) {
        return home.getListFragment(TABS[tab]).getListView();
    }

    /** Selects the tab as a user does and returns the titles its list shows once loaded. */
    private static List<String> rows(ZPHomeScreen2 home, int tab) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        ListView list = list(home, tab);
        int expected = ZPZallezoManager.getSharedInstance().getZipprsCountByType(TABS[tab]);
        ZPAppDriver.waitUntil("the list loads", () -> list.isShown()
                && titles(list).size() >= expected && list.getChildCount() >= Math.min(expected, 1));
        return titles(list);
    }

    /** The row the user sees with this title. */
    private static ZPZallezoStrip strip(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ZPZallezoStrip
                    && title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return (ZPZallezoStrip) row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** Drags the row's face to the right past the threshold and lets go: the left menu opens. */
    private static void swipeRight(ZPZallezoStrip strip) {
        View face = strip.findViewById(R.id.gesture_area);
        long down = SystemClock.uptimeMillis();
        touch(face, down, MotionEvent.ACTION_DOWN, 10, 10);
        touch(face, down, MotionEvent.ACTION_MOVE, 40, 10);
        touch(face, down, MotionEvent.ACTION_MOVE, 120, 10);
        touch(face, down, MotionEvent.ACTION_UP, 120, 10);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ZPAppDriver.idle();
    }

    /** Taps the row, then the detail screen's delete icon, then Delete in the dialog. */
    private void deleteFromDetail(ZPZallezoStrip strip) {
        ZPAppDriver.tap(strip.findViewById(R.id.gesture_area));
        Activity detail = app.followWhenOpened();
        assertTrue(detail.getClass().getName(), detail instanceof ZPZallezoDetailGoogleMap);
        ZPAppDriver.shown(detail, R.id.rightButton).performClick();
        ZPAppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZPAppDriver.waitUntil("the detail screen closes", detail::isFinishing);
        app.settle();
    }

    /** The account's own title of a received zallezo as the server restores it; null if none. */
    private static String receivedTitle(Account account, String code) {
        try {
            JSONArray received = call("GET", "/users/restore", null, account.token)
                    .getJSONObject("subscriptions").getJSONObject("received").getJSONArray("zipprs");
            for (int i = 0; i < received.length(); i++) {
                if (code.equals(received.getJSONObject(i).getString("zallezo"))) {
                    return received.getJSONObject(i).getString("title");
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The account's favorite codes as the server restores them. */
    private static String favorites(Account account) {
        try {
            return call("GET", "/users/restore", null, account.token).getJSONObject("subscriptions")
                    .getJSONObject("favorites").getJSONArray("zallezo_codes").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the rows the list shows (placeholder rows included). */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Opens the side menu from the home header; returns its list. */
    private static ListView openMenu(ZPHomeScreen2 home) {
        home.findViewById(R.id.menu).performClick();
        ZPAppDriver.idle();
        assertTrue(home.getDrawer().isDrawerOpened());
        return (ListView) home.getDrawer().findViewById(R.id.sidemenu_listview);
    }

    /** Opens the side menu, taps the row at this position and follows to the page it opens. */
    private Activity pickFromMenu(ZPHomeScreen2 home, int position) {
        shadowOf(openMenu(home)).performItemClick(position);
        return app.followWhenOpened();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V shownIn(Activity activity, int id) {
        ZPAppDriver.waitUntil("the view shows", () -> {
            try {
                ZPAppDriver.shown(activity, id);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
        return (V) ZPAppDriver.shown(activity, id);
    }


    /** The account's newest notification on the server. */
    private static JSONObject serverNotification(Account account) {
        try {
            return ((JSONArray) ZPTestServer.call("GET", "/notifications?limit=50&after=0", null, account.token)).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The version 1 database (its old tables) where the app keeps its database. */
    private static SQLiteDatabase oldDatabase() {
        File file = ZPAppDriver.app().getDatabasePath("zallezoDB");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE masterSource (_id INTEGER PRIMARY KEY, zallezoCode TEXT, zallezoString TEXT)");
        db.execSQL("CREATE TABLE zallezoTable (_id INTEGER PRIMARY KEY, zallezoCode TEXT, zallezoTag TEXT)");
        db.execSQL("CREATE TABLE pictures_upload (_id INTEGER PRIMARY KEY, zallezo TEXT, upload_id TEXT, "
                + "status TEXT, abs_path TEXT, json_str TEXT, createdAt INTEGER)");
        db.execSQL("CREATE TABLE searchQueries (_id INTEGER PRIMARY KEY, query TEXT)");
        db.setVersion(1);
        return db;
    }

    /** A zallezo as version 1 kept it: its JSON with dates as text, and one row per tag. */
    private static void oldZallezo(SQLiteDatabase db, Account owner, String code, String title, String updatedAt,
                                   String... tags) throws Exception {
        JSONObject z = new JSONObject().put("objectId", code.toLowerCase()).put("_id", code.toLowerCase())
                .put("zallezo", code).put("title", title).put("version", "1").put("zp_type", 2)
                .put("user_objectid", owner.id).put("countrycode", "IN")
                .put("location", new JSONObject().put("latitude", 12.97).put("longitude", 77.64))
                .put("address", new JSONObject().put("road_name", "MG Road").put("city", "Bengaluru"))
                .put("createdAt", "2015-05-01T10:00:00.000Z");
        if (updatedAt != null) {
            z.put("updatedAt", updatedAt);
        }
        db.execSQL("INSERT INTO masterSource (zallezoCode, zallezoString) VALUES (?, ?)", new Object[]{code, z.toString()});
        for (String tag : tags) {
            db.execSQL("INSERT INTO zallezoTable (zallezoCode, zallezoTag) VALUES (?, ?)", new Object[]{code, tag});
        }
    }

    /** The session the earlier version left in the app's preferences (read when it starts). */
    private static void storeOldSession(Account account) throws Exception {
        JSONObject user = call("GET", "/users", null, account.token);
        ZPAppDriver.app().getSharedPreferences("com.ten20.zallezo", Context.MODE_PRIVATE).edit()
                .putString("com.zallezo.user.sessiontoken", account.token)
                .putString("com.zallezo.user.info", user.toString()).commit();
    }

    /** Pulls the list down from its top by most of the screen's height and lets go. */
    private static void pullDown(ListView list) {
        long down = SystemClock.uptimeMillis();
        for (int y : new int[]{10, 20, 120, 260, 400}) {
            touch(list, down, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y);
        }
        touch(list, down, MotionEvent.ACTION_UP, 50, 400);
    }

    /** Types the text and presses the keyboard's search key. */
    private static void search(AutoCompleteTextView box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ZPAppDriver.idle();
    }

    /** The codes of the search results listed. */
    private static List<String> resultCodes(ListView results) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            codes.add(((TextView) row.findViewById(R.id.zallezo_code)).getText().toString());
        }
        return codes;
    }

    /** The zallezo titles named in the listed notifications' texts. */
    private static List<String> notificationTitles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            String alert = ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.title)).getText().toString();
            titles.add(alert.replaceAll("^.* shared (.*) \\(.*$", "$1"));
        }
        return titles;
    }

    /** Shares once the clock has moved on, so each notification has its own time. */
    private static void shareApart(Account sender, String code, Account receiver) throws Exception {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() <= now + 1) {
            Thread.yield();
        }
        share(sender, code, receiver);
    }

    /** A push tapped: Parse's push receiver opens the app's launcher with the push's extras. */
    private void tapPush(JSONObject data) throws Exception {
        Application context = ZPAppDriver.app();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        assertEquals(1, ZPAppDriver.broadcastToManifestReceivers(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(context.getPackageName())
                .putExtra("com.parse.Data", data.toString()).putExtra("com.parse.Channel", "")));
        // the tap: Parse's receiver opens the launcher with the push's extras through a
        // TaskStackBuilder, which the host doesn't record, so the test opens it the same way
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        Intent push = new Intent(context, ZPLaunchActivity.class).putExtras(open)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity launch = app.start(push);
        ZPAppDriver.waitUntil("the launch screen finishes", launch::isFinishing);
        assertTrue(app.follow() instanceof ZPHomeScreen2);
    }

    /** The device's menu key, which toggles the side menu on the screens that have it. */
    private static void pressMenuKey(Activity screen) {
        View window = screen.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ZPAppDriver.idle();
    }

    /** The dialog showing this message. */
    private static AlertDialog dialogSaying(String message) {
        AlertDialog[] found = new AlertDialog[1];
        ZPAppDriver.waitUntil("a dialog saying " + message, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The text a menu item or an empty list shows. */
    private static String label(View view) {
        return ((TextView) view.findViewById(R.id.text)).getText().toString();
    }

    /** The server's answer: "response" on success, else the "error" object. */
    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        Object r = ZPTestServer.call(method, path, body, token);
        return r instanceof JSONObject ? (JSONObject) r : new JSONObject().put("array", r);
    }
}
