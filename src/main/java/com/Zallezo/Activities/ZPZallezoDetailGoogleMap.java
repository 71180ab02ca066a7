/*
 * Shows the detail screen for one Zallezo model, which must arrive in the launch intent's extras
 * under "zallezoModel". It combines a compact map or picture area, a full-screen Google map,
 * header and footer fragments, an information fragment and a service list, and it receives their
 * callbacks through the listener interfaces it implements. Adding a picture runs from a storage
 * permission check to a camera-or-gallery dialog, then onActivityResult, a resize, and finally
 * mResizedPictureResultHandler, which saves, persists, uploads and redraws. Sharing, custom codes
 * and services each check whether the user is anonymous or unverified first, and resume later from
 * onActivityResult or onEmailChanged. mModel is the shared state; it is replaced by refreshModel
 * and by the picture handler, and onCreate loads it before any view reads it.
 */
package com.Zallezo.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Zallezo.Callbacks.ZPTaskCompletionListener;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Firewall.ZPFirewall;
import com.Zallezo.Core.Server.User.ZPSubscriptions;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Dialog.ZPNavigationDialog;
import com.Zallezo.Fragments.ZPDetailMapFragment;
import com.Zallezo.Fragments.ZPEditTitleDialog;
import com.Zallezo.Fragments.ZPFooterFragment;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPPremiumZallezoDialogFragment;
import com.Zallezo.Fragments.ZPShareDialog;
import com.Zallezo.Fragments.ZPShareTipDialog;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.Fragments.ZPZallezoInformationFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Maps.ZPMapboxFragment;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.OrderFulfilments.ZPServiceIntegrationWebViewActivity;
import com.Zallezo.Pictures.ZPPicturesLoaderInterface;
import com.Zallezo.Pictures.ZPPicturesManager;
import com.Zallezo.R;
import com.Zallezo.Services.ZPScrollView;
import com.Zallezo.Services.ZPServiceIntegrationFragment;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;
import com.arpaul.utilitieslib.PermissionUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Fragments, dialogs, the scroll view and the Google map reach this activity only through the
 * interfaces listed here, so each callback below runs when its component fires it and not on a
 * fixed schedule.
 */
public class ZPZallezoDetailGoogleMap extends ZPPostLoginActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, ZPActivityInterface,
        ZPNavigationDialog.OnDismissListener, ZPEditTitleDialog.OnEditTitleDialogOnClickListener,
        ZPFooterFragment.OnFooterFragmentInteractionListener,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener, ZPPremiumZallezoDialogFragment.OnPremiumZallezoFragmentListener,
        ZPShareDialog.OnInteractionListener, ZPUserIdInputFragment.OnPhonePrefixClickListener, ZPVerifyEmail.OnFragmentInteractionListener,
        ZPZallezoInformationFragment.OnZallezoInformationFragmentInteractionListener, ZPScrollView.OnScrollPositionChangedListener,
        ZPServiceIntegrationFragment.OnFragmentInteractionListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback {

    private static final String TAG = "ZPZallezoDetailGoogleMap";
    /**
     * Fragment tags are how fragments are found again after they are added. The address-info and
     * service tags are looked up in refreshModel, the direction tag in onBackPressed and
     * closeDirectionFrag, and the three verify-email tags tell onEmailChanged which flow asked for
     * verification.
     */
    private static final String FRAG_DLG_EDIT_TITLE = "com.zallezo.frag.dlg.edittitle";
    private static final String FRAG_DLG_VERIFY_EMAIL = "com.zallezo.frag.dlg.verifyemail";
    private static final String FRAG_DLG_VERIFY_EMAIL_SERVICE = "com.zallezo.frag.dlg.verifyemailservice";
    private static final String FRAG_DLG_SHARE_TIP = "com.zallezo.frag.dlg.sharetip";
    private static final String FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE = "com.Zallezo.frag.dlg.verifyemailforcustomcode";
    private static final String FRAG_ADDRESS_INFO = "com.zallezo.frag.addressinfo";
    private static final String FRAG_SERVICE_INTEGRATION = "com.zallezo.frag.serviceintegration";
    private static final String FRAG_DLG_INAPP_SHARE  = "com.zallezo.frag.dlg.inappshare";
    private static final String FRAG_DIRECTION = "com.zallezo.frag.direction";


    /**
     * Launch actions that onCreate dispatches on. The add-picture and custom-code actions also
     * send the user to the home screen on close, and the share-via-Zallezo action makes this
     * screen finish once the share or verify flow returns.
     */
    public static final String ZP_ACTION_ADD_PICTURE = "com.zallezo.action.addpic";
    public static final String ZP_ACTION_IN_APP_SHARE = "com.zallezo.action.inappshare";
    public static final String ZP_ACTION_SHOW_PICTURE = "com.zallezo.action.showpic";
    public static final String ZP_ACTION_REQUEST_CUSTOM_CODE = "com.zallezo.action.reqcustomcode";
    public static final String ZP_ACTION_SHARE_VIA_ZALLEZO = "com.zallezo.action.shareviazippr";

    /**
     * Request codes that onActivityResult tells apart. They must stay distinct from each other and
     * from EDIT_REQUEST, or one result would be routed to the wrong branch.
     */
    private static int VERIFY_EMAIL_REQUEST = 100;
    public static int REQUEST_IMAGE_CAPTURE = 101;
    private static int REQUEST_FINISH_DETAIL_SCREEN = 104;
    private static int REQUEST_SIGNUP_ANON_USER_FOR_SHARE = 103;
    private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES = 105;
    private static final int EDIT_REQUEST = 1;
    /**
     * These flags are static, so they apply to every instance in the process. The share-tip flag
     * is cleared the first time the tip dialog is shown, and the congrats flag is cleared the
     * first time the congrats extra is honoured.
     */
    private static boolean sCanShowShareTip = true;
    private static boolean sCanShowCongratsMsg = true;
    private static final String LOG_TAG = "ZPZallezoDetailGoogleMap";
    private static int REQUEST_IMAGE_FROM_GALLERY = 102;
    private FragmentManager fragmentManager;
    private SupportMapFragment mapViewFragment;
    /**
     * Counts taps on the transparent map overlay, including taps made while the full map is
     * already open. closeActivity reports the total with action 15.
     */
    private int mNoOfMapTaps = 0;
    private boolean mToShowChangeEmailDialog = false;
    private View mTransparentView;
    private View mCompactMapLayout;
    private View mPictureLayout;
    private ImageView mPicture;
    private ImageView mPictureThumbnail;
    private ImageView mMapThumbnail;
    private ProgressBar mPictureLoadingIndicator;
    private boolean mPictureUpdated = false;
    /**
     * Set only after a new picture has been saved, so that the next refreshPictures prefers the
     * picture view. refreshPictures clears it again.
     */
    private boolean isImageTaken = false;
    private ZPPicturesManager mPicturesMgr;
    private LatLng mCenterLatLong;

    private FrameLayout flMap;
    ZPHeaderFragment headerFragment;
    private ImageView mMapViewImg;
    private GoogleMap mMap;

    /**
     * Both flags are kept current by the scroll and layout callbacks.
     * onServicesHeaderLayoutClicked reads them to decide whether to jump up, jump down or do
     * nothing.
     */
    private boolean mIsAtPageBottom = false;
    private boolean mIsPageScrollable = true;
    private boolean isUpdateCurrentLocation;
    private boolean isUserLocationEnabled = false;
    /**
     * Holds the service the user tapped, so the web-view launch can resume with the same model
     * after sign-up or email verification.
     */
    private ZPServiceIntegrationModel mSelectedServiceIntegrationModel;

    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    private ZPServiceIntegrationFragment mServiceIntegrationFragment;

    private boolean isFullMapVisible = false;
    private ZPScrollView mScrollView;
    ProgressBar busyIndicator;
    private ZPZallezoModel mModel;


    static {
        //Read from settings
        if (!ZPPreferences.contains("com.zallezo.canshowsharetip")) {
            // With no stored preference the tip is allowed. Otherwise the stored boolean decides,
            // once per class load.
            sCanShowShareTip = true;
        } else {
            sCanShowShareTip = ZPPreferences.getBoolean("com.zallezo.canshowsharetip");
        }
    }

    /**
     * Created by handleCameraImage or handleGalleryImage and dismissed by
     * mResizedPictureResultHandler. Only one image job is tracked at a time, because a second
     * start would overwrite this reference.
     */
    ProgressDialog progressDialog = null;

    /**
     * Receives the resize result; a non-null returnValue is the resized Bitmap and null means the
     * resize failed. On success the bitmap is saved as the MEDIUM picture under the Zallezo code,
     * the model's image URI is set and persisted, the views are refreshed and the file is uploaded
     * with the picture view's current size.
     */
    private ZPTaskCompletionListener mResizedPictureResultHandler = new ZPTaskCompletionListener() {

        @Override
        public void onTaskCompleted(Object returnValue, Exception e) {
            // Dismissing can throw IllegalArgumentException when the dialog's window is already
            // gone. That exception is swallowed, and the finally block clears the field in every
            // case.
            try {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException iae) {

            } finally {
                progressDialog = null;
            }
            // The missing-network toast is only a warning; processing goes on because the save is
            // local and the upload is left to the pictures manager.
            if (!ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
                Toast.makeText(ZPZallezoDetailGoogleMap.this, R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
            }
            if (returnValue != null) {
                // The temporary bitmap kept under this code is removed before the medium-size copy
                // is written under the same code.
                mPicturesMgr.removeTempBitmap(mModel.getZallezoCode());
                mPicturesMgr.saveBitmap((Bitmap) returnValue, mModel.getZallezoCode(), ZPPicturesManager.MEDIUM, true, new ZPPicturesManager.ZPSaveBitmapToDiskCallback() {
                    @Override
                    public void onBitmapSavedToDisk(final String uri, final String filename, Exception e) {
                        if (e == null) {
                            mPictureUpdated = true;
                            final String actionType;
                            // actionType must be chosen before setImageUri below, since afterwards
                            // the default image URI is no longer empty and every save would count
                            // as "replace". "add" applies when the Zallezo had no default picture;
                            // otherwise the model is first reloaded from the data store, so fields
                            // stored since this screen opened are kept before the new picture is
                            // attached.
                            if (TextUtils.isEmpty(mModel.getDefaultImageUri())) {
                                actionType = "add";
                                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 552, "", ZPZallezoDetailGoogleMap.this);
                            } else {
                                actionType = "replace";
                                // Reload the model from data store
                                mModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(ZPApplication.getContext(), mModel.getZallezoCode());
                                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 553, "", ZPZallezoDetailGoogleMap.this);
                            }
                            //Update Picture local file name in model and update in data store
                            mModel.setImageUri(uri, filename);
                            // The model is persisted before refreshPictures so the loaders read
                            // the new URI. isImageTaken is set so that refreshPictures shows the
                            // picture view even on a launch with no action.
                            ZPZallezoManager.getSharedInstance().update(mModel);
                            isImageTaken=true;
                            refreshPictures();
                            // The upload uses the picture view's width and height at save time. A
                            // view that is not yet laid out reports 0 for both.
                            mPicturesMgr.upload(ZPApplication.getContext(), actionType, mModel, uri,
                                    new ImageSize(mPicture.getWidth(), mPicture.getHeight()));
                        } else {
                            Toast.makeText(ZPZallezoDetailGoogleMap.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(ZPZallezoDetailGoogleMap.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
            }
        }
    };
    private GoogleMap small_mapview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base class builds the activity from this layout and registers this instance as its
        // interface. Every findViewById below depends on that layout.
        super.initActivity(savedInstanceState, R.layout.zp_activity_zallezo_detailed_google_map, this);

        mPicturesMgr = ZPPicturesManager.getSharedInstance();

        mCompactMapLayout = findViewById(R.id.compact_map_layout);

        mPictureLayout = findViewById(R.id.picture_layout);
        mPicture = (ImageView) findViewById(R.id.picture);
        mPictureThumbnail = (ImageView) findViewById(R.id.picture_thumbnail);
        mMapThumbnail = (ImageView) findViewById(R.id.map_thumbnail);
        mPictureLoadingIndicator = (ProgressBar) findViewById(R.id.progress_picture_loading);
        flMap=(FrameLayout)findViewById(R.id.flMap);

        mPictureThumbnail.setOnClickListener(this);
        mMapThumbnail.setOnClickListener(this);

        // The map thumbnail is built from a drawable and given 8-pixel rounded corners by
        // getRoundedCornerBitmap.
        Bitmap src = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_map);
        mMapThumbnail.setImageBitmap(getRoundedCornerBitmap(src));
        mPicture.setOnClickListener(this);
        // A one-shot listener: onGlobalLayout removes it after the first pass, so refreshPictures
        // runs once, when the image views have their sizes.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
        busyIndicator = (ProgressBar) findViewById(R.id.rev_geocode_busy_indicator);
        // The model has to be loaded first, because setupViews, the action switch and the
        // thumbnail check all read mModel.
        initialModelSetup();
        setupViews();

        // Handle the action the activity was launched with
        Intent intent = getIntent();
        // Only a launch that has an action runs one of these flows. A launch with no action may
        // show the share tip or congrats dialog instead.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_EDIT:
                    onEditClicked(null);
                    break;

                case ZP_ACTION_REQUEST_CUSTOM_CODE:
                    handlePremiumRequestClick();
                    break;

                case ZP_ACTION_ADD_PICTURE:
                    // Skipped when the activity is recreated, so the dialog does not open twice.
                    // If the permission is missing, onRequestPermissionsResult opens the dialog
                    // once access is granted.
                    if (savedInstanceState == null && checkStoragePermission()) {
                        showPictureSelectionDialog();
                    }
                    break;

                case ZP_ACTION_SHOW_PICTURE:
                    showPictureView();
                    break;

                case ZP_ACTION_IN_APP_SHARE:
                    showInAppShare();
                    break;

                case ZP_ACTION_SHARE_VIA_ZALLEZO:
                    onShareViaZallezoSelected();
                    break;

                default:
                    break;
            }

        } else {
            showShareTipDialog();
        }

        // Hide the thumbnails if the Zallezo is not owned by the user and has no picture
        if (!mModel.isOwnedbyLoggedInUser() && TextUtils.isEmpty(mModel.getThumbnailImageUri())) {
            mMapThumbnail.setVisibility(View.GONE);
            mPictureThumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null model would make setStaticMapView throw, so the call is skipped in that case.
        if (mModel != null) {
            setStaticMapView();
        }
    }

    private void setStaticMapView() {
        mModel.getLocation();
        switch (mModel.getMapType()) {
            default:
                mModel.getZoom();
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size. It first draws an opaque rounded rectangle
     * with an 8-pixel corner radius, then draws the source with SRC_IN, so source pixels survive
     * only where that rectangle was drawn. For a 100x100 input, the pixels in each corner outside
     * the 8-pixel arc come out transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        final float roundPx = 8;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * The launch intent must carry extras with a "zallezoModel" entry; without it the screen cannot
     * work and this throws. A Zallezo that is neither stored nor in recents and is not the user's
     * own is passed to the actions handler with action 10.
     */
    private void initialModelSetup() {
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("zallezoModel")) {
            ZPZallezoModel model = null;
            model = (ZPZallezoModel) bundle.get("zallezoModel");
            mModel = model;
        } else {
            throw new RuntimeException("Zallezo model not found in the bundle being passed to activity.");
        }
        String zallezoCode = mModel.getZallezoCode();
        // Action 10 fires only when three things are all true: the code is not among the stored
        // Zallezos, it is not in recents, and the logged-in user does not own it. Any stored,
        // recent or owned Zallezo skips the action.
        if (!(ZPZallezoManager.getSharedInstance().isZallezoExists(zallezoCode)) && !(ZPZallezoManager.getSharedInstance().isZallezoInRecents(zallezoCode))) {
            if (!mModel.isOwnedbyLoggedInUser()) {
                ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 10);
            }
        }
    }

    private void setupViews() {
        // Its three icons map to the left, right and right-option callbacks below: back, delete
        // with confirmation, and the map-type chooser.
        headerFragment = ZPHeaderFragment.newInstance(R.drawable.ic_back, R.drawable.ic_delete, R.drawable.ic_menu_overflow);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.nav_fragment_container, headerFragment).commit();

        mMapViewImg = (ImageView) findViewById(R.id.mapview);

        // The map is delivered later, through onMapReady. Until then mMap is null, and
        // initialMapSetup and setupFullScreenMap only show a toast.
        mapViewFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fullscreen_mapview);
        mapViewFragment.getMapAsync(this);

        mTransparentView = findViewById(R.id.transparent_view);
        mScrollView = (ZPScrollView) findViewById(R.id.scroll_view);
        mTransparentView.setOnClickListener(this);

        setStaticMapView();

        // Two footers with the same actions go into different containers. The one in
        // footer_fragment_container is visible only together with the full-screen map, and both
        // report to the same footer callbacks.
        ZPFooterFragment footerFragment = ZPFooterFragment.newInstance("share", "navigation");
        fragmentManager.beginTransaction().add(R.id.footer_fragment_container, footerFragment).commit();

        ZPFooterFragment footerFragment2 = ZPFooterFragment.newInstance("share", "navigation");
        fragmentManager.beginTransaction().add(R.id.action_buttons_container, footerFragment2).commit();

        ZPZallezoInformationFragment zallezoInformationFragment = ZPZallezoInformationFragment.newInstance(getModel());
        fragmentManager.beginTransaction().add(R.id.address_fragment_container, zallezoInformationFragment, FRAG_ADDRESS_INFO).commit();

        // The compact instance is kept in a field because the scroll callbacks drive its
        // down-arrow image directly.
        mServiceIntegrationFragment = ZPServiceIntegrationFragment.newCompactViewInstance(mModel);
        fragmentManager.beginTransaction().add(R.id.services_container, mServiceIntegrationFragment, FRAG_SERVICE_INTEGRATION).commit();

        //ZPDetailMapFragment

        ZPDetailMapFragment fragment = new ZPDetailMapFragment();
        Bundle bundle = new Bundle();
        // The location is handed over as a Gson JSON string and the zoom as a float.
        // ZPDetailMapFragment needs both arguments before it is attached.
        bundle.putString("model_param", new Gson().toJson(mModel.getLocation()).toString());
        bundle.putFloat("model_zoom", mModel.getZoom());
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.flMap, fragment).commit();

        findViewById(R.id.close_map_button).setOnClickListener(this);

        mScrollView.setOnScrollPositionChangedListener(this);

        // This listener runs on every layout and is never removed, so it recomputes scrollability
        // whenever the content changes. For example, a viewport of 800 with content of 1200 gives
        // 800 - 1200 < 0, so the page counts as scrollable and the down image is shown.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollViewHeight = mScrollView.getMeasuredHeight();
                int scrollContentViewHeight = mScrollView.getChildAt(0).getHeight();
                boolean isScrollable = ((scrollViewHeight - scrollContentViewHeight) < 0);
                if (isScrollable) {
                    mIsPageScrollable = true;
                    if (!mServiceIntegrationFragment.isDownImageVisible()) {
                        mServiceIntegrationFragment.showDownImage();
                    }
                } else {
                    mIsPageScrollable = false;
                    if (mServiceIntegrationFragment.isDownImageVisible()) {
                        mServiceIntegrationFragment.hideDownImage();
                    }
                }
            }
        });
    }

    /**
     * Runs after the model changes, from refreshModel. It re-centres the map on the model's
     * location and zoom, applies the model's map type without adding a marker, and then always
     * returns to the compact map view.
     */
    private void initialMapSetup() {
        LatLng location = mModel.getLocation();

        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            LatLng coordinate = new LatLng(location.latitude, location.longitude);
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(coordinate)
                            .zoom(mModel.getZoom())
                            .build();

            // The my-location layer is turned on only when location access is permitted, while the
            // button setting is enabled in every case.
            if (ZPUtils.isLocationPermitted(this)) mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            setMapView(mModel.getMapType());

        } else {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }
        showCompactMap();
    }

    public String getMapId(int maptype) {
        String mapId;
        switch (maptype) {

            case 1:
                mapId = getString(R.string.streetMapId);
                break;

            case 2:
                mapId = getString(R.string.satelliteMapId);
                break;

            case 3:
                mapId = getString(R.string.nightMapId);
                break;
            default:
                mapId = getString(R.string.streetMapId);
        }
        return mapId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = grantResults.length > 0;
        for (int result : grantResults) {
            isGranted = isGranted && result == PackageManager.PERMISSION_GRANTED;
        }
        // 1011 is the request code used by checkStoragePermission. The picker reopens
        // automatically only for an add-picture launch; a grant that follows a tap on the picture
        // leaves the user to tap again.
        if(requestCode==1011&&isGranted&&"com.zallezo.action.addpic".equalsIgnoreCase(getIntent().getAction())){
            showPictureSelectionDialog();
        }
    }

    /**
     * Clears the map before adding the marker, so opening the full map more than once leaves a
     * single logo marker at the model's location and zoom.
     */
    private void setupFullScreenMap() {
        LatLng location = mModel.getLocation();

        if (mMap != null) {
            mMap.clear();
            mMap.getUiSettings().setZoomControlsEnabled(false);
            LatLng coordinate = location;
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(coordinate)
                            .zoom(mModel.getZoom())
                            .build();

            if (ZPUtils.isLocationPermitted(this)) mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);

            mMap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_logo_header))).showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        } else {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }
    }

    protected void refreshModel(ZPZallezoModel model) {
        mModel = model;

        //Forces the relative views to pick the modified model
        ZPZallezoInformationFragment zallezoInformationFragment = (ZPZallezoInformationFragment) getSupportFragmentManager().findFragmentByTag(FRAG_ADDRESS_INFO);
        zallezoInformationFragment.update(model);

        ZPServiceIntegrationFragment serviceIntegrationFragment = (ZPServiceIntegrationFragment) getSupportFragmentManager().findFragmentByTag(FRAG_SERVICE_INTEGRATION);
        serviceIntegrationFragment.updateServicesList(model);
        initialMapSetup();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.picture:
                // A tap opens the picker only for a Zallezo that can be updated on the server, and
                // only while no medium picture is loading.
                if (mModel.canUpdateToServer() && mPictureLoadingIndicator.getVisibility() == View.GONE) {
                    if (checkStoragePermission())
                        showPictureSelectionDialog();
                }
                break;
            case R.id.picture_thumbnail:
                // An empty picture on an editable Zallezo opens the picker; every other case shows
                // the picture view, even one with no image.
                if (TextUtils.isEmpty(mModel.getDefaultImageUri()) && mModel.canUpdateToServer()) {
                    if (checkStoragePermission())
                        showPictureSelectionDialog();
                } else {
                    showPictureView();
                }
                break;

            case R.id.map_thumbnail:
                showCompactMap();
                break;

            case R.id.transparent_view:
                // Open map
                mNoOfMapTaps++;
                // showFullScreenMap returns early when the map is already visible, but the tap has
                // already been counted by then.
                showFullScreenMap();
                break;

            case R.id.close_map_button:
                hideFullScreenMap();
                break;
        }
    }

    /**
     * Below Android M it always returns true, because permissions are granted at install time. On
     * M and above it checks the read and write storage permissions together, requests both under
     * code 1011 when either is missing, and returns false so the caller does not open the picker
     * yet.
     */
    private boolean checkStoragePermission() {
        boolean isPermissionGranted=true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            PermissionUtils permissionManager = new PermissionUtils();

            if(permissionManager.checkPermission(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})!=PackageManager.PERMISSION_GRANTED){
                permissionManager.requestPermission(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1011);

                isPermissionGranted=false;
            }
        }
        return isPermissionGranted;

    }

    @Override
    public void onBackPressed() {

        //if any direction overlay is being displayed wrap up with hiding them
        Fragment navDialog = getSupportFragmentManager().findFragmentByTag(FRAG_DIRECTION);
        if (navDialog != null) {
            closeDirectionFrag();
            return;
        }

        // Back first closes the direction overlay, then the full-screen map, and only after both
        // are closed does it close the activity.
        View fullMapContainer = findViewById(R.id.fullscreen_map_container);
        if (fullMapContainer.getVisibility() == View.VISIBLE) {
            hideFullScreenMap();
            return;
        }
        closeActivity();
    }

    @Override
    public void onGlobalLayout() {
        View view = findViewById(android.R.id.content);
        if (view != null) {
            // The listener is removed before refreshPictures runs, so later layout passes do not
            // reload the pictures.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        refreshPictures();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void showFullScreenMap() {
        // The visibility check guards against clearing the map and re-adding the marker while the
        // full map is already on screen.
        if (findViewById(R.id.fullscreen_map_container).getVisibility() == View.VISIBLE) {
            return;
        }
        setupFullScreenMap();

        findViewById(R.id.fullscreen_map_container).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_fragment_container).setVisibility(View.VISIBLE);
        isFullMapVisible = true;
    }

    protected void hideFullScreenMap() {
        findViewById(R.id.fullscreen_map_container).setVisibility(View.GONE);
        findViewById(R.id.footer_fragment_container).setVisibility(View.GONE);
        // Restores the content layout and, through onServicesListPopulated, scrolls back to the
        // top.
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        onServicesListPopulated();
        isFullMapVisible = false;
    }

    protected void showPictureView() {
        // The picture view and the compact map replace each other. Hiding the transparent overlay
        // lets taps reach the picture instead of opening the full map.
        mTransparentView.setVisibility(View.GONE);
        mPictureLayout.setVisibility(View.VISIBLE);
        mCompactMapLayout.setVisibility(View.GONE);
    }

    protected void showCompactMap() {
        mTransparentView.setVisibility(View.VISIBLE);
        mCompactMapLayout.setVisibility(View.VISIBLE);
        // The picture layout is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        mPictureLayout.setVisibility(View.INVISIBLE);
    }

    protected boolean canShowShareTip() {
        return sCanShowShareTip;
    }

    /**
     * Returns true at most once per process, and only when the launch intent carries
     * "showcongratsmsg" set to true. Honouring the extra clears the static flag.
     */
    protected boolean shouldShowCongratsMsg() {
        boolean showCongratsMsg = false;
        Intent intent = getIntent();

        if (sCanShowCongratsMsg && (intent != null) && intent.hasExtra("showcongratsmsg")) {
            if (intent.getBooleanExtra("showcongratsmsg", false)) {
                showCongratsMsg = true;
                sCanShowCongratsMsg = false;
            }
        }

        return showCongratsMsg;
    }

    /**
     * One dialog carries both messages, and each is shown only when its own flag allows. The
     * share-tip flag is cleared whenever the dialog is shown, including when only the congrats
     * message was due; it is cleared in memory only, not in the preference read at class load.
     */
    protected void showShareTipDialog() {
        boolean canShowShareTip = canShowShareTip();
        boolean canShowCongratsMsg = shouldShowCongratsMsg();
        if (canShowCongratsMsg || canShowShareTip) {
            ZPShareTipDialog dialog = new ZPShareTipDialog();
            dialog.showShareTip(canShowShareTip);
            dialog.showCongratsMessage(canShowCongratsMsg);
            dialog.show(getSupportFragmentManager(), FRAG_DLG_SHARE_TIP);

            sCanShowShareTip = false;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        this.onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {
        // Deletion runs only after the user confirms, through deleteZallezo3. Cancel just closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_delete_zallezo);
        builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteZallezo3();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
        // The chooser is opened over the full map, so the full map is shown first if needed. The
        // selected type arrives as a string and is parsed to the integer that setMapView expects.
        if (!isFullMapVisible)
            showFullScreenMap();
        ZPMapboxFragment.MapTypeChooserDialog mapTypeChooserDialog=
                ZPMapboxFragment.MapTypeChooserDialog.newInstance();
        mapTypeChooserDialog.show(getSupportFragmentManager(),"map_chooser_dialog");
        mapTypeChooserDialog.setMapTypeListener(new ZPMapboxFragment.MapTypeChooserDialog.OnMapTypeSelectedListener() {
            @Override
            public void onMapTypeSelected(String mapType) {
                int type = Integer.valueOf(mapType);
                setMapView(type);
            }
        });
    }

    /**
     * Type 1 selects normal, 2 satellite and 3 hybrid. Any other value leaves the current map type
     * unchanged.
     */
    private void setMapView(int mapType) {
        //Sets map view type
        switch (mapType) {
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onFooterFragmentLeftItemClicked(View view) {
        showInAppShare();
    }

    @Override
    public void onFooterFragmentRightItemClicked(View view) {
        openDirection();
    }

    @Override
    public int getActionId() {
        // Returns -1, and hasAppMenuEntry below returns false; both answer ZPActivityInterface for
        // this screen.
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onLocalBroadcast(Intent intent) {

    }

    @Override
    public void onPremiumViewClicked(View view) {
        handlePremiumRequestClick();
    }

    @Override
    public void onEditClicked(View view) {
        // A Zallezo the user does not own can only be renamed locally through the title dialog. The
        // owner gets the full editor, whose result returns through EDIT_REQUEST.
        if (!getModel().isOwnedbyLoggedInUser()) {
            (new ZPEditTitleDialog(getModel().getTitle())).show(getSupportFragmentManager(), FRAG_DLG_EDIT_TITLE);
        } else {
            // Action 6 is recorded before the editor is launched. The editor gets the current
            // model, edit mode and no current-location update.
            ZPTransactions.getSharedInstance().handleAction(mModel, 6, null, this);

            Intent intent = new Intent(this, ZPCreateZallezoGoogleMapActivity.class);
            intent.setAction("com.zallezo.action.update");
            Bundle bundle = new Bundle();
            bundle.putBoolean("updateWithCurrentLocation", false);
            bundle.putString("launchmode", "edit");
            bundle.putParcelable("zallezoModel", getModel());
            intent.putExtras(bundle);
            startActivityForResult(intent, EDIT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (EDIT_REQUEST == requestCode && RESULT_OK == resultCode) {
            // A RESULT_OK from the editor must carry the updated model under "zallezoModel".
            ZPZallezoModel model = (ZPZallezoModel) data.getParcelableExtra("zallezoModel");
            refreshModel(model);
        } else if (requestCode == VERIFY_EMAIL_REQUEST) {
            // Only a successful verification whose "key.state" extra equals 2 sets the flag; a
            // missing extra reads as 0.
            if ((resultCode == RESULT_OK) && (data.getIntExtra("key.state", 0) == 2)) {
                mToShowChangeEmailDialog = true;
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            handleCameraImage(data);
        } else if (requestCode == REQUEST_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            handleGalleryImage(data);
        } else if (requestCode == REQUEST_SIGNUP_ANON_USER_FOR_SHARE && resultCode == RESULT_OK) {
            // After sign-up the share resumes only when the user is now registered and verified;
            // otherwise nothing more happens.
            if (!mUser.isAnonymous() && mUser.isEmailVerified()) {
                onShareViaZallezoSelected();
            }
        } else if(requestCode==REQUEST_FINISH_DETAIL_SCREEN) {
            // finish this screen if it was opened only to share via Zallezo
            Intent currGoogleMapDetailIntent = getIntent();
            // The in-app share result closes this screen whatever its result code, but only when
            // the screen was opened just to share.
            if(currGoogleMapDetailIntent != null && currGoogleMapDetailIntent.getAction() != null && currGoogleMapDetailIntent.getAction().equals(ZP_ACTION_SHARE_VIA_ZALLEZO)) {
                finish();
            }
        } else if(requestCode == REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES) {
            if(resultCode == RESULT_OK && !mUser.isAnonymous() && mUser.isEmailVerified()) {
                // Resumes with the service model saved when the user tapped it, and only once the
                // user is registered and verified.
                navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
            }
        }
    }

    private void closeActivity() {
        // handle quit action in zallezo transactions
        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 15, null, mNoOfMapTaps, ZPApplication.getContext());

        // return to the home screen if launched for adding a picture or requesting a custom code
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && (intent.getAction().equals(ZP_ACTION_ADD_PICTURE) || intent.getAction().equals(ZP_ACTION_REQUEST_CUSTOM_CODE) ) ) {
            Intent homeScreenIntent = new Intent(this, ZPHomeScreen2.class);
            // CLEAR_TOP brings an existing home screen to the front and removes the activities
            // above it, instead of stacking a new copy.
            homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeScreenIntent);
        }

        finish();
    }

    protected ZPZallezoModel getModel() {
        return mModel;
    }



    /**
     * A Zallezo that cannot be updated on the server is removed locally at once with action 11.
     * Otherwise the server delete must succeed before the local action 7 runs and the screen
     * closes; on failure the screen stays open.
     */
    protected void deleteZallezo3() {
        final ZPZallezoModel model = getModel();

        if (!model.canUpdateToServer()) {
            ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 11);
            Toast.makeText(this, R.string.success_deleted_zallezo, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The progress dialog is dismissed before the error check, so it closes whether or not
            // the delete succeeded.
            final ProgressDialog progress = ZPUtils.createProgressDialog(this);
            progress.setMessage(getString(R.string.loadingmsg_deleting_zallezo));
            progress.show();
            ZPZallezoRestAPIProvider.getSharedInstance().deleteZallezo(ZPApplication.getContext(), model, new ZPZallezoRestAPIInterface.DeleteZallezoCallback() {
                @Override
                public void onZallezoDeleted(ZPException e) {
                    progress.dismiss();
                    if (e == null) {
                        ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 7);
                        Toast.makeText(ZPZallezoDetailGoogleMap.this, R.string.success_deleted_zallezo, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ZPZallezoDetailGoogleMap.this, R.string.err_deletezippr_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void showPremiumZallezoDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ZPPremiumZallezoDialogFragment premiumZallezoDialog = new ZPPremiumZallezoDialogFragment();
        premiumZallezoDialog.initialSetup(mModel.getZallezoCode());
        premiumZallezoDialog.show(fm, "fragment_premium_zallezo");
    }

    private void handlePremiumRequestClick() {
        // Action 20 is checked with the firewall, which gives three outcomes. An unverified user's
        // record is fetched again and the check repeated, since the verification may have finished
        // elsewhere. If it is still not allowed, trigger 603 is logged and the verify dialog opens
        // with the custom-code tag, and onEmailChanged picks up from there.
        ZPFirewall.OperationStatus operationStatus = ZPFirewall.isActionAllowed(20);
        switch (operationStatus) {

            case Allowed:
                Intent intent = new Intent(this, ZPPremiumZallezoRequestActivity.class);
                intent.putExtra("zallezoCode", mModel.getZallezoCode());
                startActivity(intent);
                break;
            case NotAllowedForUnverifiedUser:
                super.showProgressDialog(null);
                /*Fetch updated user fields from back end*/
                mUser.fetchUser(this, new ZPUserManagerInterface.OnFetchUserListener() {
                    @Override
                    public void onUserFetched(ZPUserManagerInterface user, ZPException exp) {
                        dismissProgressDialog();
                        if (ZPFirewall.isActionAllowed(20) == ZPFirewall.OperationStatus.Allowed) {
                            Intent intent = new Intent(ZPZallezoDetailGoogleMap.this, ZPPremiumZallezoRequestActivity.class);
                            intent.putExtra("zallezoCode", mModel.getZallezoCode());
                            startActivity(intent);
                        } else {
                            ZPTransactions.getSharedInstance().handleTrigger(ZPZallezoDetailGoogleMap.this, 603, mModel.getZallezoCode(), "unverified");
                            ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment").show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE);
                        }
                    }
                });
                break;
            case NotAllowedForAnonymousUser:
                // An anonymous user gets trigger 603 marked "anonym" and a register prompt; this
                // screen starts no follow-up.
                ZPTransactions.getSharedInstance().handleTrigger(ZPZallezoDetailGoogleMap.this, 603, mModel.getZallezoCode(), "anonym");
                ZPUtils.showRegisterAlertDialog(this, "Register for free with Zallezo to choose a code of your choice.");
                break;
        }
    }

    /**
     * Called when user clicks Premium zallezo info button on premium view
     *
     * @param view - Premium info button
     */
    @Override
    public void onPremiumInfoItemClicked(View view) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("About Premium Zallezo")
                .setMessage(R.string.premium_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    @Override
    public void onSaveTitleClicked(String title) {
        // The title is saved to the local store first. refreshModel then updates the fragments and
        // re-runs initialMapSetup, and finally the received subscriptions are updated with the
        // renamed model. The callback's error is not inspected.
        getModel().setTitle(title);

        // save model to database
        ZPZallezoManager.getSharedInstance().update(getModel());
        refreshModel(getModel());

        // Now update subscription too
        ZPSubscriptions.getSharedInstance().addToReceived(this, getModel(), new ZPSubscriptions.SubscriptionsUpdatedCallback() {
            @Override
            public void onSubscriptionsUpdated(ZPException e) {
            }
        });
    }

    protected void openCamera() {
        // The pictures manager may return no intent, for example when no camera app can handle it;
        // the user then gets a toast instead.
        Intent cameraIntent = mPicturesMgr.createCameraIntent(this, mModel.getZallezoCode());
        if (cameraIntent != null) {
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            Toast.makeText(this, "Unable to capture picture", Toast.LENGTH_SHORT).show();
        }
    }

    protected void openGallery() {
        Intent i = mPicturesMgr.createGalleryIntent();
        if (i != null) {
            startActivityForResult(i, REQUEST_IMAGE_FROM_GALLERY);
        } else {
            Toast.makeText(this, "Unable to pick picture from Gallery.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void handleCameraImage(Intent intent) {
        // Stored in the field so mResizedPictureResultHandler can dismiss it when the resize
        // finishes.
        progressDialog = ZPUtils.createProgressDialog(this);
        progressDialog.setMessage("Processing image");
        progressDialog.show();

        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 555, "", this);

        // The resize target is the picture view's current size, the same size used later for the
        // upload.
        mPicturesMgr.resizePictureFromCamera(mModel.getZallezoCode(), intent, mResizedPictureResultHandler, mPicture.getWidth(), mPicture.getHeight());
    }

    protected void handleGalleryImage(Intent intent) {
        progressDialog = ZPUtils.createProgressDialog(this);
        progressDialog.setMessage("Processing image");
        progressDialog.show();

        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 554, "", this);

        mPicturesMgr.resizePictureFromGallery(this, mModel.getZallezoCode(), intent, mResizedPictureResultHandler, mPicture.getWidth(), mPicture.getHeight());
    }

    public void showPictureSelectionDialog() {
        // The item index picks the source: 0 opens the camera and 1 opens the gallery.
        String[] items = {"Capture from Camera", "Pick from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_add_picture).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openCamera();
                } else if (1 == which) {
                    openGallery();
                }
            }
        });
        builder.create().show();
    }

    /**
     * The thumbnail and the medium picture are loaded through the shared loader with the same
     * ownership and code options. The loading indicator is shown while progress is reported and
     * hidden when loading completes, whether or not it succeeded.
     */
    protected void refreshPictures() {
        ZPPicturesManager.PictureLoaderOptions options = new ZPPicturesManager.PictureLoaderOptions();
        options.isZallezoOwnedByLoggedInUser = mModel.isOwnedbyLoggedInUser();
        options.zallezoCode = mModel.getZallezoCode();
        mPicturesMgr.getPicturesLoader().displayThumbnailImage(mModel.getThumbnailImageUri(), mPictureThumbnail, null, options);

        // Load Medium
        mPicturesMgr.getPicturesLoader().displayMediumImage(mModel.getDefaultImageUri(), mPicture, new ZPPicturesLoaderInterface.ZPPictureLoadingListener() {
            @Override
            public void onPictureLoadingProgress(String imageUri, int progress, int total) {
                mPictureLoadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleted(String imageUri, Bitmap bitmap, Exception e) {
                mPictureLoadingIndicator.setVisibility(View.GONE);
            }
        }, options);
        // On a launch with no intent action, the compact map wins unless a picture was just taken.
        // On any launch with an action, or right after a new picture, the picture view is shown
        // only if a default image exists. For example, an ACTION_EDIT launch of a Zallezo with a
        // picture opens on the picture view.
        if(!isImageTaken&& getIntent()!=null&& TextUtils.isEmpty(getIntent().getAction())){
            showCompactMap();
        }else
        if(!TextUtils.isEmpty(mModel.getDefaultImageUri()))
        {
            showPictureView();
        }
        // Cleared after each refresh, so only the refresh that directly follows a save treats the
        // picture as new.
        isImageTaken=false;
    }

    protected void showInAppShare() {
        // The config flag chooses between the in-app share dialog and action 4 in the actions
        // handler.
        if (ZPConfig.getSharedInstance().isInappSharingEnabled()) {
            ZPShareDialog.newInstance(mModel).show(getSupportFragmentManager(), FRAG_DLG_INAPP_SHARE);
        } else {
            ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 4);
        }
    }

    @Override
    public void onShareViaZallezoSelected() {
        // Gated in three stages. An anonymous user gets a register prompt, whose result comes back
        // as REQUEST_SIGNUP_ANON_USER_FOR_SHARE; an unverified user gets the verify dialog; a
        // verified user goes to the in-app share screen. Codes 651, 652 and 650 record which
        // branch ran.
        if (mUser.isAnonymous()) {
            ZPTransactions.getSharedInstance().handleAction(getModel(), 651, null, this);
            ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_share_via_zallezo), REQUEST_SIGNUP_ANON_USER_FOR_SHARE);
        } else {
            if (!mUser.isEmailVerified()) {
                ZPTransactions.getSharedInstance().handleAction(getModel(), 652, null, this);
                ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment").show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL);
            } else {
                ZPTransactions.getSharedInstance().handleAction(getModel(), 650, null, this);
                Intent intent = new Intent(this, ZPInAppShareActivity.class);
                intent.putExtra("zallezoModel", mModel);
                startActivityForResult(intent, REQUEST_FINISH_DETAIL_SCREEN);
            }
        }
    }

    @Override
    public void onShowSystemShare() {
        // Code 658 is recorded before the same action 4 that showInAppShare uses when in-app
        // sharing is disabled.
        ZPTransactions.getSharedInstance().handleAction(getModel(), 658, null, this);
        ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 4);
    }

    /**
     * The dialog tag records which flow asked for verification: sharing, a service, or a custom
     * code. onVerifyEmailDialogDismissed always runs afterwards and finishes this screen when it
     * was launched for share-via-Zallezo.
     */
    @Override
    public void onEmailChanged(ZPVerifyEmail frag, Exception e) {
        if (e == null) {
            if (frag.getTag().equals(FRAG_DLG_VERIFY_EMAIL)) {
                if (mUser.isEmailVerified()) {
                    onShareViaZallezoSelected();
                }
            } else if(frag.getTag().equals(FRAG_DLG_VERIFY_EMAIL_SERVICE)) {
                if (mUser.isEmailVerified()) {
                    navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
                }
            } else if(frag.getTag().equals(FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE)) {
                if(mUser.isEmailVerified()) {
                    Intent intent = new Intent(this, ZPPremiumZallezoRequestActivity.class);
                    intent.putExtra("zallezoCode", mModel.getZallezoCode());
                    startActivity(intent);
                }
            }
        } else {
            // If the email update failed, no flow resumes, but the dismissed callback below still
            // runs.
            showConfirmationDialog("Unable to update your email", getString(R.string.btn_ok), null);
        }

        onVerifyEmailDialogDismissed();
    }

    @Override
    public void onEmailAlreadyTaken(ZPVerifyEmail frag, Exception e) {
        // The dismissed callback runs here too, so a share-only launch closes even when the chosen
        // email was taken.
        showConfirmationDialog(frag.getSelectedEmail() + " username is already taken", getString(R.string.btn_ok), null);

        onVerifyEmailDialogDismissed();
    }

    @Override
    public void onVerifyEmailDialogDismissed() {
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ZP_ACTION_SHARE_VIA_ZALLEZO)) {
            finish();
        }
    }

    @Override
    public void willShowFragment(ZPUserIdInputFragment fragment) {
        fragment.setCurrentEmail();
    }

    @Override
    public void onCallToActionButtonClicked(ZPServiceIntegrationModel integrationModel) {
        // Saved before the checks, so a sign-up result or a verification can resume with the same
        // service.
        mSelectedServiceIntegrationModel = integrationModel;

        if (mUser.isAnonymous()) {
            ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_use_services), REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES);
        } else {
            if (!mUser.isEmailVerified()) {
                ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment").show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_SERVICE);
            } else {
                navigateToServiceIntegrationWebViewActivity(integrationModel);
            }
        }
    }

    @Override
    public void onServicesListPopulated() {
        // Posted to the view's queue, so the scroll happens after any pending layout of the
        // service list.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, 0);
            }
        });
    }

    @Override
    public void onServicesHeaderLayoutClicked() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Toggles between the ends: at the bottom it jumps up, otherwise it jumps down. A
                // page that fits without scrolling does not move.
                if (mIsPageScrollable && mIsAtPageBottom) {
                    mScrollView.fullScroll(View.FOCUS_UP);
                } else if (mIsPageScrollable) {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    @Override
    public void onZallezoAlreadyDeleted() {
        Toast.makeText(this, mModel.getZallezoCode() + " Zallezo Code is already deleted...", Toast.LENGTH_LONG).show();
        // The local copy is removed before going to the home screen, so the deleted code no longer
        // appears in stored lists.
        ZPZallezoManager.getSharedInstance().delete(mModel);
        startActivity(ZPActivityFactory.createActivityIntent(this, "homescreen"));
        finish();
    }

    private void navigateToServiceIntegrationWebViewActivity(ZPServiceIntegrationModel integrationModel) {
        Intent intent = new Intent(this, ZPServiceIntegrationWebViewActivity.class);
        intent.putExtra(ZPConstants.BundleKeys.serviceIntegrationModel, integrationModel);
        intent.putExtra("zallezoCode", mModel.getZallezoCode());
        startActivity(intent);
    }

    @Override
    public void onPageBottomReached() {
        // The down arrow animates only while the bottom is out of view. Reaching the bottom stops
        // it and leaving the bottom restarts it, with each call guarded by the current animation
        // state.
        if (mServiceIntegrationFragment != null && mServiceIntegrationFragment.isDownImageAnimating()) {
            mServiceIntegrationFragment.stopDownImageAnimation();
        }
        mIsAtPageBottom = true;
    }

    @Override
    public void onPageBottomNotReached() {
        if (mServiceIntegrationFragment != null && !mServiceIntegrationFragment.isDownImageAnimating()) {
            mServiceIntegrationFragment.startDownImageAnimation();
        }
        mIsAtPageBottom = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "OnMapReady");
        // Every later map call depends on this assignment. The listeners and the model's map type
        // are applied once the map exists.
        mMap = googleMap;
        mMap.setOnMyLocationButtonClickListener(this);
        if (ZPUtils.isLocationPermitted(this)) {
            mMap.setMyLocationEnabled(true);
            setMyLocationButtonPosition();
        }
        mMap.setOnCameraChangeListener(this);

        setMapView(mModel.getMapType());
    }
    private void setMyLocationButtonPosition() {
        View locationButton = ((View) mapViewFragment.getView().findViewById(1).getParent()).findViewById(2);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

        // The top-alignment rule is removed so the bottom rule takes effect. The margins are 50
        // pixels on the right and bottom.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.setMargins(0, 0, 50, 50);
    }
    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map keep its default behaviour of moving the camera to the
        // user's location.
        return false;
    }

    @Override
    public void onPhonePrefixClicked() {

    }
    private void openDirection() {
        // The container is made visible before the fragment is added under FRAG_DIRECTION; that
        // tag is how back presses and onDismiss find it again.
        findViewById(R.id.frag_direction).setVisibility(View.VISIBLE);
        ZPNavigationDialog frag = ZPNavigationDialog.newInstance(getModel());
        fragmentManager.beginTransaction().add(R.id.frag_direction, frag, FRAG_DIRECTION).commit();
    }

    @Override
    public void onDismiss() {
        closeDirectionFrag();
    }

    private void closeDirectionFrag() {
        // The container is hidden only when the fragment is found, so calling this with no open
        // overlay changes nothing.
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAG_DIRECTION);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            findViewById(R.id.frag_direction).setVisibility(View.GONE);
        }
    }

    /**
     * An AsyncTask that downloads a bitmap off the main thread and then shows it in the mapview
     * image, with the given progress bar, which may be null, visible while it runs.
     */
    public class DownloadImagesTask extends AsyncTask<String, Object, Bitmap> {
        ImageView mapView = null;
        String imageUrl = "";
        ProgressBar progressBar;

        public DownloadImagesTask(ProgressBar progressBar){
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar !=null){
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            return loadImage(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            displayBitmap(result);
        }

        protected Bitmap loadImage(String... url) {
            // Only the first URL is used; any further arguments are ignored.
            imageUrl = url[0];
            return downloadImage(imageUrl);
        }

        protected void displayBitmap(Bitmap result) {
            mapView = (ImageView) findViewById(R.id.mapview);
            if (mapView != null) {
                mapView.setImageBitmap(result);
            }
            if(progressBar !=null){
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        //Method to download the image
        private Bitmap downloadImage(String url) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn;
                conn = (HttpURLConnection) aURL.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                InputStream inputStream;
                // A non-200 response decodes the error stream instead of the body. decodeStream
                // returns null when the bytes are not an image, and that null reaches
                // displayBitmap.
                if (conn.getResponseCode() != 200) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }
                bm = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bm;
        }
    }
}
