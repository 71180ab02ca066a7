// Stand-in for Google Maps' GoogleMap (the Play services app can't run here): the map of a
// MapView that draws no tiles. It keeps its camera (target, zoom), markers and listeners, moves
// on camera updates and gestures, and tells the camera-change listener once per settled move.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProvider;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Web Mercator, as the real map: at zoom z the world is 256 dp * 2^z wide, so a pixel covers
 * 156543 m * cos(latitude) / 2^z / density. No rotation or tilt. Use it on the main thread.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** The Mercator square's edge, north and south. */
    private static final double MAX_LATITUDE = 85.05112878;
    /** The my-location button zooms in at least this far. */
    private static final float MY_LOCATION_ZOOM = 15f;
    static final float TILE_DP = 256f;
    private static final float MARKER_TOUCH_DP = 24f;

    private final MapView mView;
    private final UiSettings mUiSettings;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mCameraChangePending;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap(MapView view) {
        mView = view;
        mUiSettings = new UiSettings(view);
    }

    /** Only the look changes (the background colour). */
    public void setMapType(int type) {
        mMapType = type;
        mView.redraw();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(mTarget).zoom(mZoom).build();
    }

    /** Moves at once; the camera-change listener follows, posted. */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.mPosition.target, update.mPosition.zoom);
        cameraSettled();
    }

    /** With no tiles to load the move needs no frames: it ends at once, as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes the markers; the camera stays. */
    public void clear() {
        mMarkers.clear();
        mView.redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.redraw();
        return marker;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Shows the device's last fix as a dot and the my-location button. Never throws: without
     * location permission there is just no dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mView.updateControls();
        mView.redraw();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    // What the view needs.

    int getMapType() {
        return mMapType;
    }

    boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    float getZoom() {
        return mZoom;
    }

    void setCamera(LatLng target, float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        // Kept as given, only clamped to the latitudes the projection covers.
        mTarget = Math.abs(target.latitude) <= MAX_LATITUDE
                ? target : new LatLng(Math.signum(target.latitude) * MAX_LATITUDE, target.longitude);
        mView.redraw();
    }

    /** Tells the listener the camera's position once the current move is over (posted). */
    void cameraSettled() {
        if (mCameraChangePending) {
            return;
        }
        mCameraChangePending = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraChangePending = false;
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(getCameraPosition());
                }
            }
        });
    }

    /** Moves the map content by (dx, dy) pixels, as a finger drags it. */
    void panBy(float dx, float dy) {
        mTarget = fromScreen(centreX() - dx, centreY() - dy);
        mView.redraw();
    }

    /** Zooms by delta levels keeping the point under (focusX, focusY) in place. */
    void zoomBy(float delta, float focusX, float focusY) {
        LatLng focus = fromScreen(focusX, focusY);
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom + delta));
        mTarget = fromWorld(worldX(focus.longitude) - (focusX - centreX()),
                worldY(focus.latitude) - (focusY - centreY()));
        mView.redraw();
    }

    /** A tap: a marker's click listener if one is hit (default: centre on it), else the map's. */
    void onTap(float x, float y) {
        float touch = MARKER_TOUCH_DP * density();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            PointF point = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(mView.getResources());
            boolean hit = icon != null
                    ? Math.abs(x - point.x) <= icon.getWidth() / 2f && y <= point.y && y >= point.y - icon.getHeight()
                    : Math.abs(x - point.x) <= touch && Math.abs(y - (point.y - touch)) <= touch;
            if (hit) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    setCamera(marker.getPosition(), mZoom);
                    cameraSettled();
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** The listener first; if it does not consume the click, the camera goes to the last fix. */
    void onMyLocationButtonClick() {
        if (mOnMyLocationButtonClickListener != null && mOnMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location fix = lastFix();
        if (fix != null) {
            setCamera(new LatLng(fix.getLatitude(), fix.getLongitude()), Math.max(mZoom, MY_LOCATION_ZOOM));
            cameraSettled();
        }
    }

    /** The device's best last fix, as the fused provider picks it, or null. */
    Location lastFix() {
        return FusedLocationProvider.bestLastFix(
                (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE));
    }

    PointF toScreen(LatLng position) {
        float worldSize = worldSize();
        double dx = worldX(position.longitude) - worldX(mTarget.longitude);
        // The shorter way round the world.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(position.latitude) - worldY(mTarget.latitude);
        return new PointF((float) (centreX() + dx), (float) (centreY() + dy));
    }

    LatLng fromScreen(float x, float y) {
        return fromWorld(worldX(mTarget.longitude) + (x - centreX()), worldY(mTarget.latitude) + (y - centreY()));
    }

    /** Pixels of the world's width at the current zoom. */
    private float worldSize() {
        return (float) (TILE_DP * density() * Math.pow(2, mZoom));
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private LatLng fromWorld(double x, double y) {
        double size = worldSize();
        double wrappedX = ((x % size) + size) % size;
        double clampedY = Math.max(0, Math.min(size, y));
        double longitude = wrappedX / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY / size))));
        return new LatLng(latitude, longitude);
    }

    private float centreX() {
        return mView.getWidth() / 2f;
    }

    private float centreY() {
        return mView.getHeight() / 2f;
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Returning false lets the map centre on the marker and show its info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Returning false lets the map move the camera to the device's location. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
