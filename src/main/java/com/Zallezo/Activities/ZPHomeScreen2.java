/*
 * Home activity that shows three zallezo list tabs (personal, favorites, received) in a pager and
 * acts on launch intents, deep links, push notifications and side-menu actions. onCreate wires the
 * views and receivers, then handles the launch intent unless the screen is being restored. A later
 * intent arrives through onNewIntent and, unless it is a deep link, is handled in
 * onPostLoginReady. Search swaps the tabs for a search fragment and resolves a code from the
 * shared zallezo manager first, then through the REST provider, with the swipe-refresh spinner
 * showing while it waits. A pull-down on the personal list starts syncZipprs, and creating a
 * zallezo passes a firewall check and then a decision screen whose result picks the map or
 * building flow.
 */
package com.Zallezo.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.AdvertisingSDK.ZPAdvertisingSDKManager;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPPrestartupWorker;
import com.Zallezo.Common.ZPSideMenuActionHandler;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Firewall.ZPFirewall;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.CustomComponents.NoSwipeViewPager;
import com.Zallezo.CustomComponents.ZPDynamicContentView;
import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.Dialog.ZPNavigationDialog;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.Fragments.ZPZipprsListFragment;
import com.Zallezo.InAppSearch.ZPSearchFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.Notifications.ZPNotificationManager;
import com.Zallezo.Notifications.ZPNotificationPayload;
import com.Zallezo.OrderFulfilments.ZPServiceIntegrationWebViewActivity;
import com.Zallezo.R;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;
import com.arpaul.utilitieslib.PermissionUtils;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.codechimp.apprater.AppRater;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of the refresh layout, clickable views, navigation dialog,
 * verify-email, user-id and search fragments, list fragments and floating menu, so each of these
 * reports back to this one activity.
 */
@SuppressLint({"ResourceAsColor", "DefaultLocale"})
public class ZPHomeScreen2 extends ZPPostLoginActivity implements DialogInterface.OnCancelListener, SwipeRefreshLayout
        .OnRefreshListener, View.OnClickListener, ZPActivityInterface
        ,ZPNavigationDialog.OnDismissListener
,ZPUserIdInputFragment.OnPhonePrefixClickListener
,ZPVerifyEmail.OnFragmentInteractionListener
,ZPZipprsListFragment.ZPListFragmentInterface
,ZPSearchFragment.OnFragmentInteractionListener
,FloatingActionsMenu.OnFloatingActionsMenuUpdateListener
{
    //region ==============DECLARATIONS================
    private static final String TAG                         = ZPHomeScreen2.class.getSimpleName();
    // Gates the Log.d calls in this class to debug builds.
    private static final boolean DEBUG                      = ZPBuildConfig.isDebugMode();
    // Request codes matched in onActivityResult; they must stay distinct from each other and from
    // 0, which onActivityResult tests first.
    private static       int     VERIFY_EMAIL_REQUEST       = 100;
    private static       int     CREATE_ZALLEZO_DECISION_REQUEST       = 101;
    private static       int     REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES = 102;

    /**
     * Indicates the tab at position 0
     */
    private static final int SEGMENT_PERSONAL = 0;
    /**
     * Indicates the tab at position 1
     */
    private static final int SEGMENT_FAVS      = 1;
    // Pager index of the received list, the third page added in setupViews.
    private static final int SEGMENT_RECIEVED  = 2;


    private static        Boolean sVerifiedGooglePlayServices = false;
    // Object id of the last push notification opened; static so it outlives re-creation of the
    // activity, letting handleNotificationIntent drop a repeat of the same notification. It starts
    // non-null, so the duplicate check is active from the first notification.
    private static        String  sLastHandledObjectId        = "";

    // How far the logo slides up while a header message shows; the static block sets it once to
    // the display width, or to 500 when that width is not positive.
    private static float HEADER_RUNAWAY_DISTANCE;

    // Actions that come from the onboarding flow (skip, anonymous signup, login, signup);
    // isOnboardingIntent tests membership, and handleLaunchIntent skips city lookup and sync for
    // them.
    private static List<String> sUserOnboardingActions;


    private AlertDialog            mAddLocDialog;
    // Holds the three list fragments; getListFragment and syncZipprs find a fragment by its type
    // through it.
    private ViewPagerAdapter       mPagerAdapter;
    // Last service item clicked, kept so the flow can resume it after the user signs up
    // (onActivityResult) or verifies their email (onEmailChanged).
    private ZPServiceIntegrationModel mServiceIntegrationModel;
    private TabLayout mTabLayout;
    private NoSwipeViewPager mViewPager;
    private boolean mToShowChangeEmailDialog    = false;
    private ZPUserOnboardingManager mOnBoardingManager = ZPUserOnboardingManager.sharedInstance();
    // True while the search fragment replaces the tabs; onBackPressed reads it to bring the tabs
    // back.
    private boolean mIsSearchBarShown = false;

    // Package-private so SwipeTutorialRunnable can set it when it opens the first row; onPause and
    // onBackPressed close the tutorial while it is true.
    boolean mIsSwipeTutorialShown = false;

    private SwipeRefreshLayout mSwipeRefreshLayout        = null;
    // Set once a pull at the top of the personal list passes 20% of the screen height; lifting the
    // finger while it is set starts a sync.
    private boolean            mReadyToRefresh            = false;
    // Y of the first move event of the current gesture, with 0 meaning not yet recorded; up and
    // cancel reset it to 0.
    float touchStartY                                       = 0;

    private Exception mSyncException = null;

    // Intent actions dispatched by handleLaunchIntent; four of them also make up
    // sUserOnboardingActions.
    public static final String ZP_ACTION_CREATE_ZALLEZO    = "com.zallezo.action.createzippr";
    public static final String ZP_ACTION_OPEN_PAGE       = "com.zallezo.action.openpage";
    public static final String ZP_ACTION_INVALID_SESSION    = "com.zallezo.action.invalidsession";
    public static final String ZP_ACTION_LOGIN              = "com.zallezo.action.login";
    public static final String ZP_ACTION_ANONYMOUS_LOGIN    = "com.zallezo.action.anonlogin";
    public static final String ZP_ACTION_ANONYMOUS_SIGNUP   = "com.zallezo.action.anonsignup";
    public static final String ZP_ACTION_SIGNUP             = "com.zallezo.action.signup";
    public static final String ZP_ACTION_SKIP               = "com.zallezo.action.skip";

    // Tag of the navigation dialog added into the frag_direction container; onBackPressed and
    // closeDirectionFrag find it by this tag.
    private static final String FRAG_DIRECTION              = "com.zallezo.frag.direction";
    // Tags for the verify-email dialog; onEmailChanged reads the tag to choose between resuming
    // zallezo creation and resuming the pending service item.
    public static final String FRAG_DLG_VERIFY_EMAIL_FOR_USING_OYE_SERVICES = "com.zallezo.frag.dlg.verifyemailforusingoye";
    public static final String FRAG_DLG_VERIFY_EMAIL       = "com.zallezo.frag.dlg.verifyemail";
    // Tag of the search fragment; openZallezoByCode finds it by this tag to report search start
    // and end.
    private static final String FRAG_TAG_SEARCH             = "search_fragment";

    private Animator         mSearchAnimator = null;
    // Duration in milliseconds of the header message slide and fade.
    private static final int HEADER_MSG_ANIM_DURATION = 150;
    private static final int SEARCH_ANIM_DURATION     = 0;

    // Property names passed to ObjectAnimator.ofFloat; they must match the View setters setAlpha,
    // setTranslationY and setTranslationX.
    private static final String ANIMATE_ALPHA = "alpha";
    private static final String ANIMATE_Y     = "translationY";
    private static final String ANIMATE_X     = "translationX";
    private static final int LOCATION_REQUEST_CODE = 0;

    // views
    private TextView mNotificationsBadge = null;

    // floating action menus
    private FloatingActionsMenu mFloatingActionsMenu = null;
    // Overlay shown while the floating menu is expanded; tapping it reaches onClick, which
    // collapses the menu.
    private View                mTransapentLayout    = null;

    // user
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    //endregion

    //region ==============STATIC VARIABLES================
    static {
        // Runs once when the class loads, before any instance exists, so it uses the application
        // context.
        HEADER_RUNAWAY_DISTANCE = ZPDeviceInfo.getDisplayWidth(ZPApplication.getContext());
        if (HEADER_RUNAWAY_DISTANCE <= 0) {
            HEADER_RUNAWAY_DISTANCE = 500;
        }

        sUserOnboardingActions = Arrays.asList(ZP_ACTION_SKIP, ZP_ACTION_ANONYMOUS_SIGNUP, ZP_ACTION_LOGIN, ZP_ACTION_SIGNUP);
    }
    //endregion

    //region ==============HELPER METHODS================
    private void setUpAppRater(){
        // Counts this launch toward the rating prompt and sets a postponed prompt to return after
        // 3 days and 2 launches.
        AppRater.app_launched(this);
        AppRater.setNumDaysForRemindLater(3);
        AppRater.setNumLaunchesForRemindLater(2);
    }

    // Routes an intent to the matching flow: a non-empty action goes through the switch below,
    // otherwise an unhandled push notification is opened. Called from onCreate on a fresh start
    // and from onPostLoginReady after onNewIntent; it returns early where it leaves the screen
    // (onboarding redirect, forced logout).
    private void handleLaunchIntent(Intent intent) {
        // debug: always find the user's city
        if (ZPApplication.isDebugMode() && ZPPreferences.getBoolean("com.zallezo.debug.alwaysfindusercity")) {
            Toast.makeText(this, "Debug: Enabled always find user city", Toast.LENGTH_SHORT).show();
        }

        String action = intent.getAction();

        // The null test comes first so isEmpty never sees null; an empty action falls to the
        // notification branch.
        if (action != null && !TextUtils.isEmpty(action)) {
            // Nonzero codes are reported to ZPTransactions after the switch; only anonymous login
            // sets one (502).
            int actionCode = 0;

            // Records the action as a breadcrumb for crash reports.
            BugSenseHandler.leaveBreadcrumb(action);

            // An onboarding action reaching an unauthenticated user sends them to the login
            // landing screen and closes this one, so nothing below runs.
            if (isOnboardingIntent(intent) && !mUser.isAuthenticated()) {
                Intent onBoardingIntent = ZPActivityFactory.createActivityIntent(this, "loginlanding");
                startActivity(onBoardingIntent);
                finish();
                return;
            }
            // Set by most cases and sent as a local broadcast after the city and sync steps; it
            // stays null for create, open page and the forced logout, which returns.
            String broadcastIntent = null;
            switch (action) {
                // Anonymous login resets the local zallezo store, refetches the user, sets
                // swipetutorialShown and starts a sync on the personal tab.
                case ZP_ACTION_ANONYMOUS_LOGIN:
                    BugSenseHandler.setUserIdentifier(mUser.getUserId());
                    broadcastIntent = "con.zallezo.login";
                    ZPPreferences.putBoolean("swipetutorialShown", true);
                    ZPZallezoManager.getSharedInstance().reset();
                    mUser.fetchUser(this, null);
                    setSelectedTab(SEGMENT_PERSONAL);
                    syncZipprs();
                    actionCode = 502;
                    break;
                // Anonymous signup clears swipetutorialShown and only switches to the personal
                // tab.
                case ZP_ACTION_ANONYMOUS_SIGNUP:
                    broadcastIntent = "con.zallezo.signup";
                    ZPPreferences.putBoolean("swipetutorialShown", false);

                    setSelectedTab(SEGMENT_PERSONAL);
                    break;
                case ZP_ACTION_CREATE_ZALLEZO:
                    createZallezo();
                    break;
                case ZP_ACTION_OPEN_PAGE:
                    // Defaults to page 8 when the extra is missing; handleDrawerAction has no case
                    // for 8, so it goes to the base class's handleMenuAction.
                    int page = intent.getIntExtra("pagetoopen", 8);
                    handleDrawerAction(page);
                    break;
                case ZP_ACTION_INVALID_SESSION:
                    // Returns right away rather than breaking, so no broadcast, city lookup or
                    // sync runs; the listener opens the onboarding screen with CLEAR_TOP and
                    // finishes this one.
                    mOnBoardingManager.forceLogout(this, new ZPUserOnboardingManager.OnForceLogoutListener() {
                        @Override
                        public void onForceLogout(Intent onboardingIntent, ZPException e) {
                            if (DEBUG) { Log.d(TAG, "onForceLogout"); }
                            Toast.makeText(ZPHomeScreen2.this, "Session invalidated, please login", Toast.LENGTH_SHORT).show();

                            onboardingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(onboardingIntent);
                            finish();
                        }
                    });
                    return;
                case ZP_ACTION_LOGIN:
                    broadcastIntent = "con.zallezo.login";
                    ZPPreferences.putBoolean("swipetutorialShown", true);
                    setSelectedTab(SEGMENT_PERSONAL);
                    break;
                case ZP_ACTION_SKIP:
                    // Skip broadcasts the anonymous-user event and opens the create decision
                    // screen.
                    broadcastIntent = "com.zallezo.anonuser";
                    showCreateZallezoIntro();
                    break;
                case ZP_ACTION_SIGNUP:
                    broadcastIntent = "con.zallezo.signup";
                    ZPPreferences.putBoolean("swipetutorialShown", false);
                    setSelectedTab(SEGMENT_PERSONAL);
                    showCreateZallezoIntro();
                    break;
            }

            // city lookup and sync are skipped for on-boarding actions
            if (!isOnboardingIntent(intent)) {
                // update city if unknown
                String city = mUser.getCity();

                if (city != null) {
                    Log.d("whereami", "Found saved user city " + city);
                } else {
                    Log.d("whereami","No saved user city.");
                }

                // An empty or "Other" city starts a location lookup; isEmpty also covers null, so
                // equals is never called on null.
                if (TextUtils.isEmpty(city) || city.equals("Other")) {
                    mUser.whereAmI(this, null);
                }
                // sync if required
                if (ZPDeviceInfo.isConnectedToNetwork(this) && mUser.isAuthenticated() && isPreferenceEnabled("com.zallezo.shouldrefreshnimmediately")) {
                    syncZipprs();
                }
            }


            if (broadcastIntent != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastIntent));
            }

            if (actionCode != 0) {
                ZPTransactions.getSharedInstance().handleAction(null, actionCode, null, ZPApplication.getContext());
            }

        } else if (hasPushNotificationExtras(intent)) {
            // Both callers pass getIntent(), so the flag lands on the intent just handled and
            // hasPushNotificationExtras refuses it on a later pass.
            handleNotificationIntent(intent);
            getIntent().putExtra("intenthandled", true);
        }
    }

    // Moving the pager also selects the linked tab, since setupViews tied them with
    // setupWithViewPager.
    private void setSelectedTab(int position){
        mViewPager.setCurrentItem(position);
    }


    protected boolean isOnboardingIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }

        String action = intent.getAction();
        // Exact string match against the four onboarding actions.
        return sUserOnboardingActions.contains(action);
    }

    // A missing key reads as true, so a flag such as shouldrefreshnimmediately is on until
    // something writes false.
    protected boolean isPreferenceEnabled(String key) {
        if (!ZPPreferences.contains(key)) {
            // return default
            return true;
        }
        boolean preferenceEnabled = ZPPreferences.getBoolean(key);
        return preferenceEnabled;
    }

    protected void setBooleanPreference(String key, boolean value){
        ZPPreferences.putBoolean(key, value);
    }

    // initActivity is handed the bundle, the layout and this activity in place of a direct
    // super.onCreate call.
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (DEBUG) { Log.d(TAG, "onCreate()"); }

        super.initActivity(savedInstanceState, R.layout.zp_activity_homescreen2, this);
        // Facebook SDK setup takes the application context so it does not hold this activity.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // register local receivers
        super.registerLocalReceiver("con.zallezo.login");
        super.registerLocalReceiver("com.zallezo.logout");
        super.registerLocalReceiver("com.zallezo.notifupdated");
        // paired with the unregister in onDestroy (a screen finished in onCreate never resumes)
        LocalBroadcastManager.getInstance(this).registerReceiver(br_directions,new IntentFilter("com.zallezo.directions"));

        // set up swipe view
        setupSwipeView();

        // set up views
        setupViews(savedInstanceState);

        // handle the launch intent unless restored from saved state
        if (!isLaunchedFromSavedInstance()) {
            handleLaunchIntent(getIntent());
        }

        setUpAppRater();

        // Tab position saved by onSaveInstanceState into preferences, not the Bundle; -1 means
        // none was saved, and the key is removed after use so a later launch starts on the first
        // tab.
        int selectedPosition = ZPPreferences.getInt("com.zallezo.selectedsegpos", -1);
        if (selectedPosition != -1) {
            setSelectedTab(selectedPosition);
            ZPPreferences.remove("com.zallezo.selectedsegpos");
        }

        // For the create action the rest of onCreate (link handling, email update check, storage
        // permission) is skipped.
        if (getIntent().getAction() != null && getIntent().getAction().equals(ZP_ACTION_CREATE_ZALLEZO)) {
            // a fresh launch already handled this action in handleLaunchIntent
            if (isLaunchedFromSavedInstance()) {
                createZallezo();
            }
            return;
        }

        // the launch link is handled once, not again when the screen is re-created
        if ((isLaunchedFromSavedInstance() || !handleURIScheme(getIntent())) && isEmailUpdateRequired()) {
            Intent emailUpdateIntent = new Intent(this, ZPUpdateEmail.class);
            startActivity(emailUpdateIntent);
        }

        // Storage permission is requested at runtime only from Android 6.0 on; earlier versions
        // grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (new PermissionUtils().checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) != PackageManager.PERMISSION_GRANTED) {
                new PermissionUtils().requestPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }
    }

    // Accepts http, https or the zallezo scheme in any case. With two or more path segments the
    // first is the campaign source and the second the code, reported with action 404 and the full
    // URI; one segment is the code itself. A non-empty code opens search and looks it up,
    // returning true; every other case returns false. For example a path of /src/AB12 gives source
    // "src" and code "AB12".
    private boolean handleURIScheme(final Intent startupIntent) {
        if (startupIntent == null) {
            return false;
        }
        Uri data = startupIntent.getData();
        if (data == null) {
            return false;
        }
        String scheme = data.getScheme();
        List<String> pathSegments = data.getPathSegments();
        if (scheme == null || pathSegments == null) {
            return false;
        }
        boolean matchedScheme = scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("zallezo");
        if (!matchedScheme) {
            return false;
        }

        String zallezoCodeString = "";
        String campaignSource = "";
        if (pathSegments.size() >= 2)
        {
            campaignSource = pathSegments.get(0);
            zallezoCodeString = pathSegments.get(1);
            ZPTransactions.getSharedInstance().handleActionWithZallezoCode(zallezoCodeString, 404, data.toString(), ZPApplication.getContext());
        }
        else if (pathSegments.size() == 1)
        {
            zallezoCodeString = pathSegments.get(0);
        }

        if (!TextUtils.isEmpty(zallezoCodeString)) {
            showSearch(zallezoCodeString);
            openZallezoByCode(zallezoCodeString);
            return true;
        }
        return false;
    }
    //endregion

    //region ==============LOCAL BROADCAST RECEIVERS================
    private BroadcastReceiver br_directions  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            findViewById(R.id.frag_direction).setVisibility(View.VISIBLE);
            ZPZallezoModel zallezoModel = (ZPZallezoModel)intent.getExtras().get("zallezoModel");
            ZPNavigationDialog dialog = ZPNavigationDialog.newInstance(zallezoModel);
            // Added into a container rather than shown as a window, so the dialog draws inline
            // over the home screen.
            getSupportFragmentManager().beginTransaction().add(R.id.frag_direction, dialog, FRAG_DIRECTION).commit();
        }
    };
    //endregion

    //region ==============UI HANDLING METHODS================
    /**
     * Marks the add-location dialog as shown and opens the create-zallezo decision screen
     */
    protected void showCreateZallezoIntro() {

        // Nothing opens once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        // The flag is written once; the decision screen opens whether or not it was already set.
        if(!ZPPreferences.getBoolean("com.zallezo.newuseraddlocdlgshown"))
        {
            ZPPreferences.putBoolean("com.zallezo.newuseraddlocdlgshown", true);

        }

        createZallezoDecision();
    }

    // Reverses SwipeTutorialRunnable: hides the tutorial overlay, clears the shown flag and closes
    // the menu on the personal list's first visible row.
    protected void hideSwipeTutorial() {

        View tutorialView = findViewById(R.id.micro_tutorial);

        tutorialView.setVisibility(View.GONE);
        mIsSwipeTutorialShown = false;

        ZPZipprsListFragment listFragment = getListFragment(ZPConstants.Types.MyZallezo);
        ZPZallezoStrip             deleteListViewItem = (ZPZallezoStrip) listFragment.getListView().getChildAt(0);// MESSES UP IF LIST IS SCROLLED

        if (deleteListViewItem != null) {
            deleteListViewItem.closeMenu();
        }

    }

    // The layout serves only as a spinner: pull-to-refresh is disabled and onRefresh is empty,
    // while the gesture set up in onListFragmentCreated starts syncs and showRefreshing and
    // hideRefreshing drive the indicator.
    private void setupSwipeView() {

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(true);

        // disables the swipe by default
        mSwipeRefreshLayout.setEnabled(false);
        // The spinner alternates between two brand colours.
        mSwipeRefreshLayout.setColorScheme(R.color.indian_summer, R.color.sunrise_orange, R.color.indian_summer, R.color.sunrise_orange);

    }

    // Wires header views to onClick, builds the pager with the three list fragments in tab order
    // (personal, favorites, received), gives each tab the adapter's custom view and selects the
    // first tab.
    private void setupViews(Bundle savedInstanceState) {

        // debugging purpose
        if(ZPBuildConfig.isDebugMode()){
            // Debug builds get a blue header so they are easy to tell apart.
            View header = findViewById(R.id.header);
            header.setBackgroundResource(R.color.blue);
        }

        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.menu).setOnClickListener(this);
        findViewById(R.id.menu_layout).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.notifications_layout).setOnClickListener(this);
        findViewById(R.id.create_zallezo).setOnClickListener(this);
        findViewById(R.id.fb_create_zallezo).setOnClickListener(this);

        ZPTypeface.apply("RobotoCondensed-Regular", findViewById(R.id.floating_action_menu_layout));
        mNotificationsBadge = (TextView)findViewById(R.id.notifications_badge);

        //floating action menu
        mFloatingActionsMenu = (FloatingActionsMenu)findViewById(R.id.floating_action_menu);
        mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(this);
        mTransapentLayout = findViewById(R.id.transparent_layout);

        mTabLayout = (TabLayout)findViewById(R.id.tab_layout);
        mViewPager = (NoSwipeViewPager)findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page attached once created.
        mViewPager.setOffscreenPageLimit(2);

        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        // The order of addFragment fixes each page's index, which must match the SEGMENT
        // constants, tabTitles and both icon arrays.
        mPagerAdapter.addFragment(ZPZipprsListFragment.newInstance(ZPConstants.Types.MyZallezo));
        mPagerAdapter.addFragment(ZPZipprsListFragment.newInstance(ZPConstants.Types.FavoriteZallezo));
        mPagerAdapter.addFragment(ZPZipprsListFragment.newInstance(ZPConstants.Types.RecentZallezo));

        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // setupWithViewPager makes one tab per page; this loop gives each the adapter's cached
        // custom view.
        for (int i=0;i< mTabLayout.getTabCount();i++)
        {
            mTabLayout.getTabAt(i).setCustomView(mPagerAdapter.getTabView(i));
        }
        // Each callback swaps the tab between its active and inactive icon and colour, and also
        // moves the pager to that tab's page.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mPagerAdapter.setTabIcon(true, tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                mPagerAdapter.setTabIcon(false, tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                mPagerAdapter.setTabIcon(true, tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition());
            }
        });

        // Selecting tab 0 fires onTabSelected, or onTabReselected if it is already selected;
        // either marks its icon active.
        mTabLayout.getTabAt(0).select();

        // Fills the badge before the first resume.
        updateNotificationsBadge();
    }

    // Returns null if no page of that type was added.
    ZPZipprsListFragment getListFragment(ZPConstants.Types type) {
        ZPZipprsListFragment fragment = mPagerAdapter.getFragment(type);
        return fragment;
    }

    private boolean isEmailUpdateRequired() {
        // A registered, authenticated user without an email has to update it.
        if(!mUser.isAnonymous() && mUser.isAuthenticated()){
            return TextUtils.isEmpty(mUser.getEmailID());
        }
        return false;
    }

    // Only the personal list gets pull-to-sync. A touch listener records where the gesture starts
    // and acts on release, and a gesture detector's onScroll arms the refresh once the list is at
    // its top and the pull passes 20% of the screen height.
    @Override
    public void onListFragmentCreated(final ZPZipprsListFragment fragment) {

        ZPConstants.Types fragType = fragment.getType();

        if(fragType == ZPConstants.Types.MyZallezo) {

            Display display = getWindowManager().getDefaultDisplay();
            // Screen height in pixels, read once when the fragment is created; the 20% threshold
            // is measured against it.
            final int height = display.getHeight();

            final GestureDetector detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown keeps the detector tracking the gesture, so
                    // onScroll gets called.
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {

                    // No new pull is armed while the spinner is already showing.
                    if (isSwipeRefreshing()) {
                        return false;
                    }

                    // canScrollVertically(-1) is false only when the list cannot scroll further
                    // up, that is when it is at its top.
                    if (!ViewCompat.canScrollVertically(fragment.getListView(), -1)) {

                        if (e2 != null) {

                            // Takes the absolute distance from the recorded start, so the
                            // direction of the pull is not checked.
                            float touchEndY = e2.getY() - touchStartY;
                            if (touchEndY < 0) {
                                touchEndY = -touchEndY;
                            }

                            // Example: with a height of 1920 and a pull of 400 pixels, 400 * 100 /
                            // 1920 is about 20.8, which passes the 20 threshold.
                            float percentMoved = (touchEndY * 100) / height;

                            // The flag stops the message from restarting its animation on every
                            // further move.
                            if (percentMoved > 20 && !mReadyToRefresh) {
                                mReadyToRefresh = true;
                                showHeaderMessage(getString(R.string.msg_release_to_refresh));
                            }
                        }

                    } else {
                        // list can scroll up, so not at the top
                        hideHeaderMessage();
                        mReadyToRefresh = false;
                    }

                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            // Returns false so the list still handles every touch; this listener only watches.
            fragment.getListView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Records only the first move of a gesture, since 0 marks the start as
                            // unset.
                            if (touchStartY == 0) {
                                touchStartY = event.getY();
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                            // A release while armed clears the state and starts a sync; there is
                            // no break, so it falls through to ACTION_CANCEL, whose cleanup then
                            // runs for every release.
                            if (mReadyToRefresh) {
                                touchStartY = 0;
                                mReadyToRefresh = false;
                                hideHeaderMessage();
                                syncZipprs();
                            }

                        case MotionEvent.ACTION_CANCEL:
                            hideHeaderMessage();
                            touchStartY = 0;
                            break;
                    }
                    // The detector sees every event, down included, so its onScroll gets the
                    // gesture's first event.
                    detector.onTouchEvent(event);
                    return false;
                }

            });
        }
    }

    //endregion

    //region ==============CLICK HANDLERS================

    @Override
    public void onClick(View v) {

        // One handler for the header views wired in setupViews and for the overlay set in
        // onMenuExpanded.
        switch (v.getId()) {
            case R.id.menu:
            case R.id.logo:
            case R.id.menu_layout:
                // Menu, logo and menu area all toggle the base class's drawer when one exists.
                if (super.getDrawer() != null) {
                    super.getDrawer().toggleDrawer();
                }
                break;

            case R.id.notifications_layout:
                Intent notificationsIntent = new Intent(this, ZPNotificationsActivity.class);
                startActivity(notificationsIntent);
                break;

            case R.id.search:
                showSearch((String)null);
                break;

            case R.id.request_zallezo:
                openAskLocation();
                break;

            case R.id.create_zallezo:
            case R.id.fb_create_zallezo:
                createZallezo();
                break;

            case R.id.transparent_layout:
                // An overlay tap collapses the floating menu.
                mFloatingActionsMenu.collapse();
                break;
        }
    }

    // Starts an ObjectAnimator on the named property at once and returns it; with a single value
    // it animates from the property's current value to that value.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected ObjectAnimator animateFloat(View view, String property, int duration, float... value) {

        ObjectAnimator objAnim = ObjectAnimator.ofFloat(view, property, value);

        objAnim.setDuration(duration);
        objAnim.start();
        return objAnim;
    }

    // Same as animateFloat but with the given interpolator.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected ObjectAnimator animateFloatWithInterpolator(View view, String property, int duration,
            Interpolator interpolator, float... value) {

        ObjectAnimator objAnim = ObjectAnimator.ofFloat(view, property, value);

        objAnim.setDuration(duration);
        objAnim.setInterpolator(interpolator);
        objAnim.start();
        return objAnim;
    }

    // Hides header, floating menu, divider, tabs and pager and puts a new search fragment in
    // search_layout. Each call replaces whatever the container held, and the back stack entry lets
    // Back pop the fragment after onBackPressed restores the views through hideSearch.
    protected void showSearch(String prefilledText) {
        setSearchBarShown(true);

        // hide views
        findViewById(R.id.header).setVisibility(View.GONE);
        findViewById(R.id.floating_action_menu_layout).setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility(View.GONE);
        mTabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        ZPSearchFragment zpSearchFragment = new ZPSearchFragment();
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.search_layout, zpSearchFragment, FRAG_TAG_SEARCH);
        fragTransaction.addToBackStack(null);
        fragTransaction.commit();
    }

    // Reverses the visibility changes of showSearch and stops any spinner a lookup left running;
    // it does not remove the search fragment itself.
    protected void hideSearch() {
        // show views
        findViewById(R.id.search_layout).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        findViewById(R.id.floating_action_menu_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        mTabLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);
        hideRefreshing();
        setSearchBarShown(false);
    }

    protected void setSearchBarShown(boolean shown) {
        mIsSearchBarShown = shown;
    }

    protected boolean isSearchBarShown() {
        return mIsSearchBarShown;
    }

    // Trims the query and ignores blanks; both kinds of code are upper-cased before the lookup,
    // and any other text only shows a hint toast.
    protected void handleSearchQuery(String query) {
        query = query.trim();

        if (TextUtils.isEmpty(query)) {
            return;
        }

        // check for code
        if (ZPUtils.isZallezoCode(query)) {
            // handle zallezo open
            openZallezoByCode(query.toUpperCase());
        } else if (ZPUtils.isGovtZallezo(query)) {
            openZallezoByCode(query.toUpperCase());
        } else {
            Toast.makeText(ZPHomeScreen2.this, "Please search for a zallezo code", Toast.LENGTH_SHORT).show();
        }
    }

    // Looks the upper-cased code up in the local store first and opens it with action 12,
    // recording it as recently searched. Otherwise a government code goes to getSequentialZallezo,
    // which may return several models, and any other code to fetchZallezo; in both remote cases
    // the search fragment is told the search started and finished, and the spinner shows until the
    // callback.
    protected void openZallezoByCode(String code) {
        // 2: zallezo code, 7: government zallezo
        int type = ZPUtils.isZallezoCode(code) ? 2 : 7;

        if (ZPZallezoManager.getSharedInstance().isZallezoExists(code.toUpperCase())) {

            ZPZallezoModel zallezoModel = ZPZallezoManager.getSharedInstance().getModel(code.toUpperCase());
            ZPZallezoActionsHandler.getSharedInstance().handleAction(zallezoModel, 12);
            ZPDataStoreProvider.getDefaultDataStore().addRecentlySearchedZallezo(this, zallezoModel);

        } else if (type == 7) {
            // Null when the search screen is not showing.
            final Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);

            if (!TextUtils.isEmpty(code) && searchFragment != null) {
                ((ZPSearchFragment) searchFragment).onSearchStarted();
            }

            // The code is sent as given, not upper-cased as in the other branches.
            ZPZallezoRestAPIProvider.getSharedInstance().getSequentialZallezo(this, code, new ZPZallezoRestAPIInterface.FetchZallezoCallback() {
                @Override
                public void onFetchCompleted(List<ZPZallezoModel> results, ZPException e) {

                    hideRefreshing();
                    if (searchFragment != null && searchFragment instanceof ZPSearchFragment) {
                        ((ZPSearchFragment) searchFragment).onSearchCompleted();
                    }

                    if (e == null) {
                        if (results != null && !results.isEmpty()) {

                            ZPUtils.hideSoftKeyBoard(ZPHomeScreen2.this, findViewById(android.R.id.content));

                            // Several matches go back to the search fragment to list; exactly one
                            // opens directly, as in the local case.
                            if(results.size() > 1){
                                if (searchFragment != null && searchFragment instanceof ZPSearchFragment) {
                                    ((ZPSearchFragment) searchFragment).showTempZallezoModels(results);
                                }
                            }else {
                                ZPZallezoModel zallezoModel = results.get(0);
                                ZPZallezoActionsHandler.getSharedInstance().handleAction(zallezoModel, 12);
                                ZPDataStoreProvider.getDefaultDataStore().addRecentlySearchedZallezo(ZPHomeScreen2.this, zallezoModel);
                            }

                            return;

                        } else {
                            Toast.makeText(ZPHomeScreen2.this, R.string.msg_no_results_found, Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else {
                        // An error is only logged, in debug builds; the user sees the spinner stop
                        // and nothing else.
                        if (DEBUG) { Log.d(TAG, "onFetchCompleted: " + e.getMessage()); }
                    }
                }
            });
            // showRefreshing posts to the view's queue, so the spinner appears on a later UI pass
            // after the request is sent.
            showRefreshing();
        } else {
            final Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(FRAG_TAG_SEARCH);

            if (!TextUtils.isEmpty(code) && searchFragment != null) {
                ((ZPSearchFragment) searchFragment).onSearchStarted();
            }

            ZPZallezoRestAPIInterface.FetchZallezoCallback callback = new ZPZallezoRestAPIInterface.FetchZallezoCallback() {
                @Override
                public void onFetchCompleted(List<ZPZallezoModel> data, ZPException e) {
                    hideRefreshing();

                    if (searchFragment != null && searchFragment instanceof ZPSearchFragment) {
                        ((ZPSearchFragment) searchFragment).onSearchCompleted();
                    }

                    if (e == null) {
                        if(data != null && !data.isEmpty()) {

                            ZPUtils.hideSoftKeyBoard(ZPHomeScreen2.this, findViewById(android.R.id.content));

                            //zallezo exists
                            ZPZallezoActionsHandler.getSharedInstance().handleAction(data.get(0), 12);
                            ZPDataStoreProvider.getDefaultDataStore().addRecentlySearchedZallezo(ZPHomeScreen2.this, data.get(0));

                        } else {
                            Toast.makeText(ZPHomeScreen2.this, R.string.msg_no_results_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            ZPZallezoRestAPIProvider.getSharedInstance().fetchZallezo (this,
                    code.toUpperCase(),
                    null,
                    callback);
            showRefreshing();
        }
    }

    // Used by the pull gesture to ignore pulls during a sync.
    protected boolean isSwipeRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    // Empty because the swipe layout is disabled; syncs start from the custom pull gesture.
    @Override
    public void onRefresh() {
    }

    // Posting runs setRefreshing on the UI thread after pending work, so show and hide posted in
    // turn apply in that same order; a missing layout does nothing.
    protected void showRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    protected void hideRefreshing() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    // On Gingerbread, which has no property animations, the message becomes a toast and null is
    // returned; otherwise the logo slides up by HEADER_RUNAWAY_DISTANCE and the header text fades
    // in over 150 ms.
    protected ObjectAnimator showHeaderMessage(String message) {

        if (ZPUtils.isGingerbread()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return null;
        }

        final View logo = findViewById(R.id.logo);
        final TextView headerTextView = (TextView) findViewById(R.id.header_text);

        headerTextView.setText(message);
        animateFloat(logo, ANIMATE_Y, HEADER_MSG_ANIM_DURATION, -HEADER_RUNAWAY_DISTANCE);
        return animateFloat(headerTextView, ANIMATE_ALPHA, HEADER_MSG_ANIM_DURATION, 1);
    }

    // Slides the logo back to 0 and fades the text out; the text is cleared at once, so it
    // disappears before the fade ends.
    protected ObjectAnimator hideHeaderMessage() {

        if (ZPUtils.isGingerbread()) {
            return null;
        }

        final View logo = findViewById(R.id.logo);
        final TextView headerTextView = (TextView) findViewById(R.id.header_text);

        animateFloatWithInterpolator(logo, ANIMATE_Y, HEADER_MSG_ANIM_DURATION, new LinearInterpolator(), 0);
        ObjectAnimator alphaAnim = animateFloat(headerTextView, ANIMATE_ALPHA, HEADER_MSG_ANIM_DURATION, 0);

        headerTextView.setText("");
        return alphaAnim;
    }


    // Offline gives a toast, and a restore already running is left alone, so repeated pulls start
    // only one restore. Otherwise the spinner shows and the manager's restore callbacks become
    // list sync statuses: personal on its own, favorites and recent together.
    protected void syncZipprs() {
        if (!ZPDeviceInfo.isConnectedToNetwork(this)) {
            Toast.makeText(this, R.string.err_nw_not_connected, Toast.LENGTH_LONG).show();
            return;
        }

        //check if restore state is in progress
        if (ZPZallezoManager.getSharedInstance().isRestoringState()) {
            return;
        }

        showRefreshing();
        ZPZallezoManager.getSharedInstance().restoreState(this, new ZPZallezoManager.RestoreStateListener() {
            @Override
            public void willStartRestoringPersonal() {
                mPagerAdapter.getFragment(ZPConstants.Types.MyZallezo).setSyncStatus(ZPZipprsListFragment.SyncStatus.SYNC_IN_PROGRESS);
            }

            @Override
            public void didFinishRestoringPersonal(Exception exception) {
                mPagerAdapter.getFragment(ZPConstants.Types.MyZallezo).setSyncStatus(exception == null
                    ? ZPZipprsListFragment.SyncStatus.SYNC_COMPLETED
                    : ZPZipprsListFragment.SyncStatus.SYNC_FAILED);

                // A failed personal restore shows an error and hides the spinner here as well.
                if (exception != null) {
                    Toast.makeText(ZPApplication.getContext(), R.string.err_sync_failed, Toast.LENGTH_SHORT).show();
                    hideRefreshing();
                }
            }

            @Override
            public void willStartRestoringSubscriptions() {
                mPagerAdapter.getFragment(ZPConstants.Types.FavoriteZallezo).setSyncStatus(ZPZipprsListFragment.SyncStatus.SYNC_IN_PROGRESS);
                mPagerAdapter.getFragment(ZPConstants.Types.RecentZallezo).setSyncStatus(ZPZipprsListFragment.SyncStatus.SYNC_IN_PROGRESS);
            }

            @Override
            public void didFinishRestoringSubscriptions(Exception exception) {
                mPagerAdapter.getFragment(ZPConstants.Types.FavoriteZallezo).setSyncStatus(exception == null
                    ? ZPZipprsListFragment.SyncStatus.SYNC_COMPLETED
                    : ZPZipprsListFragment.SyncStatus.SYNC_FAILED);
                mPagerAdapter.getFragment(ZPConstants.Types.RecentZallezo).setSyncStatus(exception == null
                    ? ZPZipprsListFragment.SyncStatus.SYNC_COMPLETED
                    : ZPZipprsListFragment.SyncStatus.SYNC_FAILED);
            }

            @Override
            public void didFinishRestoringState(Exception exception) {
                // Only a successful restore clears the refresh-immediately preference, so
                // handleLaunchIntent keeps syncing on each launch until one succeeds.
                if (isPreferenceEnabled("com.zallezo.shouldrefreshnimmediately") && exception == null) {
                    setBooleanPreference("com.zallezo.shouldrefreshnimmediately", false);
                }

                hideRefreshing();
            }
        });
    }

    // Picks a suggested title from the number of personal zipprs: with none, the launch intent's
    // title extra (create action only) or the home string; with one, the other of home and work
    // based on the first row's category; with two or more, no title. For example one existing row
    // titled with the home string suggests work.
    private Bundle prepareCreateZallezoBundle(){
        Bundle args = new Bundle();

        int personalZipprsCount = ZPZallezoManager.getSharedInstance().getZipprsCount();

        if(personalZipprsCount == 0) {
            // if launch intent has a title, use it otherwise default to the home title.
            String intentAction = getIntent().getAction();

            String title = intentAction != null && intentAction.equals(ZP_ACTION_CREATE_ZALLEZO) && getIntent().hasExtra("title")
                ? getIntent().getStringExtra("title")
                : getString(R.string.home);
            args.putString("title", title);
        }
        else if(personalZipprsCount == 1){
            ZPZipprsListFragment fragment = getListFragment(ZPConstants.Types.MyZallezo);
            // The adapter item is a Cursor positioned at row 0, and column 2 holds the category; a
            // missing fragment or adapter leaves the bundle empty.
            Cursor cursor = fragment != null && fragment.getAdapter() != null ? (Cursor) fragment.getAdapter().getItem(0) : null;
            if(cursor != null) {
                String category = cursor.getString(2);
                if(category.equals(getString(R.string.home))){
                    args.putString("title", getString(R.string.work));
                }else{
                    args.putString("title", getString(R.string.home));
                }
            }
        }


        return args;
    }

    // tagName decides which flow onEmailChanged resumes once the dialog reports back.
    private void showEmailVerificationAlert(String tagName){
        DialogFragment verifyEmailDialog = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
        // The answer that opens it may come after onStop, when a plain commit throws
        getSupportFragmentManager().beginTransaction().add(verifyEmailDialog, tagName).commitAllowingStateLoss();
    }

    protected void openAskLocation() {
        Intent askLocation = new Intent(this, ZPAskLocation.class);
        startActivity(askLocation);
    }

    // The result comes back to onActivityResult under CREATE_ZALLEZO_DECISION_REQUEST.
    public void createZallezoDecision() {
        Intent createZallezoDecisionIntent = new Intent(this, ZPCreateZallezoDecisionActivity.class);
        startActivityForResult(createZallezoDecisionIntent, CREATE_ZALLEZO_DECISION_REQUEST);
    }

    // Offline shows a toast and collapses the menu. Otherwise the firewall decides for action 402:
    // unverified users get a fresh verification-status fetch and a recheck, anonymous users a
    // register prompt with trigger 601, allowed users the decision screen.
    public void createZallezo() {
        if (!ZPDeviceInfo.isConnectedToNetwork(this)) {
            Toast.makeText(this, getString(R.string.err_nw_not_connected), Toast.LENGTH_SHORT).show();
            if(mFloatingActionsMenu != null) {
                mFloatingActionsMenu.collapse();
            }
            return;
        }

        ZPFirewall.OperationStatus operationStatus = ZPFirewall.isActionAllowed(402);
        switch (operationStatus){

            case NotAllowedForUnverifiedUser:
                super.showProgressDialog(null);
                mUser.fetchEmailVerificationStatus(this, new ZPUserManagerInterface.OnFetchUserListener() {
                    @Override
                    public void onUserFetched(ZPUserManagerInterface user, ZPException e) {

                        // The fetch is asynchronous; if the activity is finishing when it returns,
                        // nothing is shown.
                        if (isFinishing()) {
                            return;
                        }

                        dismissProgressDialog();

                        // Checked again after the fetch, so a user who verified meanwhile goes
                        // straight on.
                        ZPFirewall.OperationStatus status = ZPFirewall.isActionAllowed(402);

                        if (status == ZPFirewall.OperationStatus.Allowed) {
                            checkAndShowCreateZallezoOptions();
                        } else {
                            //show email verification alert
                            showEmailVerificationAlert(FRAG_DLG_VERIFY_EMAIL);
                        }
                    }
                });
                break;

            case NotAllowedForAnonymousUser:
                ZPTransactions.getSharedInstance().handleTrigger(this, 601, null, "anonym");
                String msg = ZPUtils.getRegisterToCreateMoreZipprsText();
                ZPUtils.showRegisterAlertDialog(this,msg);
                break;

            case Allowed:
                checkAndShowCreateZallezoOptions();
                break;
        }
    }

    // Opens the map screen in create mode with a new model titled from args, when there is a
    // title, and a flag to start from the current location; every entry of args travels with the
    // intent too.
    private void createZallezoWithMapSelection(Bundle args){
        if(!ZPDeviceInfo.isConnectedToNetwork(this)){
            Toast.makeText(this, getString(R.string.err_nw_not_connected), Toast.LENGTH_SHORT).show();
            if(mFloatingActionsMenu != null) {
                mFloatingActionsMenu.collapse();
            }
            return;
        }

        Intent intent = new Intent(this, ZPCreateZallezoGoogleMapActivity.class);
        intent.setAction("com.zallezo.action.create");

        String category = args.getString("title");
        ZPZallezoModel zallezoModel = new ZPZallezoModel();

        if(!TextUtils.isEmpty(category)){
            zallezoModel.setTitle(category);
        }

        intent.putExtra("zallezoModel", zallezoModel);
        args.putBoolean("updateWithCurrentLocation", true);

        args.putString("launchmode", "create");
        intent.putExtras(args);
        startActivity(intent);
    }

    private void checkAndShowCreateZallezoOptions() {
        createZallezoDecision();
    }
    //endregion

    //region ==============OVERRIDDEN METHODS================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 0 with OK needs no work; code 0 with any other result matches none of the later
        // checks.
        if (requestCode == 0 && RESULT_OK == resultCode) {
            // nothing to do

        } else if (requestCode == VERIFY_EMAIL_REQUEST) {
            if (resultCode == RESULT_OK) {
                // State 2 sets the change-email flag; state 1, like a cancel, collapses the
                // floating menu.
                int state = data.getIntExtra("key.state", 0);
                if (state == 2) {
                    mToShowChangeEmailDialog = true;
                } else if (state == 1) {
                    // collapse the menu
                    if(mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()){
                        mFloatingActionsMenu.collapse();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                //collapse the menu
                if(mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()){
                    mFloatingActionsMenu.collapse();
                }
            }
        }
        else if (requestCode == CREATE_ZALLEZO_DECISION_REQUEST )
        {
            if(resultCode == RESULT_OK)
            {
                // Decision 0, which is also the default when the extra is missing, is the map
                // flow; any other value opens the building screen and reports action 600.
                int decision = data.getIntExtra(ZPCreateZallezoDecisionActivity.DECISION,0);
                if(decision == 0)
                {
                    createZallezoWithMapSelection(prepareCreateZallezoBundle());
                }
                else
                {
                    //Create Zipprs via GUI
                    Intent intent = new Intent(this,ZPBuildingZallezoActivity.class);
                    startActivity(intent);
                    ZPTransactions.getSharedInstance().handleActionWithZallezoCode("", 600,"",this);


                }
            }
        }
        else if (requestCode == REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES && resultCode == RESULT_OK)
        {
            // Resumes the saved service item only if signup left a non-anonymous user with a
            // verified email.
            if(!mUser.isAnonymous() && mUser.isEmailVerified())
            {
                onDynamicContentItemClicked(mServiceIntegrationModel);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    // Set by onNewIntent for intents that are not deep links; onPostLoginReady handles that intent
    // and then clears it.
    private boolean shouldHandleLaunchIntent = false;

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        setIntent(newIntent); // always return the newer intent when queried
        // intents that are not URI scheme based are handled once post-login is ready.
        if (!handleURIScheme(newIntent)) {

            shouldHandleLaunchIntent = true;
            setIntent(newIntent);
        }

    }


    // The flag is cleared after each call, so a later ready signal does not handle the same intent
    // twice.
    @Override
    protected void onPostLoginReady() {
        super.onPostLoginReady();

        // if this is being launched at startup then, we may still need to handle the launch intent
        if (shouldHandleLaunchIntent) {
            handleLaunchIntent(getIntent());
        }

        shouldHandleLaunchIntent = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // when we are not authenticated, the post-login activity automatically navigates to login page,
        // so stop from there.
        if (!mUser.isAuthenticated()) {
            return;
        }
    }

    // Every resume checks authentication again and leaves for the login landing screen if it is
    // gone; otherwise runs pre-startup work when the manager asks for it, resumes the advertising
    // SDK and its event logger, and refreshes the badge.
    @Override
    protected void onResume() {
        super.onResume();

        // fast bail for unauthenticated user
        if (!mUser.isAuthenticated()) {
            Intent onBoardingIntent = ZPActivityFactory.createActivityIntent(this, "loginlanding");
            startActivity(onBoardingIntent);
            finish();
            return;
        }

        if (ZPZallezoManager.getSharedInstance().shouldPerformPrestartupOperations()) {
            new ZPPrestartupWorker().execute(null, null, null);
        }

        ZPAdvertisingSDKManager.getSharedInstance().onResume(this);
        ZPAdvertisingSDKManager.getSharedInstance().startAppEventsLogger(this);


        updateNotificationsBadge();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing the tutorial on pause keeps the row menu from staying open when the user
        // returns.
        if (mIsSwipeTutorialShown) {
            hideSwipeTutorial();
        }

        if (mSearchAnimator != null) {
            mSearchAnimator.cancel();
        }
        mSearchAnimator = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mAddLocDialog != null && mAddLocDialog.isShowing()){
            mAddLocDialog.dismiss();
        }

        if(mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()){
            mFloatingActionsMenu.collapse();
        }

        // Paired with startAppEventsLogger in onResume.
        ZPAdvertisingSDKManager.getSharedInstance().stopAppEventsLogger(this);
    }

    // Stores the current tab in preferences, where onCreate reads and removes it; nothing is
    // written to the Bundle.
    @Override
    protected void onSaveInstanceState(final Bundle out) {
        ZPPreferences.putInt("com.zallezo.selectedsegpos", mViewPager.getCurrentItem());
    }

    // Empty because onCreate restores the tab from preferences instead.
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    }

    // An open directions dialog closes first. Otherwise hiding search does not return, so the same
    // press goes on to the tutorial and floating-menu checks, and when neither applies the base
    // class pops the search fragment from the back stack.
    @Override
    public void onBackPressed() {

        if(getSupportFragmentManager().findFragmentByTag(FRAG_DIRECTION) != null){
            closeDirectionFrag();
        }else {
            if (isSearchBarShown()) {
                hideSearch();
            }

            if (mIsSwipeTutorialShown) {
                hideSwipeTutorial();
                return;
            }

            //check menu expanded or not
            if (mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()) {
                mFloatingActionsMenu.collapse();
                return;
            }

            super.onBackPressed();
        }
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    //endregion

    //region ==============LOCAL BROADCAST RECEIVERS CALLBACKS================
    @Override
    public void onLocalBroadcast(Intent intent) {

        String action = intent.getAction();

        if (action != null) {
            // Logout closes this screen; a notification update refreshes the badge.
            if (action.equals("com.zallezo.logout")) {
                finish();
            } else if (action.equals("com.zallezo.notifupdated")) {
                updateNotificationsBadge();
            }
        }
    }
    //endregion

    //region ==========NOTIFICATION HANDLING=============
    protected boolean hasPushNotificationExtras(Intent fromIntent) {

        // Parse push intents carry com.parse.Data or com.parse.Channel; an intent already marked
        // intenthandled is refused so it is not opened twice.
        boolean hasExtras = false;

        if (fromIntent.getBooleanExtra("intenthandled", false)) {
            return false;
        }

        if (fromIntent.hasExtra("com.parse.Data") ||
                fromIntent.hasExtra("com.parse.Channel")) {
            hasExtras = true;
        }

        return hasExtras;
    }

    // Ignored for unauthenticated users and for payloads that cannot be built. Repeats of the last
    // object id are dropped; otherwise trigger 607 is reported and the notifications screen opens
    // with the payload, CLEAR_TOP and the notification action.
    protected void handleNotificationIntent(Intent intent) {

        if (!mUser.isAuthenticated()) {
            return;
        }

        ZPNotificationPayload notificationPayload = ZPNotificationPayload.createPayload(intent);
        if (notificationPayload == null) {
            return;
        }

        String objectId = notificationPayload.getObjectId();

        // A null id always passes and leaves the stored id alone. Example: after id A is handled,
        // a second A returns here, while a following B is stored and opened.
        if (objectId != null && sLastHandledObjectId != null) {
            if (sLastHandledObjectId.equals(objectId)) {
                return;
            }
            sLastHandledObjectId = objectId;
        }

        ZPTransactions.getSharedInstance().handleTrigger(ZPHomeScreen2.this, 607, null, notificationPayload.getPayload());
        Intent notificationIntent = new Intent(ZPHomeScreen2.this, ZPNotificationsActivity.class);
        notificationIntent.putExtra("com.parse.Data", notificationPayload.getPayload().toString());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("com.zallezo.action.notification");

        startActivity(notificationIntent);
    }
    //endregion

    //region ==========DRAWER ACTION HANDLING=============
    protected void handleDrawerAction(int action) {
        switch (action) {
            case 0:
                new ZPSideMenuActionHandler(this, 8).handlePageAction(0, null);
                break;

            case 1:
                new ZPSideMenuActionHandler(this, 8).handlePageAction(1, null);
                break;

            case 2:
            case 3:
            case 4:
                new ZPSideMenuActionHandler(this, 8).handlePageAction(6, null);
                break;

            case 56:
                openAskLocation();
                break;

            case 51:
                // On success the listener opens the onboarding screen and finishes this one.
                mOnBoardingManager.logout(ZPHomeScreen2.this, new ZPUserOnboardingManager.OnLogoutListener() {
                    @Override
                    public void onLogoutCompleted(Intent onboardingIntent, ZPException e) {
                        // a failed logout gives no intent; the user stays logged in
                        if (e != null) {
                            return;
                        }
                        startActivity(onboardingIntent);
                        finish();
                    }
                });

                break;

            case 54:
                createZallezo();
                break;

            case 52:
                showEmailVerificationAlert(FRAG_DLG_VERIFY_EMAIL);
                break;

            case 53:
                Intent loginLandingPageIntent = new Intent(this, ZPLoginLandingPage.class);
                startActivity(loginLandingPageIntent);
                break;

            case 50:
                // Opens search with an empty prefill.
                showSearch("");
                break;

            case 57:
                break;
            case 55:
                new ZPSideMenuActionHandler(this, 8).handlePageAction(55, null);
                break;
            default:
                super.handleMenuAction(action);
                break;
        }
    }
    //endregion

    //region =========BADGE HANDLING==================
    protected void updateNotificationsBadge(){
        int  unreadCount  = ZPNotificationManager.getSharedInstance().unreadCount(this);


        if(unreadCount > 0){
            String message = String.valueOf(unreadCount);
            mNotificationsBadge.setText(message);
        }else if(unreadCount == 0){
            mNotificationsBadge.setText("");
        }

    }
    //endregion

    //region =======FLOATING ACTION MENU UPDATE METHOD========
    @Override
    public void onMenuExpanded() {
        // The overlay takes this activity as click listener only while visible, so a tap outside
        // the menu collapses it.
        mTransapentLayout.setVisibility(View.VISIBLE);
        mTransapentLayout.setOnClickListener(this);
    }

    @Override
    public void onMenuCollapsed() {
        mTransapentLayout.setVisibility(View.GONE);
        // Removing the listener stops the hidden overlay from reaching onClick.
        mTransapentLayout.setOnClickListener(null);
    }

    //endregion

    //region =======SEARCH FRAGMENT CALLBACKS============
    @Override
    public void onCancelClicked() {
        // close search page
        onBackPressed();
    }

    @Override
    public void onQueried(String query) {
        // Passes the raw query; handleSearchQuery trims and checks it.
        handleSearchQuery(query);
    }

    @Override
    public void onSearchResultItemClicked(String zallezoCode) {
        // Result items are opened without the code checks of handleSearchQuery.
        openZallezoByCode(zallezoCode);
    }
    //endregion

    //region =======VERIFY-EMAIL CALLBACKS============
    @Override
    public void onEmailChanged(ZPVerifyEmail verifyEmailFragment, Exception e) {
        // On success the dialog's tag picks what to resume, and each resumes only if the user is
        // now verified; on failure a message shows. Every path ends by collapsing the floating
        // menu.
        if (e == null) {
            if (verifyEmailFragment.getTag().equals(FRAG_DLG_VERIFY_EMAIL)) {
                boolean isEmailVerified = mUser.isEmailVerified();
                if(isEmailVerified){
                    createZallezo();
                }
            } else if (verifyEmailFragment.getTag().equals(FRAG_DLG_VERIFY_EMAIL_FOR_USING_OYE_SERVICES)) {
                boolean isEmailVerified = mUser.isEmailVerified();
                if(isEmailVerified){
                    onDynamicContentItemClicked(mServiceIntegrationModel);
                }
            }
        }else{
            showConfirmationDialog("Unable to update your email", getString(R.string.btn_ok), null);
        }
        onVerifyEmailDialogDismissed();
    }

    @Override
    public void onEmailAlreadyTaken(ZPVerifyEmail emailFragment, Exception e) {
        // Names the rejected email in the message.
        showConfirmationDialog(emailFragment.getSelectedEmail() + " username is already taken", getString(R.string.btn_ok), null);
        onVerifyEmailDialogDismissed();
    }

    @Override
    public void onVerifyEmailDialogDismissed() {
        if(mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()){
            mFloatingActionsMenu.collapse();
        }
    }
    //endregion

    //region ============ZPUserIdInputFragment CALLBACKS===========
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onPhonePrefixClicked() {
    }

    @Override
    public void willShowFragment(ZPUserIdInputFragment fragment) {
        // Fills the input fragment with the user's current email before it shows.
        fragment.setCurrentEmail();
    }

    @Override
    public void onItemClicked(String fbid, int rank, ZPZallezoModel zallezoModel) {
        //do nothing
    }
    //endregion

    @Override
    public void onDynamicContentItemClicked(final ZPServiceIntegrationModel serviceIntegrationModel) {

        // Saved first so signup or email verification can resume this item. Anonymous users get a
        // register prompt whose result returns to onActivityResult, unverified users the verify
        // dialog, users with no zipprs the create decision screen; the rest continue by the kind
        // of order URL.
        mServiceIntegrationModel = serviceIntegrationModel;
        if(mUser.isAnonymous())
        {
            String msg = getString(R.string.msg_register_to_use_services);

            ZPAlertHelper.showRegisterAlertDialog(this,msg, REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES);
        }
        //show email verification dialog
        else if(!mUser.isEmailVerified()){
            showEmailVerificationAlert(FRAG_DLG_VERIFY_EMAIL_FOR_USING_OYE_SERVICES);
        }
        //a user without zipprs creates one first, others get the zallezo selection dialog or the app
        else {

            int userZallezoCount = ZPZallezoManager.getSharedInstance().getZipprsCount();
            if(userZallezoCount == 0)
            {
                createZallezoDecision();
            }
            else {
                String buylink = serviceIntegrationModel.getOrderUrl();
                // An internal order link opens the zipprs selection dialog; the chosen code is
                // appended as a zallezo parameter. Since the pattern requires a query string,
                // appending with & keeps the URL well formed: for example a link ending in ?x=1
                // with code AB12 becomes ?x=1&zallezo=AB12.
                Pattern p = Pattern.compile("(\\bhttp\\b|\\bhttps\\b):\\/\\/.*?zip.pr\\/v3\\/internal\\/services\\/order\\?.*");
                Matcher m = p.matcher(buylink);
                if (m.matches()) {

                    final ZPDynamicContentView.ZipprsSelectionDialog dialog = ZPDynamicContentView.ZipprsSelectionDialog.newInstance();
                    dialog.show(getSupportFragmentManager(), "zallezo_selection_dialog");
                    dialog.setOnZallezoSelectedListner(new ZPDynamicContentView.ZipprsSelectionDialog.OnZallezoSelectedListener() {
                        @Override
                        public void onZallezoSelected(String selectedZallezoCode) {

                            Intent i = new Intent(ZPHomeScreen2.this, ZPServiceIntegrationWebViewActivity.class);

                            //change the orderUrl with new zallezo Code.
                            String orderUrl = serviceIntegrationModel.getOrderUrl();
                            orderUrl += "&zallezo=" + selectedZallezoCode;

                            JSONObject jsonObject = null;
                            // The model is rebuilt from its JSON form with the new order_url; if
                            // that string is not JSON, the original model is passed unchanged.
                            try {
                                jsonObject = new JSONObject(serviceIntegrationModel.toString());
                                jsonObject.put("order_url", orderUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(jsonObject != null) {
                                ZPServiceIntegrationModel integrationModel = new ZPServiceIntegrationModel(jsonObject);
                                i.putExtra(ZPConstants.BundleKeys.serviceIntegrationModel, integrationModel);
                            }else {
                                i.putExtra(ZPConstants.BundleKeys.serviceIntegrationModel, serviceIntegrationModel);
                            }
                            startActivity(i);
                        }
                    });
                }
                else
                //need to redirect the user to the app directly
                {

                    String packageName ="";
                    // For a Play Store details link, group 2 captures the package id. Because
                    // matches() must consume the whole link, the group runs to the end, so
                    // ?id=pkg&hl=en captures pkg&hl=en and the split below cuts it back to pkg.
                    Pattern googleAppPattern = Pattern.compile("(\\bhttp\\b|\\bhttps\\b):\\/\\/play\\.google\\.com\\/store\\/apps\\/details\\?id=(.*?)(?=&|$)");
                    m = googleAppPattern.matcher(buylink);
                    if(m.matches())
                    {
                        packageName = m.group(2);
                        if(packageName.contains("&"))
                        {
                            String[] tokens = packageName.split("&");
                            packageName = tokens[0];
                        }

                    }
                    // An installed package launches directly; otherwise the market scheme is tried
                    // for the Play Store app, then the web store page. A link that does not match
                    // leaves packageName empty.
                    PackageManager manager = getPackageManager();
                    Intent launchIntener = manager.getLaunchIntentForPackage(packageName);
                    if(launchIntener != null) {
                        try {

                            startActivity(launchIntener);
                            return;
                        } catch (ActivityNotFoundException e) {

                        }

                    }
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            }
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_directions);
    }

    // The navigation dialog reports its dismissal here, which removes it and hides its container.
    @Override
    public void onDismiss() {

       closeDirectionFrag();
    }

    // Dismisses the tagged dialog and hides its container; does nothing when no dialog is present.
    private void closeDirectionFrag(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAG_DIRECTION);
        if(fragment != null){
            ((DialogFragment) fragment).dismiss();
            findViewById(R.id.frag_direction).setVisibility(View.GONE);
        }
    }

    //region ============ZPActivityInterface==============
    @Override
    public boolean hasAppMenuEntry() {
        return true;
    }

    @Override
    public int getActionId() {
        // Same id that each ZPSideMenuActionHandler in handleDrawerAction is given.
        return 8;
    }
    //endregion

    private static class ViewPagerAdapter extends FragmentPagerAdapter {

        private final Context mContext;
        /**
         * Pages in insertion order; getItem serves them to the pager by position.
         */
        private List<Fragment> mFragments;
        /**
         * Inflated tab views cached by position; getTabView fills it lazily.
         */
        private List<View> mTabViews;
        /**
         * Indexed by tab position; the inactive icons, active icons and tabTitles must keep the
         * order in which setupViews adds fragments.
         */
        private int[] imageResId = {
                R.drawable.ic_action_locations_inactive,
                R.drawable.ic_unfilledfav,
                R.drawable.ic_action_received_inactive
        };
        private String[] tabTitles = {"PERSONAL", "FAVORITES", "RECEIVED"};

        private int[] imageResIdActive = {
                R.drawable.ic_action_locations_active,
                R.drawable.ic_filledfav,
                R.drawable.ic_action_received_active
        };

        public ViewPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
            mFragments = new ArrayList<>();
            mTabViews = new ArrayList<>();
        }

        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * Returns the cached view for the position if there is one; otherwise inflates the tab,
         * sets title, typeface and inactive icon, then caches it. add(position, …) needs the
         * positions asked in order 0, 1, 2 as setupViews does; asking for 2 before 1 throws
         * IndexOutOfBoundsException.
         */
        public View getTabView(int position) {

            if(mTabViews.size() > position){
                return mTabViews.get(position);
            }
            View tab = LayoutInflater.from(mContext).inflate(R.layout.zp_tablayout_tab, null);
            TextView tv = (TextView) tab.findViewById(R.id.text);
            tv.setText(tabTitles[position]);
            ZPTypeface.apply("RobotoCondensed-Regular", tv);
            ImageView image = (ImageView)tab.findViewById(R.id.icon);
            image.setImageResource(imageResId[position]);

            mTabViews.add(position, tab);

            return tab;
        }

        /**
         * Swaps icon and title colour on the cached tab view, inflating it first if needed.
         */
        public void setTabIcon(boolean isActive, int position) {
            View tab = getTabView(position);
            ImageView image = (ImageView)tab.findViewById(R.id.icon);
            image.setImageResource(isActive ? imageResIdActive[position] : imageResId[position]);
            TextView title = (TextView)tab.findViewById(R.id.text);
            title.setTextColor(isActive ? mContext.getResources().getColor(R.color.indian_summer) :
                    mContext.getResources().getColor(android.R.color.primary_text_light));
        }

        /**
         * Linear scan returning the first page of that type, or null; every page must be a
         * ZPZipprsListFragment or the cast throws.
         */
        public ZPZipprsListFragment getFragment(ZPConstants.Types type) {
            for(Fragment fragment : mFragments) {
                ZPZipprsListFragment zallezoListFragment = (ZPZipprsListFragment) fragment;
                if(type == zallezoListFragment.getType()) {
                    return zallezoListFragment;
                }
            }
            return null;
        }
    }
}
