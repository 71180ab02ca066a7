/*
 * Shows the detail screen for one zallezo: a compact map with a marker, its picture and thumbnail,
 * address and service fragments, and header and footer fragments for back, delete, share and
 * navigation. onCreate reads the model from the launching intent's "zallezoModel" extra, then
 * builds the views and the map, and may act at once on the intent's action (edit, add or show a
 * picture, share, or request a custom code). A picture change runs from the camera or gallery
 * through onActivityResult and a resize in the pictures manager to mResizedPictureResultHandler,
 * which saves the bitmap, updates and persists the model, refreshes the views and starts the
 * upload. Share via zallezo, custom codes and services first check whether the user is anonymous
 * or has an unverified email, and later resume from onActivityResult (by request code) or
 * onEmailChanged (by dialog tag). mModel is the shared state that updateModel and the picture save
 * path replace.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Zallezo.Callbacks.ZPTaskCompletionListener;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPEndPoints;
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
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Besides being an activity, the class is the listener for the header, footer, information,
 * services, share, title, premium and verify email fragments it hosts, so most of the callbacks
 * below are invoked by those fragments rather than called here.
 */
public class ZPZallezoDetail extends ZPPostLoginActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, ZPActivityInterface,
        ZPEditTitleDialog.OnEditTitleDialogOnClickListener, ZPFooterFragment.OnFooterFragmentInteractionListener,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener,
        ZPPremiumZallezoDialogFragment.OnPremiumZallezoFragmentListener, ZPShareDialog.OnInteractionListener, ZPUserIdInputFragment.OnPhonePrefixClickListener, ZPVerifyEmail.OnFragmentInteractionListener, ZPZallezoInformationFragment.OnZallezoInformationFragmentInteractionListener, ZPScrollView.OnScrollPositionChangedListener, ZPServiceIntegrationFragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = "ZPZallezoDetail";

    /**
     * Intent actions that onCreate checks to open the screen in a given state; closeActivity also
     * looks at ZP_ACTION_ADD_PICTURE and ZP_ACTION_REQUEST_CUSTOM_CODE to decide whether to start
     * the home screen before finishing.
     */
    public static final String ZP_ACTION_SHOW_PICTURE = "com.zallezo.action.showpic";
    public static final String ZP_ACTION_ADD_PICTURE = "com.zallezo.action.addpic";

    public static final String ZP_ACTION_IN_APP_SHARE = "com.zallezo.action.inappshare";

    /**
     * When the screen was opened with this action, it finishes once the in-app share activity
     * returns or once any verify email dialog flow ends, so the screen acts only as a pass-through
     * for sharing.
     */
    public static final String ZP_ACTION_SHARE_VIA_ZALLEZO = "com.zallezo.action.shareviazippr";
    public static final String ZP_ACTION_REQUEST_CUSTOM_CODE = "com.zallezo.action.reqcustomcode";
    /**
     * Fragment tags; the three verify email tags let onEmailChanged tell which flow asked for
     * verification, so each one must stay distinct.
     */
    private static final String FRAG_DLG_EDIT_TITLE = "com.zallezo.frag.dlg.edittitle";

    private static final String FRAG_DLG_VERIFY_EMAIL = "com.zallezo.frag.dlg.verifyemail";
    private static final String FRAG_DLG_VERIFY_EMAIL_SERVICE = "com.zallezo.frag.dlg.verifyemailservice";

    /**
     * Tags under which setupViews adds the information and services fragments, so updateModel can
     * find them again.
     */
    private static final String FRAG_ADDRESS_INFO = "com.zallezo.frag.addressinfo";
    private static final String FRAG_SERVICE_INTEGRATION = "com.zallezo.frag.serviceintegration";

    private static final String FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE = "com.Zallezo.frag.dlg.verifyemailforcustomcode";


    private static final String FRAG_DLG_SHARE_TIP = "com.zallezo.frag.dlg.sharetip";
    private static final String FRAG_DLG_INAPP_SHARE = "com.zallezo.frag.dlg.inappshare";

    /**
     * Request codes for startActivityForResult; onActivityResult tells the flows apart only by
     * these values, so they must stay different from each other.
     */
    private static final int EDIT_REQUEST = 1;
    private static int REQUEST_IMAGE_CAPTURE = 101;
    private static int REQUEST_IMAGE_FROM_GALLERY = 102;
    private static int REQUEST_SIGNUP_ANON_USER_FOR_SHARE = 103;
    private static int REQUEST_FINISH_DETAIL_SCREEN = 104;
    private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES = 105;

    private static int VERIFY_EMAIL_REQUEST = 100;

    /**
     * The last marker added to each map is kept so the next setup can remove it first, leaving one
     * marker per map.
     */
    private Marker mPreviousMapMarker;
    private Marker mPreviousMapMarkerFullScreen;
    private View mCompactMapLayout;
    private View mPictureLayout;

    /**
     * Created by handleCameraResult or handleGalleryResult, then dismissed and cleared by
     * mResizedPictureResultHandler when the resize finishes.
     */
    ProgressDialog processingDialog = null;

    private ImageView mPicture;
    private ImageView mPictureThumbnail;
    private ImageView mMapThumbnail;
    private View mTransparentView;

    private ZPZallezoModel mModel;
    private MapView mMapView;
    private MapView mMapViewFullScreen;
    /**
     * Counts taps on the overlay that open the full-screen map; closeActivity reports the total
     * with action 15.
     */
    private int mNoOfMapTaps = 0;
    /**
     * Set to true when the verify email result carries "key.state" equal to 2.
     */
    private boolean mToShowChangeEmailDialog = false;

    private ZPPicturesManager mPicturesMgr;
    /**
     * Set once a new picture has been saved to disk.
     */
    private boolean mPictureUpdated = false;
    private ProgressBar mPictureLoadingIndicator;
    private ImageView mFullMapStyle;
    /**
     * Set after a picture is saved so the following refreshPictures shows the picture view instead
     * of the compact map; refreshPictures clears it at its end.
     */
    private boolean isImageTaken = false;
    /**
     * Kept up to date by the scroll callbacks and the scroll view's layout listener, and read by
     * onServicesHeaderLayoutClicked to choose a scroll direction.
     */
    private boolean mIsAtPageBottom = false;
    private boolean mIsPageScrollable = true;
    /**
     * Remembers that onStop turned off user location tracking on the full-screen map, so
     * onPostResume can turn it back on.
     */
    private boolean isUserLocationEnabled = false;

    private ZPScrollView mScrollView;
    private ZPServiceIntegrationFragment mServiceIntegrationFragment;
    /**
     * Obtained from the provider when the activity is constructed; the share, custom code and
     * service flows read its anonymous and email-verified state.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    /**
     * Holds the service chosen in onCallToActionButtonClicked so the flow can continue after
     * sign-up or email verification returns.
     */
    private ZPServiceIntegrationModel mSelectedServiceIntegrationModel;

    //This variable is to decide whether to show CongratsMessage or not, ideally show only once.
    private static boolean sCanShowCongratsMsg = true;
    //This variable is to decide whether to show ShareTIp or not, ideally show only once.
    private static boolean sCanShowShareTip = true;

    static {
        // Runs once when the class is loaded: with no saved preference the tip defaults to shown,
        // otherwise the stored boolean decides.
        if (!ZPPreferences.contains("com.zallezo.canshowsharetip")) {
            sCanShowShareTip = true;
        } else {
            sCanShowShareTip = ZPPreferences.getBoolean("com.zallezo.canshowsharetip");
        }
    }

    /**
     * Receives the resized bitmap, or null on failure, from the pictures manager's resize calls.
     * It dismisses the processing dialog first, then saves the bitmap at MEDIUM size and, on a
     * successful save, updates the model and uploads the picture.
     */
    private ZPTaskCompletionListener mResizedPictureResultHandler = new ZPTaskCompletionListener() {
        @Override
        public void onTaskCompleted(Object response, Exception error) {

            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that is ignored, and the finally clears the field in every case so the
            // next picture starts fresh.
            try {
                if (null != processingDialog && processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // ignore
            } finally {
                processingDialog = null;
            }

            // The offline toast only informs the user; saving continues either way and the upload
            // is attempted below.
            if (!ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
                Toast.makeText(ZPZallezoDetail.this, R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
            }

            if (null != response) {
                // The temporary bitmap for this code is removed before the resized one is saved
                // under the same zallezo code.
                mPicturesMgr.removeTempBitmap(mModel.getZallezoCode());
                mPicturesMgr.saveBitmap((Bitmap) response, mModel.getZallezoCode(), ZPPicturesManager.MEDIUM, true, new ZPPicturesManager.ZPSaveBitmapToDiskCallback() {
                    @Override
                    public void onBitmapSavedToDisk(String sizedImageUri, String thumbnailUri, Exception error) {
                        if (null == error) {
                            mPictureUpdated = true;
                            String action = "replace";
                            // The upload action depends on whether the zallezo already had a
                            // picture. With an empty default image URI it is "add" and action 552
                            // is recorded; otherwise the model is reloaded from the data store,
                            // the action is "replace" and 553 is recorded.
                            if (TextUtils.isEmpty(mModel.getDefaultImageUri())) {
                                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(),
                                        552, "", ZPZallezoDetail.this);
                                action = "add";
                            } else {
                                // The reloaded model replaces mModel before the new URIs are set
                                // on it, so the update below is made on the stored copy.
                                mModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(
                                        ZPApplication.getContext(), mModel.getZallezoCode());
                                action = "replace";
                                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(),
                                        553, "", ZPZallezoDetail.this);
                            }
                            // The new URIs are set and persisted before the refresh, so
                            // refreshPictures loads the saved files and the upload sends the
                            // stored model.
                            mModel.setImageUri(sizedImageUri, thumbnailUri);
                            ZPZallezoManager.getSharedInstance().update(mModel);
                            isImageTaken = true;
                            refreshPictures();
                            // The picture view's current width and height are passed as the target
                            // size for the upload.
                            mPicturesMgr.upload(ZPApplication.getContext(), action, mModel, sizedImageUri, new ImageSize(mPicture.getWidth(), mPicture.getHeight()));
                        } else {
                            Toast.makeText(ZPZallezoDetail.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } else {
                Toast.makeText(ZPZallezoDetail.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * initActivity sets the layout, so it must come before any findViewById; initialModelSetup
     * must run before setupViews because the views and the map read mModel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.zp_activity_zallezo_detailed, this);
        mPicturesMgr = ZPPicturesManager.getSharedInstance();
        mCompactMapLayout = findViewById(R.id.compact_map_layout);
        mPictureLayout = findViewById(R.id.picture_layout);
        mPicture = (ImageView) findViewById(R.id.picture);
        mPictureThumbnail = (ImageView) findViewById(R.id.picture_thumbnail);
        mMapThumbnail = (ImageView) findViewById(R.id.map_thumbnail);
        mPictureLoadingIndicator = (ProgressBar) findViewById(R.id.progress_picture_loading);

        mPictureThumbnail.setOnClickListener(this);
        mMapThumbnail.setOnClickListener(this);
        // The map thumbnail shows the ic_map drawable with rounded corners from
        // getRoundedCornerBitmap.
        mMapThumbnail.setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_map)));
        mPicture.setOnClickListener(this);
        // A one-time listener on the content view: onGlobalLayout removes itself and calls
        // refreshPictures, so pictures load after the views have their sizes.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The style button opens the map type chooser; the selected tile URL is applied to the
        // full-screen map through a post on that view.
        mFullMapStyle = (ImageView) findViewById(R.id.button_style);
        mFullMapStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ZPMapboxFragment.MapTypeChooserDialog dialog = ZPMapboxFragment.MapTypeChooserDialog.newInstance();
                dialog.show(getSupportFragmentManager(), "map_chooser_dialog");
                dialog.setMapTypeListener(new ZPMapboxFragment.MapTypeChooserDialog.OnMapTypeSelectedListener() {
                    @Override
                    public void onMapTypeSelected(final String tileUrl) {
                        mMapViewFullScreen.post(new Runnable() {
                            @Override
                            public void run() {
                                mMapViewFullScreen.setTileSource(new MapboxTileLayer(tileUrl));
                            }
                        });
                    }
                });
            }
        });

        initialModelSetup();
        setupViews();

        // With an action, the screen is opened in the state the action asks for;
        // ZP_ACTION_ADD_PICTURE opens the picker only on a fresh start, not when the activity is
        // recreated with saved state. With no action, the share tip is shown if needed.
        Intent intent = this.getIntent();
        if (null != intent && null != intent.getAction()) {
            switch (intent.getAction()) {
                case Intent.ACTION_EDIT:
                    onEditClicked(null);
                    break;

                case ZP_ACTION_ADD_PICTURE:
                    if (null == savedInstanceState) {
                        showPictureSelectionDialog();
                    }
                    break;

                case ZP_ACTION_SHOW_PICTURE:
                    showPictureView();
                    break;

                case ZP_ACTION_IN_APP_SHARE:
                    showInAppShare();
                    break;
                case ZP_ACTION_REQUEST_CUSTOM_CODE:
                    handlePremiumRequestClick();
                    break;
                case ZP_ACTION_SHARE_VIA_ZALLEZO:
                    onShareViaZallezoSelected();
                    break;
            }
        } else {
            showShareTipIfNeeded();
        }

        // For a zallezo the user does not own and that has no picture, both thumbnails are hidden,
        // leaving only the map.
        if(!mModel.isOwnedbyLoggedInUser() && TextUtils.isEmpty(mModel.getThumbnailImageUri())) {
            mMapThumbnail.setVisibility(View.GONE);
            mPictureThumbnail.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with rounded corners of radius 8 pixels. An
     * opaque rounded rectangle is drawn first, then the source is drawn with SRC_IN, which keeps
     * source pixels only where the rectangle is opaque. For example, a 100 by 60 input gives a 100
     * by 60 output whose four corners are transparent along an 8 pixel arc; only the alpha of the
     * fill colour matters.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 8;

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent, so anything outside the rounded rectangle
        // stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Loads mModel from the intent extras and records a first-view action for zallezos the user
     * has not met before.
     */
    private void initialModelSetup(){
        Bundle bundle = getIntent().getExtras();
        // The activity requires a "zallezoModel" extra and throws at once without it.
        if(bundle.containsKey("zallezoModel")) {
            mModel = (ZPZallezoModel) bundle.get("zallezoModel");
        }
        else {
            throw new RuntimeException("Zallezo model not found in the bundle being passed to activity.");
        }

        String zallezoCode = mModel.getZallezoCode();
        boolean isZallezoSavedEarlier = ZPZallezoManager.getSharedInstance().isZallezoExists(zallezoCode);
        boolean isZallezoSeenEarlier = ZPZallezoManager.getSharedInstance().isZallezoInRecents(zallezoCode);
        // This handleAction call happens only the first time a zallezo is opened that is neither
        // saved, nor in recents, nor owned by the user.
        if(!isZallezoSavedEarlier && !isZallezoSeenEarlier && !mModel.isOwnedbyLoggedInUser()) {
            ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 10);
        }
    }

    /**
     * Adds the header with back and delete icons, two footer fragments with the same arguments
     * into different containers, and the tagged information and services fragments. It also sets
     * up the compact map and listens to scrolling and layout to track whether the page can scroll.
     */
    private void setupViews() {

        ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance((Integer) R.drawable.ic_back, (Integer) R.drawable.ic_delete);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.nav_fragment_container, headerFragment).commit();

        mMapView = (MapView) findViewById(R.id.mapview);
        mMapView.setMaxZoomLevel(20f);
        mMapView.setMinZoomLevel(1f);
        mTransparentView = (View) findViewById(R.id.transparent_view);
        mScrollView = (ZPScrollView) findViewById(R.id.scroll_view);

        // The Mapbox access token is set before initialMapSetup posts the tile source.
        mMapView.setAccessToken(ZPEndPoints.getMapboxAccessToken());

        mTransparentView.setOnClickListener(this);
        initialMapSetup();

        // This footer sits in the full-screen map container area; showFullScreenMap and
        // hideFullScreenMap toggle its container's visibility together with the map.
        ZPFooterFragment footerFragment = ZPFooterFragment.newInstance("share", "navigation");
        fm.beginTransaction().add(R.id.footer_fragment_container, footerFragment).commit();

        ZPFooterFragment footerFragmentTwo = ZPFooterFragment.newInstance("share", "navigation");
        fm.beginTransaction().add(R.id.action_buttons_container, footerFragmentTwo).commit();

        ZPZallezoInformationFragment addressFragment = ZPZallezoInformationFragment.newInstance(getModel());
        getSupportFragmentManager().beginTransaction().add(R.id.address_fragment_container, addressFragment, FRAG_ADDRESS_INFO).commit();

        // A reference is kept so the scroll callbacks can drive the services fragment's down image
        // and its animation.
        mServiceIntegrationFragment = ZPServiceIntegrationFragment.newCompactViewInstance(mModel);
        getSupportFragmentManager().beginTransaction().add(R.id.services_container, mServiceIntegrationFragment , FRAG_SERVICE_INTEGRATION).commit();

        findViewById(R.id.close_map_button).setOnClickListener(this);

        mScrollView.setOnScrollPositionChangedListener(this);

        // This listener stays registered and runs on every layout. The page can scroll when the
        // scroll view is shorter than its child, and the services fragment's down image is shown
        // only in that case. For example, a view height of 800 and a child height of 1200 give
        // -400, so the page is scrollable; a child height of 600 gives 200, so the image is
        // hidden.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (mScrollView.getMeasuredHeight() - mScrollView.getChildAt(0).getHeight() < 0) {
                    mIsPageScrollable = true;
                    if(!mServiceIntegrationFragment.isDownImageVisible()) {
                        mServiceIntegrationFragment.showDownImage();
                    }

                } else {
                    mIsPageScrollable = false;
                    if(mServiceIntegrationFragment.isDownImageVisible()) {
                        mServiceIntegrationFragment.hideDownImage();
                    }
                }

            }
        });

    }

    /**
     * Called from setupViews and again from updateModel, so it has to work when the map already
     * holds a marker.
     */
    private void initialMapSetup() {
        final LatLng location = mModel.getLocation();

        // The three posts run in order on the map view's queue: first the tile source, then the
        // zoom around the current centre, then the move to the zallezo location. The marker below is
        // added straight away.
        mMapView.post(new Runnable() {
            @Override
            public void run() {

                mMapView.setTileSource(new MapboxTileLayer(ZPMapboxFragment.getMapStyle(getApplicationContext(), mModel.getMapType())));
            }
        });

        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapView.getController().setZoom(mModel.getZoom(), mMapView.getCenter(), true);
            }
        });

        mMapView.post(new Runnable() {
            @Override
            public void run() {

                mMapView.setCenter(new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude, location.longitude));
            }
        });
        // The compact map marker has no title or description, and any earlier marker is removed
        // before the new one is added.
        Marker thisMarker = new Marker(mMapView, null, null, new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude, location.longitude));
        thisMarker.setMarker(getResources().getDrawable(R.drawable.ic_logo_header));
        if (null != mPreviousMapMarker) {
            mMapView.removeMarker(mPreviousMapMarker);
        }
        mPreviousMapMarker = thisMarker;
        mMapView.addMarker(mPreviousMapMarker);

        // Ending in showCompactMap means every model update also switches the top area back to the
        // map.
        showCompactMap();
    }

    /**
     * Maps a style number to a map id string resource: 1 is street, 2 is satellite and 3 is night,
     * and any other value falls back to street (for example, 0 or 5 give the street id).
     */
    public String getMapId(int styleType){
        String mapID;
        switch(styleType){
            case 1:
                mapID= getString(R.string.streetMapId);
                break;
            case 2:
                mapID=getString(R.string.satelliteMapId);
                break;
            case 3:
                mapID=getString(R.string.nightMapId);
                break;
            default:
                mapID=getString(R.string.streetMapId);
        }
        return mapID;
    }

    /**
     * Run each time the full-screen map opens, so it reflects the current model. Zoom and centre
     * are set directly and only the tile source is posted, and unlike the compact map the marker
     * carries the zallezo title.
     */
    private void setupFullScreenMap() {
        final LatLng location = mModel.getLocation();

        mMapViewFullScreen.setZoom(mModel.getZoom());
        mMapViewFullScreen.setCenter(new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude, location.longitude));
        mMapViewFullScreen.post(new Runnable() {
            @Override
            public void run() {
                mMapViewFullScreen.setTileSource(new MapboxTileLayer(ZPMapboxFragment.getMapStyle(getApplicationContext(), mModel.getMapType())));
            }
        });

        Marker thisMarker = new Marker(mMapViewFullScreen, mModel.getTitle(), null, new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude, location.longitude));
        thisMarker.setMarker(getResources().getDrawable(R.drawable.ic_logo_header));
        if (null != mPreviousMapMarkerFullScreen) {
            mMapViewFullScreen.removeMarker(mPreviousMapMarkerFullScreen);
        }
        mPreviousMapMarkerFullScreen = thisMarker;
        mMapViewFullScreen.addMarker(mPreviousMapMarkerFullScreen);
    }

    /**
     * Replaces mModel and pushes it to the two fragments, which are found by the tags set in
     * setupViews; the casts rely on those fragments having been added there. The map is then
     * rebuilt.
     */
    protected void updateModel(ZPZallezoModel model) {
        mModel = model;
        ((ZPZallezoInformationFragment)getSupportFragmentManager().findFragmentByTag(FRAG_ADDRESS_INFO)).update(mModel);
        ((ZPServiceIntegrationFragment)getSupportFragmentManager().findFragmentByTag(FRAG_SERVICE_INTEGRATION)).updateServicesList(mModel);
        initialMapSetup();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.map_thumbnail:
                showCompactMap();
                break;

            case R.id.picture_thumbnail:
                // With no picture, tapping the thumbnail opens the picker only when the zallezo can
                // be updated on the server. Otherwise the picture view is shown as it is.
                if (TextUtils.isEmpty(mModel.getDefaultImageUri()) && mModel.canUpdateToServer()) {
                    showPictureSelectionDialog();
                } else {
                    showPictureView();
                }
                break;

            case R.id.picture:
                // The picture itself opens the picker only when the zallezo can be updated on the
                // server and no load is in progress, since the loading indicator is GONE only once
                // a load has completed.
                if (mModel.canUpdateToServer() && View.GONE == mPictureLoadingIndicator.getVisibility()) {
                    showPictureSelectionDialog();
                }
                break;

            // The transparent view lies over the compact map and catches its taps, so the
            // full-screen map opens and the tap count grows.
            case R.id.transparent_view:
                mNoOfMapTaps++;
                showFullScreenMap();
                break;

            case R.id.close_map_button:
                hideFullScreenMap();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the full-screen map when it is open; only a second back leaves the
        // screen through closeActivity.
        View view = (View) findViewById(R.id.fullscreen_map_container);
        if (View.VISIBLE == view.getVisibility()) {
            hideFullScreenMap();
        } else {
            closeActivity();
        }
    }

    /**
     * Runs once because it removes itself first; by then the picture views are measured, which the
     * picture loader and the upload size rely on.
     */
    @Override
    public void onGlobalLayout() {

        View containerView = (View) findViewById(android.R.id.content);
        if (null != containerView) {
            containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        refreshPictures();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPictureUpdated) {

        }

        // User location tracking is turned off while the screen is stopped, and the flag records
        // that onPostResume should restore it.
        if (mMapViewFullScreen != null && mMapViewFullScreen.getUserLocationEnabled()) {
            isUserLocationEnabled = true;
            mMapViewFullScreen.setUserLocationEnabled(false);
        }

    }

    /**
     * Opens the full-screen map and its footer; it does nothing when they are already visible.
     */
    protected void showFullScreenMap() {
        View mapContainerView = (View) findViewById(R.id.fullscreen_map_container);

        if (View.VISIBLE == mapContainerView.getVisibility()) {
            // Already visible
            return;
        }

        // The full-screen map view is set up lazily on the first open and kept, so its zoom
        // limits, token and location button listener are configured only once.
        if (null == mMapViewFullScreen) {
            mMapViewFullScreen = (MapView) findViewById(R.id.fullscreen_mapview);
            mMapViewFullScreen.setMaxZoomLevel(20f);
            mMapViewFullScreen.setMinZoomLevel(1f);
            mMapViewFullScreen.setAccessToken(ZPEndPoints.getMapboxAccessToken());

            ImageView gotoLocationZallezo = (ImageView) findViewById(R.id.goto_zallezo_location);
            gotoLocationZallezo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The zoom is read when the button is tapped, so the map returns to the
                    // zallezo's current zoom after moving to the user.
                    final float zoom = mModel.getZoom();
                    mMapViewFullScreen.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapViewFullScreen.setUserLocationEnabled(true);
                            // After moving to the user's location, the zoom is set back to the
                            // zallezo's zoom.
                            mMapViewFullScreen.goToUserLocation(true);
                            mMapViewFullScreen.setZoom(zoom);
                        }
                    });

                }
            });
        }

        // The tiles, centre, zoom and marker are refreshed on every open, even though the view
        // setup above runs only the first time.
        setupFullScreenMap();
        findViewById(R.id.fullscreen_map_container).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_fragment_container).setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding the map and its footer, this shows the content layout and scrolls the page
     * back to the top through onServicesListPopulated.
     */
    protected void hideFullScreenMap() {
        findViewById(R.id.fullscreen_map_container).setVisibility(View.GONE);
        findViewById(R.id.footer_fragment_container).setVisibility(View.GONE);
        findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
        onServicesListPopulated();
    }

    protected void showPictureView() {
        // The overlay is hidden so taps reach the picture, and the compact map is removed from the
        // layout.
        mTransparentView.setVisibility(View.GONE);
        mPictureLayout.setVisibility(View.VISIBLE);
        mCompactMapLayout.setVisibility(View.GONE);
    }

    protected void showCompactMap() {
        mTransparentView.setVisibility(View.VISIBLE);
        mCompactMapLayout.setVisibility(View.VISIBLE);
        // The picture layout is made INVISIBLE rather than GONE, so it keeps its place in the
        // layout while the map is shown.
        mPictureLayout.setVisibility(View.INVISIBLE);
    }

    protected boolean canShowShareTip() {
        return sCanShowShareTip;
    }

    /**
     * Returns true at most once per process: only while the static flag is still set and the
     * intent carries "showcongratsmsg" as true. Returning true clears the flag, so a second call
     * with the same intent returns false.
     */
    protected boolean shouldShowCongratsMessage() {
        Intent thisIntent = getIntent();
        if (sCanShowCongratsMsg &&
                null != thisIntent) {
            if (true == thisIntent.hasExtra("showcongratsmsg") &&
                    true == thisIntent.getBooleanExtra("showcongratsmsg", false)) {
                sCanShowCongratsMsg = false;
                return true;
            }
        }
        return false;
    }


    /**
     * Shows one dialog that may contain the share tip, the congratulations message, or both. After
     * it is shown, the share tip flag stays false for the rest of the process; this method does
     * not write it to preferences.
     */
    protected void showShareTipIfNeeded() {
        boolean showShareTip = canShowShareTip();
        boolean showCongratsMessage = shouldShowCongratsMessage();

        if (showCongratsMessage || showShareTip) {
            ZPShareTipDialog shareTipDialog = new ZPShareTipDialog();
            shareTipDialog.showShareTip(showShareTip);
            shareTipDialog.showCongratsMessage(showCongratsMessage);
            shareTipDialog.show(getSupportFragmentManager(), FRAG_DLG_SHARE_TIP);
            sCanShowShareTip = false;
        }
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        onBackPressed();
    }

    /**
     * The delete icon asks for confirmation first; only the positive button runs deleteZallezo2,
     * and cancel closes the dialog without any other effect.
     */
    @Override
    public void onHeaderFragmentRightItemClicked(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.msg_delete_zallezo);

        alertDialog.setPositiveButton(R.string.btn_delete,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteZallezo2();
                    }
                });

        alertDialog.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * The left footer item opens sharing; the right one passes the model to the actions handler
     * with action 9.
     */
    @Override
    public void onFooterFragmentLeftItemClicked(View view) {
        showInAppShare();
    }

    @Override
    public void onFooterFragmentRightItemClicked(View view) {
        ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 9);
    }

    @Override
    public void onPremiumViewClicked(View view) {
        handlePremiumRequestClick();
    }

    /**
     * Also called by onCreate with a null view for ACTION_EDIT launches; the view is not used.
     */
    @Override
    public void onEditClicked(View v) {

        // A zallezo the user does not own can only be renamed locally. The owner gets the full edit
        // screen, and its result comes back under EDIT_REQUEST.
        if (!getModel().isOwnedbyLoggedInUser()) {
            ZPEditTitleDialog titleDialog = new ZPEditTitleDialog(getModel().getTitle());
            titleDialog.show(getSupportFragmentManager(), FRAG_DLG_EDIT_TITLE);
        } else {
            ZPTransactions.getSharedInstance().handleAction(mModel, 6, null, this);
            Intent intent = new Intent(this, ZPCreateZallezoActivity.class);
            intent.setAction("com.zallezo.action.update");
            Bundle bundle = new Bundle();
            bundle.putBoolean("updateWithCurrentLocation", false);
            bundle.putString("launchmode", "edit");
            bundle.putParcelable("zallezoModel", getModel());
            intent.putExtras(bundle);
            startActivityForResult(intent, EDIT_REQUEST);
        }
    }

    /**
     * Each request code resumes its own flow. Edit, camera and gallery results are used only on
     * RESULT_OK. The two sign-up flows resume only when the user is now neither anonymous nor
     * unverified. REQUEST_FINISH_DETAIL_SCREEN finishes the screen whatever the result code, but
     * only when it was opened to share via zallezo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (EDIT_REQUEST == requestCode && RESULT_OK == resultCode) {
            // A RESULT_OK from the edit screen is expected to carry the updated model under
            // "zallezoModel".
            ZPZallezoModel model = (ZPZallezoModel) data.getParcelableExtra("zallezoModel");
            updateModel(model);
        } else if (requestCode == VERIFY_EMAIL_REQUEST) {
            // A verify email result with "key.state" equal to 2 sets mToShowChangeEmailDialog.
            if (resultCode == RESULT_OK && data.getIntExtra("key.state", 0) == 2) {
                mToShowChangeEmailDialog = true;
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            handleCameraResult(data);
        } else if (requestCode == REQUEST_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            handleGalleryResult(data);
        } else if(requestCode == REQUEST_SIGNUP_ANON_USER_FOR_SHARE) {
            if (resultCode == RESULT_OK) {
                if(!mUser.isAnonymous() && mUser.isEmailVerified()) {
                    onShareViaZallezoSelected();
                }
            }
        } else if(requestCode == REQUEST_FINISH_DETAIL_SCREEN) {

            Intent intent = getIntent();
            if(null != intent && null != intent.getAction() && intent.getAction().equals(ZP_ACTION_SHARE_VIA_ZALLEZO)) {
                finish();
            }
        } else if(requestCode == REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES) {
            if (resultCode == RESULT_OK) {
                if(!mUser.isAnonymous() && mUser.isEmailVerified()) {
                    // Resumes the service the user picked before signing up, using the model kept
                    // in mSelectedServiceIntegrationModel.
                    navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Restores the user location tracking that onStop turned off.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mMapViewFullScreen != null && isUserLocationEnabled) {
            mMapViewFullScreen.setUserLocationEnabled(true);
        }
    }

    /**
     * Reports action 15 together with the number of map taps, then finishes. When the screen was
     * opened to add a picture or request a custom code, the home screen is started with
     * FLAG_ACTIVITY_CLEAR_TOP before finishing.
     */
    private void closeActivity() {
        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 15, null, mNoOfMapTaps, ZPApplication.getContext());
        Intent intent = this.getIntent();
        if (null != intent && null != intent.getAction() &&
                (ZP_ACTION_ADD_PICTURE.equals(intent.getAction())
                        || ZP_ACTION_REQUEST_CUSTOM_CODE.equals(intent.getAction()))) {
            Intent homeIntent = new Intent(this, ZPHomeScreen2.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
        }

        finish();
    }

    protected ZPZallezoModel getModel() {
        return mModel;
    }

    protected void deleteZallezo2() {
        final ZPZallezoModel model = getModel();
        // Without server access the zallezo is removed only locally and the screen closes at once.
        // Otherwise the screen stays until the server answers, and on failure it stays open with
        // an error toast.
        if (false == model.canUpdateToServer()) {
            // Zallezo can't be updated on the server, so it is only removed locally
            ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 11);
            Toast.makeText(this, R.string.success_deleted_zallezo, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            final ProgressDialog progressDialog = ZPUtils.createProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loadingmsg_deleting_zallezo));
            progressDialog.show();
            // The progress dialog is dismissed in the callback before either toast; only a null
            // error records action 7 and closes the screen.
            ZPZallezoRestAPIProvider.getSharedInstance().deleteZallezo(ZPApplication.getContext(), model, new ZPZallezoRestAPIInterface.DeleteZallezoCallback() {
                @Override
                public void onZallezoDeleted(ZPException error) {
                    progressDialog.dismiss();
                    if (null == error) {
                        ZPZallezoActionsHandler.getSharedInstance().handleAction(model, 7);
                        Toast.makeText(ZPZallezoDetail.this, R.string.success_deleted_zallezo, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ZPZallezoDetail.this, R.string.err_deletezippr_failed, Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }
    }

    /**
     * Passes the zallezo code to the premium dialog before showing it.
     */
    private void showPremiumZallezoDialog() {
        FragmentManager fm = getSupportFragmentManager();
        ZPPremiumZallezoDialogFragment premiumZallezoDialogFragment = new ZPPremiumZallezoDialogFragment();
        premiumZallezoDialogFragment.initialSetup(mModel.getZallezoCode());
        premiumZallezoDialogFragment.show(fm, "fragment_premium_zallezo");
    }

    /**
     * Handles a request for a custom code.<br>
     * Checks with the firewall first: an anonymous user is asked to register, an unverified user is
     * re-fetched and, if still not allowed, shown the verify email dialog.
     */
    private void handlePremiumRequestClick() {
        // Action 20 is checked with the firewall, and each of the three statuses has its own
        // branch.
        ZPFirewall.OperationStatus operationStatus = ZPFirewall.isActionAllowed(20);

        switch (operationStatus) {
            case Allowed: {
                Intent intent = new Intent(this, ZPPremiumZallezoRequestActivity.class);
                intent.putExtra("zallezoCode", mModel.getZallezoCode());
                startActivity(intent);
                break;
            }

            case NotAllowedForAnonymousUser: {
                ZPTransactions.getSharedInstance().handleTrigger(this,
                        603,
                        mModel.getZallezoCode(), "anonym"
                );
                ZPUtils.showRegisterAlertDialog(this,
                        "Register for free with Zallezo to choose a code of your choice.");
                break;
            }
            case NotAllowedForUnverifiedUser: {
                // A progress dialog covers the user fetch and is dismissed as soon as the fetch
                // returns.
                super.showProgressDialog(null);
                mUser.fetchUser(this, new ZPUserManagerInterface.OnFetchUserListener() {
                    @Override
                    public void onUserFetched(ZPUserManagerInterface user, ZPException error) {
                        dismissProgressDialog();
                        // The check is repeated with the fetched user. If it is now allowed, the
                        // request screen opens just as in the Allowed case; otherwise trigger 603
                        // is recorded with "unverified" and the verify email dialog is shown under
                        // the custom code tag.
                        ZPFirewall.OperationStatus operationStatus = ZPFirewall.isActionAllowed(20);
                        if (operationStatus == ZPFirewall.OperationStatus.Allowed) {
                            Intent intent = new Intent(ZPZallezoDetail.this, ZPPremiumZallezoRequestActivity.class);
                            intent.putExtra("zallezoCode", mModel.getZallezoCode());
                            startActivity(intent);
                        } else {
                            ZPTransactions.getSharedInstance().handleTrigger(ZPZallezoDetail.this,
                                    603,
                                    mModel.getZallezoCode(), "unverified"
                            );

                            // Show the verify email dialog now.
                            ZPVerifyEmail verifyEmailDialog = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
                            verifyEmailDialog.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE);
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onPremiumInfoItemClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About Premium Zallezo")
                .setMessage(R.string.premium_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onSaveTitleClicked(String title) {
        // The title is saved locally first. Then the screen is refreshed and the zallezo is added to
        // received subscriptions, and the subscription result is not checked.
        getModel().setTitle(title);
        ZPZallezoManager.getSharedInstance().update(getModel());
        updateModel(getModel());
        ZPSubscriptions.getSharedInstance().addToReceived(this, getModel(), new ZPSubscriptions.SubscriptionsUpdatedCallback() {
            @Override
            public void onSubscriptionsUpdated(ZPException error) {

            }
        });
    }

    /**
     * A null camera intent from the pictures manager leads only to a toast; no request is started.
     */
    protected void launchCamera() {
        Intent intent = mPicturesMgr.createCameraIntent(this, mModel.getZallezoCode());
        if (null != intent) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else {
            Toast.makeText(this, "Unable to capture picture", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as launchCamera, with the gallery intent and its own request code.
     */
    protected void launchGallery() {
        Intent intent = mPicturesMgr.createGalleryIntent();
        if (null != intent) {
            startActivityForResult(intent, REQUEST_IMAGE_FROM_GALLERY);
        } else {
            Toast.makeText(this, "Unable to pick picture from Gallery.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The processing dialog is shown before the resize starts and is dismissed by
     * mResizedPictureResultHandler. The picture view's size is passed as the target size, and
     * action 555 is recorded for a camera source.
     */
    protected void handleCameraResult(Intent intent) {
        processingDialog = ZPUtils.createProgressDialog(this);
        processingDialog.setMessage("Processing image");
        processingDialog.show();

        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 555, "", this);
        mPicturesMgr.resizePictureFromCamera(mModel.getZallezoCode(), intent, mResizedPictureResultHandler, mPicture.getWidth(), mPicture.getHeight());
    }

    /**
     * Same as handleCameraResult, but the gallery source records action 554.
     */
    protected void handleGalleryResult(Intent intent) {
        processingDialog = ZPUtils.createProgressDialog(this);
        processingDialog.setMessage("Processing image");
        processingDialog.show();
        ZPTransactions.getSharedInstance().handleActionWithZallezoCode(mModel.getZallezoCode(), 554, "", this);
        mPicturesMgr.resizePictureFromGallery(this, mModel.getZallezoCode(), intent, mResizedPictureResultHandler, mPicture.getWidth(), mPicture.getHeight());
    }

    public void showPictureSelectionDialog() {
        // The item order matters: the click handler maps index 0 to the camera and index 1 to the
        // gallery.
        String[] options = new String[]{"Capture from Camera", "Pick from Gallery"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_add_picture)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (0 == which) {
                            launchCamera();
                        } else if (1 == which) {
                            launchGallery();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Loads the thumbnail and the medium picture through the shared loader, passing ownership and
     * the code as options. It then picks the top view: with no action and no new picture, the
     * compact map is shown; otherwise the picture view is shown if a default image URI exists. For
     * example, right after a save isImageTaken is true, so the picture view is shown and the flag
     * is cleared.
     */
    protected void refreshPictures() {
        ZPPicturesManager.PictureLoaderOptions options = new ZPPicturesManager.PictureLoaderOptions();
        options.isZallezoOwnedByLoggedInUser = mModel.isOwnedbyLoggedInUser();
        options.zallezoCode = mModel.getZallezoCode();

        mPicturesMgr.getPicturesLoader().displayThumbnailImage(mModel.getThumbnailImageUri(), mPictureThumbnail, null, options);
        // The loading indicator appears on the first progress report and is hidden once loading
        // completes, whether or not it succeeded; the picture click handler depends on that GONE
        // state.
        mPicturesMgr.getPicturesLoader().displayMediumImage(mModel.getDefaultImageUri(), mPicture, new ZPPicturesLoaderInterface.ZPPictureLoadingListener() {
            @Override
            public void onPictureLoadingProgress(String uri, int progress, int total) {
                mPictureLoadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCompleted(String uri, Bitmap bitmap, Exception error) {
                mPictureLoadingIndicator.setVisibility(View.GONE);
            }
        }, options);

        if (!isImageTaken && null != getIntent() && TextUtils.isEmpty(getIntent().getAction())) {
            showCompactMap();

        } else if (!TextUtils.isEmpty(mModel.getDefaultImageUri())) {
            showPictureView();
        }

        isImageTaken = false;
    }

    /**
     * When in-app sharing is disabled in the config, sharing falls back to the actions handler
     * with action 4, the same call onShowSystemShare makes.
     */
    protected void showInAppShare() {
        if (ZPConfig.getSharedInstance().isInappSharingEnabled()) {
            ZPShareDialog dialog = ZPShareDialog.newInstance(mModel);
            dialog.show(getSupportFragmentManager(), FRAG_DLG_INAPP_SHARE);
        } else {
            ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 4);
        }
    }

    /**
     * Three cases, each recorded with its own action id: an anonymous user is asked to register
     * (651), an unverified user gets the verify email dialog under FRAG_DLG_VERIFY_EMAIL (652),
     * and otherwise the in-app share activity opens under REQUEST_FINISH_DETAIL_SCREEN (650).
     */
    @Override
    public void onShareViaZallezoSelected() {

        if (mUser.isAnonymous()) {
            ZPTransactions.getSharedInstance().handleAction(getModel(), 651, null, this);
            ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_share_via_zallezo), REQUEST_SIGNUP_ANON_USER_FOR_SHARE);
        } else if (!mUser.isEmailVerified()) {
            ZPTransactions.getSharedInstance().handleAction(getModel(), 652, null, this);
            ZPVerifyEmail verifyEmail = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
            verifyEmail.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL) ;
        } else {
            ZPTransactions.getSharedInstance().handleAction(getModel(), 650, null, this);
            Intent intent = new Intent(this, ZPInAppShareActivity.class);
            intent.putExtra("zallezoModel", mModel);
            startActivityForResult(intent, REQUEST_FINISH_DETAIL_SCREEN);
        }
    }

    /**
     * Records action 658, then hands the model to the actions handler with action 4.
     */
    @Override
    public void onShowSystemShare() {

        ZPTransactions.getSharedInstance().handleAction(getModel(), 658, null, this);
        ZPZallezoActionsHandler.getSharedInstance().handleAction(mModel, 4);
    }

    @Override
    public void onEmailChanged(ZPVerifyEmail dialogFrag, Exception error) {
        // The dialog's tag tells which flow asked for verification, and that flow resumes only if
        // the email is now verified. onVerifyEmailDialogDismissed runs in every case and closes
        // the screen if it was opened to share via zallezo.
        if (error == null) {
            if(dialogFrag.getTag().equals(FRAG_DLG_VERIFY_EMAIL)) {
                if (mUser.isEmailVerified()) {
                    onShareViaZallezoSelected();
                }
            } else if(dialogFrag.getTag().equals(FRAG_DLG_VERIFY_EMAIL_SERVICE)) {
                if (mUser.isEmailVerified()) {
                    navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
                }
            } else if(dialogFrag.getTag().equals(FRAG_DLG_VERIFY_EMAIL_CUSTOM_CODE)) {
                if (mUser.isEmailVerified()) {
                    Intent intent = new Intent(this, ZPPremiumZallezoRequestActivity.class);
                    intent.putExtra("zallezoCode", mModel.getZallezoCode());
                    startActivity(intent);
                }
            }
        } else {
            showConfirmationDialog("Unable to update your email", getString(R.string.btn_ok), null);
        }
        onVerifyEmailDialogDismissed();
    }

    /**
     * Shows the taken email in a message, then runs the same dismissal handling as the other
     * verify email outcomes.
     */
    @Override
    public void onEmailAlreadyTaken(ZPVerifyEmail zpChangeEmail, Exception error) {
        showConfirmationDialog(zpChangeEmail.getSelectedEmail() + " username is already taken", getString(R.string.btn_ok), null);
        onVerifyEmailDialogDismissed();
    }

    /**
     * Closes the screen only when it was opened to share via zallezo; other launches stay open.
     */
    @Override
    public void onVerifyEmailDialogDismissed() {
        Intent intent = getIntent();
        if(null != intent && null != intent.getAction() && intent.getAction().equals(ZP_ACTION_SHARE_VIA_ZALLEZO)) {
            finish();
        }
    }

    @Override
    public void willShowFragment(ZPUserIdInputFragment fragment) {
        // The user id input fragment is filled with the current email before it is shown.
        fragment.setCurrentEmail();
    }

    /**
     * The chosen service is stored first so either later resume point can use it. Then the user is
     * asked to register, asked to verify the email under the service tag, or sent straight to the
     * service web view.
     */
    @Override
    public void onCallToActionButtonClicked(ZPServiceIntegrationModel serviceIntegrationModel) {

        mSelectedServiceIntegrationModel = serviceIntegrationModel;
        if (mUser.isAnonymous()) {
            ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_use_services), REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES);
        } else if (!mUser.isEmailVerified()) {
            ZPVerifyEmail verifyEmail = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
            verifyEmail.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_SERVICE) ;
        } else {
            navigateToServiceIntegrationWebViewActivity(serviceIntegrationModel);
        }
    }

    /**
     * Posting waits until the new list has been laid out before scrolling to the top.
     */
    @Override
    public void onServicesListPopulated() {
        // Scroll the page back to the top
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0,0);
            }
        });
    }

    /**
     * Toggles the scroll position from the services header: from the bottom it goes to the top,
     * otherwise to the bottom. Nothing happens when the page cannot scroll.
     */
    @Override
    public void onServicesHeaderLayoutClicked() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (mIsPageScrollable && mIsAtPageBottom) {
                    mScrollView.fullScroll(View.FOCUS_UP);
                } else if (mIsPageScrollable) {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * This screen has no action id of its own and no entry in the app menu.
     */
    @Override
    public int getActionId() {
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
    }

    @Override
    public void onLocalBroadcast(Intent intent) {
        //do nothing
    }

    @Override
    public void onPhonePrefixClicked() {
    }

    @Override
    public void onZallezoAlreadyDeleted() {
        Toast.makeText(this, mModel.getZallezoCode() + " Zallezo Code is already deleted...", Toast.LENGTH_LONG).show();
        // The zallezo is reported as deleted, so the local copy is removed too and the user is taken
        // to the home screen.
        ZPZallezoManager.getSharedInstance().delete(mModel);
        startActivity(ZPActivityFactory.createActivityIntent(this, "homescreen"));
        finish();
    }

    /**
     * Starts the service web view with the chosen service model and this zallezo's code.
     */
    private void navigateToServiceIntegrationWebViewActivity(ZPServiceIntegrationModel serviceIntegrationModel) {
        Intent serviceIntegrationIntent = new Intent(this, ZPServiceIntegrationWebViewActivity.class);
        serviceIntegrationIntent.putExtra(ZPConstants.BundleKeys.serviceIntegrationModel, serviceIntegrationModel);
        serviceIntegrationIntent.putExtra("zallezoCode", mModel.getZallezoCode());
        startActivity(serviceIntegrationIntent);
    }

    /**
     * At the bottom the down image animation is stopped and the flag is set. The next callback
     * starts the animation again when the page is no longer at the bottom, so the two always leave
     * mIsAtPageBottom matching the scroll position.
     */
    @Override
    public void onPageBottomReached() {
        if (null != mServiceIntegrationFragment && mServiceIntegrationFragment.isDownImageAnimating()) {
            mServiceIntegrationFragment.stopDownImageAnimation();
        }
        mIsAtPageBottom = true;
    }

    @Override
    public void onPageBottomNotReached() {
        if(null != mServiceIntegrationFragment && !mServiceIntegrationFragment.isDownImageAnimating()) {
            mServiceIntegrationFragment.startDownImageAnimation();
        }
        mIsAtPageBottom = false;
    }

}
