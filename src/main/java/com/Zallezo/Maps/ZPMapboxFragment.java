/*
 * Hosts a Mapbox MapView whose centre is the picked location, drawn under a fixed marker image,
 * and reports that centre to a ZPMapEventsListener as a Google LatLng. Gestures on the overlay
 * view arrive through ZPMapGestureHandler2; scrolls and flings are passed on to Mapbox's own
 * detector, zoom and double-tap ends are reported at once, and Mapbox scroll events are debounced
 * through a Handler so the listener hears of a settled position only after scrolling stops. Zoom,
 * centre, map type and follow-me are kept in a Bundle across view teardown and instance saving and
 * reapplied when the view is recreated. setMapEventListener must be called before onViewCreated,
 * which calls the listener without a null check.
 */
package com.Zallezo.Maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPEndPoints;
import com.Zallezo.Gestures.ZPMapGestureHandler2;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.events.MapListener;
import com.mapbox.mapboxsdk.events.RotateEvent;
import com.mapbox.mapboxsdk.events.ScrollEvent;
import com.mapbox.mapboxsdk.events.ZoomEvent;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewGestureDetectorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapbox-backed map fragment. The selected position is always the map centre, under the fixed
 * Zallezo marker image, and it reaches callers as a Google LatLng.
 */
public class ZPMapboxFragment extends Fragment implements View.OnClickListener,
        ZPMapGestureHandler2.OnMapGestureListener, ZPMapControllerInterface, MapListener
{

    private static final String          TAG              = "ZPMapboxFragment";
    /**
     * Gates every Log.d call in this class; it is read once, when the class loads.
     */
    private static final boolean         DEBUG            = ZPApplication.isDebugMode() ? true : false;
    private static final int             MIN_ZOOM_LEVEL   = 1;
    private static final int             MAX_ZOOM_LEVEL   = 20;
    private static final int             DEFAULT_ZOOM_LEVEL   = 19;
    /**
     * Milliseconds that must pass with no new Mapbox scroll event before the end-of-scroll message
     * is handled; each new scroll event restarts this wait.
     */
    private static final int             SCROLL_END_TIMEOUT = 500;
    private static final int TOOLTIP_TIMEOUT = 5000;
    /**
     * Bundle keys shared by newInstance arguments, onSaveInstanceState, onDestroyView and both
     * restore paths; ARG_FOLLOW_ME is also read from the arguments on a fresh start.
     */
    public static final String ARG_SELECTED_POSITION = "selected_position";
    public static final String ARG_ZOOM_LEVEL = "zoom_level";
    public static final String ARG_MAP_TYPE = "map_type";
    public static final String ARG_FOLLOW_ME = "follow_me";

    private ImageView mZallezoMarker;

    // Keeps the current map type
    private int mMapType = 1;

    // Status of user interaction with the map
    private boolean isUserInteracted;

    /**
     * Marker added by showAccuracyTooltip; it is set to null only in onDestroyView.
     */
    private Marker mAccuracyMarker;

    // Bundle used to store state for re-attachment to view hierarchy
    private Bundle mSavedState = null;

    // Flag to determine if the location updates are listened to and handled by the map.
    private boolean mIsUsingBuiltInLocationUpdates = true;

    /**
     * View on which ZPMapGestureHandler2 listens for touches; it is found in the layout next to
     * the map view.
     */
    private FrameLayout mOverlayView;
    private ZPMapEventsListener mMapEventListener;
    /**
     * Mapbox's own gesture detector; onScroll and onFling forward to it so panning and flinging
     * still move the map even though touches are routed through the overlay.
     */
    private MapViewGestureDetectorListener mGestureDetector;

    // Handler message codes
    private static final int REMOVE_TOOLTIP_MESSAGE = 101;
    /**
     * Message code for the delayed end-of-scroll message; onScroll removes any pending one before
     * sending, so at most one is queued at a time.
     */
    private static final int SCROLL_EVENT_MESSAGE = 100;

    // boolean flag which indicates that checks if the user has manually moved the map
    private boolean mTransactionUserMovedMap = false;

    /**
     * Marker for the reported device location; each updateCurrentLocationOverlay call removes the
     * old one and makes a new one.
     */
    private Marker mMyLocationMarker;

    /**
     * @param savedState - Bundle from the saved instance of the parent map fragment
     * @return An instance of the fragment with the state set in its arguments
     */
    public static ZPMapboxFragment newInstance(Bundle savedState) {
        // Storing the bundle in mSavedState as well as the arguments makes onViewCreated take its
        // restore branch whenever a non-null bundle is passed in.
        ZPMapboxFragment fragment = new ZPMapboxFragment();
        // Save the fragment state for re-attachment as necessary.
        fragment.mSavedState = savedState;
        fragment.setArguments(savedState);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(TAG, "onCreateView()");
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_zpmapbox, container, false);
    }

    /**
     * Null until onViewCreated runs; onSaveInstanceState and updateCurrentLocationOverlay check it
     * before use.
     */
    private MapView mMapView;
    // Flag that determines whether we should continue updating the camera based on new location updates
    private boolean isFollowMe = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView = (MapView) view.findViewById(R.id.mapview);
        mOverlayView = (FrameLayout) view.findViewById(R.id.overlay_view);
        // The access token is set before any tile source is chosen, since setMapType later builds
        // MapboxTileLayer instances that load tiles through it.
        mMapView.setAccessToken(ZPEndPoints.getMapboxAccessToken());
        mMapView.setMinZoomLevel(MIN_ZOOM_LEVEL);
        mMapView.setMaxZoomLevel(MAX_ZOOM_LEVEL);
        // Starting centre from the tile provider; on a fresh start goToUserLocation replaces it,
        // and on restore the saved centre does.
        mMapView.setCenter(mMapView.getTileProvider().getCenterCoordinate());
        mMapView.setUserLocationEnabled(true);
        mMapView.addListener(this);
        mGestureDetector = new MapViewGestureDetectorListener(mMapView);
        mZallezoMarker = (ImageView) view.findViewById(R.id.zallezo_marker);
        // Runs on every layout pass and is never removed, so the upward shift of half the marker's
        // height is recalculated whenever its height changes; for a 60px marker it is moved up
        // 30px.
        mZallezoMarker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int height = mZallezoMarker.getHeight();
                mZallezoMarker.setTranslationY(-height/2f);
            }
        });
        // Records the choice in mIsUsingBuiltInLocationUpdates, so isUsingBuiltInLocationUpdates
        // reports false from here on.
        setUseBuiltInLocationUpdates(false);

        // A null mSavedState means no bundle came from newInstance, onCreate or an earlier
        // onDestroyView, so defaults are used; otherwise the four saved values are reapplied.
        if (mSavedState == null)
        {

            // Map initial configuration
            setZoom(DEFAULT_ZOOM_LEVEL);
            mMapView.goToUserLocation(true);
            setMapType(1);
            setFollowMe(true);
            // An ARG_FOLLOW_ME argument overrides the follow-me default set just above.
            if (getArguments() != null && getArguments().containsKey(ARG_FOLLOW_ME)) {
                setFollowMe(getArguments().getBoolean(ARG_FOLLOW_ME));
            }
        }
        else
        {
            // setZoom, setCenter and setMapType all post to the MapView, so these values take
            // effect in posting order once the view's queue runs.
            setZoom(mSavedState.getFloat(ARG_ZOOM_LEVEL));
            setCenter((LatLng) mSavedState.getParcelable(ARG_SELECTED_POSITION));
            setMapType(mSavedState.getInt(ARG_MAP_TYPE));
            setFollowMe(mSavedState.getBoolean(ARG_FOLLOW_ME));
        }
        // Both buttons share onClick, which dispatches on the view id.
        view.findViewById(R.id.button_style).setOnClickListener(this);
        view.findViewById(R.id.button_current_location).setOnClickListener(this);
        // Routes touches on mOverlayView to this fragment's OnMapGestureListener methods such as
        // onTouch, onScroll, onZoomEnd and onDoubleTap.
        new ZPMapGestureHandler2(getActivity(), mOverlayView, this);
        // The listener is told the map exists only after all configuration calls above have been
        // made or posted.
        mMapEventListener.onMapCreated(getActivity().getApplicationContext(), this);
        if(DEBUG)
        {
            Log.d(TAG, "onViewCreated()");
        }
    }

    @Override
    public String getMapName() {
        return "mapbox";
    }

    @Override
    public void onTouch()
    {
        // This flag is cleared when the next scroll end is handled, so only the scroll that follows
        // a touch is counted as a user interaction.
        isUserInteracted = true;
    }

    @Override
    public void onZoom(float zoomLevel) {
        // Pinch zoom from the gesture handler is applied through setZoom, so it is posted and
        // animated around the current centre.
        setZoom(zoomLevel);
    }

    @Override
    public void onZoomEnd()
    {
        // The end of a pinch counts as user interaction and reports the new centre at once,
        // without the scroll debounce.
        onUserInteracted();
        cameraDidChange(true);
    }

    @Override
    public void onDoubleTap()
    {
        // Zooms in one level only if that stays below MAX_ZOOM_LEVEL: at 18.5 the sum 19.5 is
        // below 20 and it zooms, at 19 the sum 20 is not and it does not; either way the tap
        // counts as interaction, and passing false to cameraDidChange sends no position.
        float currentZoom = mMapView.getZoomLevel();
        if(currentZoom + 1 < MAX_ZOOM_LEVEL)
        {
            if(DEBUG)
            {
                Log.d(TAG, "zooming in from " + currentZoom);
            }
            mMapView.zoomInFixing(mMapView.getCenter(), true);
        }
        onUserInteracted();
        cameraDidChange(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onCreateView()");
        }
    }

    @Override
    public Point toPoint(LatLng latLng) {
        return null;
    }

    @Override
    public LatLng toPosition(Point point) {
        return null;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns whatever Mapbox's detector returns, so the caller sees whether the event was
        // consumed.
        return mGestureDetector.onScroll(e1,e2,distanceX,distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mGestureDetector.onFling(e1,e2,velocityX,velocityY);
    }

    @Override
    public void setMapEventListener(ZPMapEventsListener mapListener) {
        mMapEventListener = mapListener;
    }

    @Override
    public void setCenter(final LatLng position)
    {
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                // Converts the Google LatLng to Mapbox's own LatLng type; posting defers the move
                // until the MapView processes its queue.
                mMapView.setCenter(new com.mapbox.mapboxsdk.geometry.LatLng(position.latitude, position.longitude));
            }
        });
    }

    @Override
    public void setZoom(final float zoomLevel) {
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                // Zooms around the current centre with animation, so the selected position stays
                // the same while the zoom changes.
                mMapView.getController().setZoom(zoomLevel, mMapView.getCenter(), true);
            }
        });
    }

    @Override
    public float getZoom() {
        return mMapView.getZoomLevel();
    }

    @Override
    public float getCurrentZoom() {
        // Same value as getZoom; both read the live zoom from the MapView.
        return getZoom();
    }

    @Override
    public void setUseBuiltInLocationUpdates(boolean useBuiltInLocationUpdates)
    {
        mMapView.setUserLocationEnabled(useBuiltInLocationUpdates);
        mIsUsingBuiltInLocationUpdates = useBuiltInLocationUpdates;
    }

    @Override
    public boolean isUsingBuiltInLocationUpdates()
    {
        return mIsUsingBuiltInLocationUpdates;
    }

    @Override
    public LatLng getSelectedPosition() {
        // Because the marker image is fixed over the map centre, the centre is the selected
        // position.
        com.mapbox.mapboxsdk.geometry.LatLng center = mMapView != null ? mMapView.getCenter() : null;
        LatLng selectedPosition = toGoogleLatLng(center);
        return selectedPosition;
    }

    /**
     * Maps 1 to the street style, 2 to satellite and 3 to night; any other value falls back to
     * street. It is static so the style id can be looked up without a fragment.
     */
    public static String getMapStyle(Context applicationContext, int mapType) {
        switch (mapType) {
            case 1:
                return applicationContext.getString(R.string.streetMapId);
            case 2:
                return applicationContext.getString(R.string.satelliteMapId);
            case 3:
                return applicationContext.getString(R.string.nightMapId);
            default:
                return applicationContext.getString(R.string.streetMapId);
        }
    }

    @Override
    public void setMapType(int mapType) {
        // getActivity serves as the Context for reading the style string resources.
        final String mapStyle = getMapStyle(getActivity(), mapType);

        if (null != mapStyle) {
            // mMapType changes at once while the tile swap is posted, so getMapInfo and state
            // saving report the new type before the tiles change.
            mMapType = mapType;
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapView.setTileSource(new MapboxTileLayer(mapStyle));
                }
            });
        }
    }

    @Override
    public void setFollowMe(boolean b) {
        isFollowMe = b;
    }

    @Override
    public boolean isFollowingMe() {
        return isFollowMe;
    }

    protected LatLng toGoogleLatLng(com.mapbox.mapboxsdk.geometry.LatLng latLng)
    {
        // Copies only latitude and longitude into the Google type that the
        // ZPMapControllerInterface methods use.
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    @Override
    public void moveToCurrentLocation() {
        if (getActivity() != null) {
            // Moving to the current location is left to the map event listener; this fragment does
            // not move the camera itself here.
            mMapEventListener.onCurrentLocationClicked(getActivity(), this);
        }
    }

    @Override
    public JSONObject getMapInfo() {
        // A JSONException is printed and the object returned as filled so far, for example
        // {"map_type":1,"zoom":19.0}.
        JSONObject mapInfo = new JSONObject();
        try {
            mapInfo.put("map_type", mMapType);
            mapInfo.put("zoom", mMapView.getZoomLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapInfo;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_current_location:
                moveToCurrentLocation();
                break;
            case R.id.button_style:
                showMapTypeDialog();
                break;
        }
    }

    private void showMapTypeDialog() {
        MapTypeChooserDialog mapTypeChooserDialog = MapTypeChooserDialog.newInstance();
        // The target fragment lets the dialog call setMapType on this fragment when it has no
        // listener set.
        mapTypeChooserDialog.setTargetFragment(this, 1234);
        // Shown with the child fragment manager so the dialog belongs to this fragment.
        mapTypeChooserDialog.show(getChildFragmentManager(), "map_type_dialog");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mMapView is null only if onViewCreated never ran, in which case the else branch passes
        // on the bundle received at creation.
        if (mMapView != null) {
            outState.putParcelable(ARG_SELECTED_POSITION, getSelectedPosition());
            outState.putFloat(ARG_ZOOM_LEVEL, getZoom());
            outState.putInt(ARG_MAP_TYPE, mMapType);
            outState.putBoolean(ARG_FOLLOW_ME, isFollowingMe());
        }
        else
        {
            // This is the case that we need to retain the arguments that we received in onCreate
            if (mSavedState != null) {
                outState.putAll(mSavedState);
            }
        }
        if (DEBUG) {
            Log.d(TAG, "onSaveInstanceState() " + outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onViewCreated, so when a saved bundle exists the same values are posted again
        // through the same setters.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            setZoom(savedInstanceState.getFloat(ARG_ZOOM_LEVEL));
            setCenter((LatLng) savedInstanceState.getParcelable(ARG_SELECTED_POSITION));
            setMapType(savedInstanceState.getInt(ARG_MAP_TYPE));
            setFollowMe(savedInstanceState.getBoolean(ARG_FOLLOW_ME));
        }
        if (DEBUG) {
            Log.d(TAG, "onViewStateRestored() " + savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.d(TAG, "onResume()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.d(TAG, "onPause()");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(DEBUG)
        {
            Log.d(TAG, "onDestroy()");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Snapshotting into mSavedState lets a later onViewCreated on this same instance restore
        // zoom, centre, type and follow-me without a system bundle.
        if (mSavedState == null) {
            mSavedState = new Bundle();
        }
        mSavedState.putParcelable(ARG_SELECTED_POSITION, getSelectedPosition());
        mSavedState.putFloat(ARG_ZOOM_LEVEL, getZoom());
        mSavedState.putBoolean(ARG_FOLLOW_ME, isFollowingMe());
        mSavedState.putInt(ARG_MAP_TYPE, mMapType);
        // The tooltip is closed before the marker is removed, and removal is tried only while the
        // map still has itemized overlays.
        if ((mAccuracyMarker != null) && (mMapView != null))
        {
            mAccuracyMarker.closeToolTip();
            if (!mMapView.getItemizedOverlays().isEmpty())
            {
                mMapView.removeMarker(mAccuracyMarker);
            }
            mAccuracyMarker = null;
        }
        if ((mMyLocationMarker != null) && (mMapView != null))
        {
            if (!mMapView.getItemizedOverlays().isEmpty())
            {
                mMapView.removeMarker(mMyLocationMarker);
            }
            mMyLocationMarker = null;
        }

        // Reports through ZPTransactions, under action code 405, "YES" if onUserInteracted ran at
        // any point since this fragment was created, else "NO".
        ZPTransactions.
                getSharedInstance().
                handleAction(null, 405, (mTransactionUserMovedMap == false)?"NO":"YES", ZPApplication.getContext());

        if(DEBUG)
        {
            Log.d(TAG, "onDestroyView() " + mSavedState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the system bundle only when newInstance has not already set mSavedState, so a
        // bundle passed to newInstance takes precedence.
        if (savedInstanceState != null && mSavedState == null) {
            mSavedState = new Bundle();
            mSavedState.putAll(savedInstanceState);
        }
        if(DEBUG)
        {
            Log.d(TAG, "onCreate()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) {
            Log.d(TAG, "onStart()");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) {
            Log.d(TAG, "onStop()");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DEBUG) {
            Log.d(TAG, "onAttach()");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (DEBUG) {
            Log.d(TAG, "onDetach()");
        }
    }

    /**
     * Lists three map types and applies the chosen one either through an OnMapTypeSelectedListener
     * or, if none is set, directly on the target ZPMapboxFragment.
     */
    public static class MapTypeChooserDialog extends DialogFragment {

        private OnMapTypeSelectedListener mListener;

        public void setMapTypeListener(OnMapTypeSelectedListener listener) {
            mListener = listener;
        }

        public static MapTypeChooserDialog newInstance() {
            return new MapTypeChooserDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Item index which runs from 0 to 2 and becomes map type which + 1; picking
            // "Satellite" (index 1) gives type 2.
            String[] mapTypeSelection = {"Street", "Satellite", "Hybrid"};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Map type").setItems(mapTypeSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        // The listener receives the type as a string, "2" for the second item;
                        // without a listener the target fragment set by showMapTypeDialog is cast
                        // and updated.
                        mListener.onMapTypeSelected(String.valueOf(which + 1));
                    } else {
                        ((ZPMapboxFragment) getTargetFragment()).setMapType(which + 1);
                    }
                }
            });

            return builder.create();
        }

        public interface OnMapTypeSelectedListener {
            void onMapTypeSelected(String mapType);
        }
    }

    /**
     * This function indicates that the camera position has changed and hence the marker location has changed
     *
     * @param delayForScrollHandler Flag to indicate whether the map event listener should be notified
     *                              of the new selected position
     */
    private void cameraDidChange(boolean delayForScrollHandler) {

        // With false nothing is sent; with true the current centre goes to the listener only while
        // a listener is set and the fragment is attached to an activity.
        if (delayForScrollHandler) {
            if ((mMapEventListener != null) &&
                    (getActivity() != null)) {
                final LatLng selectedPosition = getSelectedPosition();

                mMapEventListener.onLocationSelectionChanged(getActivity().getApplicationContext(), this, selectedPosition);
            }
        }
    }

    @Override
    public void showAccuracyTooltip(LatLng currentLocation, String title, String snippet)
    {
        // Any previous accuracy marker is dismissed first, so only the new one is selected on the
        // map.
        if (getActivity() == null) return;
        dismissAccuracyTooltip();

        com.mapbox.mapboxsdk.geometry.LatLng tempLocation = new com.mapbox.mapboxsdk.geometry.LatLng(currentLocation.latitude, currentLocation.longitude);

        // The marker is placed at the given location, not at the map centre.
        mAccuracyMarker = new Marker(mMapView, title, snippet, tempLocation);

        Drawable ntMarker = ContextCompat.getDrawable(getActivity(), R.drawable.ic_logo_header_transparent);
        mAccuracyMarker.setMarker(ntMarker);
        mMapView.addMarker(mAccuracyMarker);

        // Selecting the marker opens its tooltip with the given title and snippet.
        mMapView.selectMarker(mAccuracyMarker);

        if(DEBUG)
        {
            Log.d(TAG, "showAccuracyTooltip");
        }

    }

    @Override
    public void dismissAccuracyTooltip() {

        // Closes the tooltip and removes the marker only when both the marker and the map view
        // exist.
        if ((mAccuracyMarker != null) &&
                (mMapView != null)) {
            {
                mAccuracyMarker.closeToolTip();
                if (!mMapView.getItemizedOverlays().isEmpty())
                {
                    mMapView.removeMarker(mAccuracyMarker);
                }

                if (DEBUG) {
                    Log.d(TAG, "dismissAccuracyTooltip");
                }
            }
        }
    }
    @Override
    public void updateCurrentLocationOverlay(Location currentLocation)
    {
        // Returns without drawing if the view has not been created or the fragment is detached.
        if (mMapView == null)
        {
            return;
        }

        if (getActivity() == null)
        {
            return;

        }
        // Removes the previous location marker so only one is drawn; removal is skipped when the
        // map has no itemized overlays.
        if (mMyLocationMarker != null && (mMapView != null))
        {
            if (!mMapView.getItemizedOverlays().isEmpty())
            {
                {
                    mMapView.removeMarker(mMyLocationMarker);
                }
            }

        }

        com.mapbox.mapboxsdk.geometry.LatLng tempLocation = new com.mapbox.mapboxsdk.geometry.LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        // Empty title and snippet, since this marker only shows position.
        mMyLocationMarker = new Marker(mMapView, "", "", tempLocation);
        Drawable myLocMarker = ContextCompat.getDrawable(getActivity(), R.drawable.location_marker);
        mMyLocationMarker.setMarker(myLocMarker);
        mMapView.addMarker(mMyLocationMarker);
        //This measures the markers so we can move the anchor point
        int height = mMyLocationMarker.getHeight();

        // Moves the drawable down by half the marker height: with height 40 and bounds top 0,
        // bottom 40, the new bounds are top 20, bottom 60.
        Rect temp = mMyLocationMarker.getDrawable().getBounds();
        temp.top = temp.top + height/2;
        temp.bottom = temp.bottom + height/2;
        mMyLocationMarker.getDrawable().setBounds(temp);
        // Redraws the map so the shifted bounds show at once.
        mMapView.invalidate();
    }

    /**
     * Callback hook for mapbox onScroll
     */
    @Override
    public void onScroll(ScrollEvent scrollEvent) {
        // Both branches end by sending a fresh delayed message, so scroll events at 0, 200 and 400
        // ms leave a single message that fires at 900 ms.
        if (!mHandler.hasMessages(SCROLL_EVENT_MESSAGE)) {
            sendScrollEventMessage(scrollEvent);
        } else {
            mHandler.removeMessages(SCROLL_EVENT_MESSAGE);
            sendScrollEventMessage(scrollEvent);
        }
    }

    private void sendScrollEventMessage(ScrollEvent scrollEvent) {
        // The pooled message carries the latest ScrollEvent, which the handler reads only for
        // logging.
        Message msg = Message.obtain();

        msg.obj = scrollEvent;
        msg.what = SCROLL_EVENT_MESSAGE;
        mHandler.sendMessageDelayed(msg, SCROLL_END_TIMEOUT);
    }

    private boolean didUserInteract() {
        return isUserInteracted;
    }

    /*********************************************************************************
     * Handler for mapbox zoom (fired whenever zoom occurs)
     **********************************************************************************/
    @Override
    public void onZoom(ZoomEvent e) {
        if (DEBUG) {
            Log.d(TAG, "onZoom " +e);
        }
    }

    @Override
    public void onRotate(RotateEvent e) {
        // N/A
    }

    /**
     * Sets the flag reported in onDestroyView and tells the listener, when one is set and an
     * activity is attached.
     */
    private void onUserInteracted() {
        //action has happened so set flag to true. When the fragment is destroyed this is used to send the data
        mTransactionUserMovedMap=true;
        if(mMapEventListener != null && getActivity() != null)
        {
            mMapEventListener.onUserInteracted(getActivity().getApplicationContext(), this);
        }
    }

    // Handles the delayed end-of-scroll message
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Built with a Callback and no Looper, so the Handler runs on the Looper of the thread
        // that constructs the fragment.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SCROLL_EVENT_MESSAGE: {
                    // The scroll counts as user interaction only if onTouch set the flag since the
                    // last handled scroll end; the flag is cleared here, while the centre is
                    // reported in every case.
                    if (didUserInteract()) {
                        if (DEBUG) {
                            Log.d(TAG, "onScrollEnd(), isUserAction= " + ((ScrollEvent) msg.obj).getUserAction());
                        }
                        onUserInteracted();
                        isUserInteracted = false;
                    }
                    cameraDidChange(true);
                    break;
                }
                default: {
                    // Nothing to do
                }
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    });
}
