/*
 * Drives location tracking through a GoogleApiClient. startUpdates connects the client if needed,
 * and onConnected seeds the last location and requests fused updates. Each fix passes through
 * onLocationChanged to the registered LocationManagerCallbacks and to a local broadcast that other
 * classes listen for. A GPS status listener on the platform LocationManager forwards status events
 * to an optional LocationServiceStatusCallback, but only while isLocationUpdatesOn is set.
 * stopUpdates undoes startUpdates in reverse order: status listener, then fused updates, then the
 * client connection. Callers either share one lazily made instance or build their own with
 * newInstance.
 */
package com.Zallezo.Managers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.arpaul.utilitieslib.PermissionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

/***
 * Wraps the fused location provider and broadcasts location updates.
 * */

public final class ZPLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = ZPLocationManager.class.getSimpleName();
    private static final boolean DEBUG = ZPApplication.isDebugMode();

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static ZPLocationManager sInstance = null;
    /**
     * Desired gap between fixes in milliseconds; the fastest interval, half of it, is the shortest
     * gap this client accepts when fixes arrive sooner.
     */
    private static int UPDATE_INTERVAL_MIN_TIME = 5000;
    private static int FASTEST_UPDATE_INTERVAL = 2500;
    private final LocationRequest mLocationRequest;
    private final GoogleApiClient mGoogleApiClient;
    private final LocationManager mLocationManager;
    private Location mLastLocation;
    private Context mContext;
    private LocationManagerCallbacks mLocationManagerCallbacks;
    private LocationServiceStatusCallback mLocationServiceStatusCallback;
    /**
     * Gates the GPS status listener; set by startLocationUpdates and cleared only when
     * stopLocationUpdates runs on a connected client.
     */
    private boolean isLocationUpdatesOn;
    private GpsStatus.Listener mGpsStatusListener;

    private ZPLocationManager(Context context) {
        this.mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_MIN_TIME);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without location permission on API 23 and above, the listener is built but not
        // registered; startLocationUpdates registers it later if permission has been granted by
        // then.
        if (Build.VERSION.SDK_INT >= 23 && new PermissionUtils().checkPermission(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
                != PackageManager.PERMISSION_GRANTED) {
            mGpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Events are dropped when no status callback is set or updates are off.
                    if (mLocationServiceStatusCallback == null) return;
                    if (!isLocationUpdatesOn) return;
                    mLocationServiceStatusCallback.onGpsStatusChanged(event);
                }
            };
        } else {
            mLocationManager.addGpsStatusListener(mGpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    if (mLocationServiceStatusCallback == null) return;
                    if (!isLocationUpdatesOn) return;
                    mLocationServiceStatusCallback.onGpsStatusChanged(event);
                }
            });
        }
    }

    @Deprecated
    public static synchronized ZPLocationManager getSharedInstance() {
        // The first caller fixes the context for the shared instance; contexts given to later
        // calls are ignored.
        if (sInstance == null) {
            sInstance = new ZPLocationManager(ZPApplication.getContext());
        }
        return sInstance;
    }

    @Deprecated
    public static synchronized ZPLocationManager getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZPLocationManager(context);
        }
        return sInstance;
    }

    /**
     * Creates an independent instance, separate from the shared one, with its callbacks already
     * set.
     */
    public static ZPLocationManager newInstance(Context context, LocationManagerCallbacks locationManagerCallbacks) {
        ZPLocationManager locationManager = new ZPLocationManager(context);
        locationManager.setLocationManagerCallbacks(locationManagerCallbacks);
        return locationManager;
    }

    public void setLocationManagerCallbacks(LocationManagerCallbacks callbacks) {
        this.mLocationManagerCallbacks = callbacks;
    }

    public void setLocationServiceStatusCallback(LocationServiceStatusCallback callback) {
        this.mLocationServiceStatusCallback = callback;
    }

    public void startUpdates() {
        // When the client is not connected, connect() returns at once, and updates start later
        // from onConnected.
        if (isConnected()) {
            startLocationUpdates();
        } else {
            mGoogleApiClient.connect();
        }
    }

    public void stopUpdates() {
        // The status listener is removed first, so no status events arrive once updates stop.
        mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        stopLocationUpdates();
        disconnectLocationService();
    }

    @Nullable
    public Location getLastKnownLocation() {
        // Null until a live fix arrives or onConnected finds a cached one.
        return mLastLocation;
    }

    public boolean isLocationSourceAvailable() {
        // The fused API throws on a client that isn't connected yet
        if (!isConnected()) {
            return false;
        }
        LocationAvailability availability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
        // A null availability counts as unavailable.
        return availability != null && availability.isLocationAvailable();
    }


    //GPS
    public boolean isGPSEnabled() {
        // Reports whether the provider is enabled in settings, not whether a fix is currently
        // available.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //Network provider
    public boolean isAGPSEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (DEBUG) Log.d(TAG, "Location services connected");
        // Routing the cached fix through onLocationChanged gives listeners and broadcast receivers
        // a location before the first live update.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            onLocationChanged(mLastLocation);
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (DEBUG) Log.d(TAG, "onConnectionSuspended(): " + cause);
        // Causes other than network loss or service disconnection are reported with this generic
        // message.
        Exception ex = new Exception("Error");
        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            ex = new Exception("Network lost");
        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            ex = new Exception("Location services disconnected");
        }
        if (mLocationManagerCallbacks != null) {
            mLocationManagerCallbacks.onConnectionSuspended(mContext, ex);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (DEBUG) Log.d(TAG, "onConnectionFailed(): " + result);
        if (mLocationManagerCallbacks != null) {
            mLocationManagerCallbacks.onConnectionFailed(mContext, result);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (DEBUG) Log.d(TAG, "onLocationChanged: " + location);
        // Stored before notifying, so callbacks that call getLastKnownLocation see this fix.
        mLastLocation = location;
        if (mLocationManagerCallbacks != null) {
            mLocationManagerCallbacks.onCurrentLocationUpdated(mContext, location);
        }
        notifyLocationUpdated(mLastLocation);
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        // Registering here covers the case where the constructor skipped registration for lack of
        // permission.
        if (Build.VERSION.SDK_INT < 23 || new PermissionUtils().checkPermission(mContext, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
                == PackageManager.PERMISSION_GRANTED)
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
        // Set even when the status listener wasn't registered, so the flag tracks fused updates
        // only.
        isLocationUpdatesOn = true;
    }

    private void stopLocationUpdates() {
        // On a disconnected client, removal is skipped and isLocationUpdatesOn keeps its value.
        if (isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            isLocationUpdatesOn = false;
        }
    }

    protected void notifyLocationUpdated(Location location) {
        // This action string must match the filter ZPUserCityFromDeviceLocation registers, or its
        // receiver never fires.
        Intent mIntent = new Intent("com.zallezo.locationupated");
        mIntent.putExtra("location", location);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);

        // The installation record gets the coordinates only while ZPApplication reports this not
        // yet done; once onUserLocationUpdatedToInstallation marks it, later fixes skip this step.
        if (!ZPApplication.isUserLocationUpdatedToInstallation()) {
            ZPUserManagerProvider.getUser().updateInstallation(ZPUserManagerProvider.getUser().getObjectId(), new LatLng(location.getLatitude(), location.getLongitude()));
            ZPApplication.onUserLocationUpdatedToInstallation();
        }
    }

        /**
         * Does nothing when the client is neither connected nor connecting.
         */
        public void disconnectLocationService()
        {
            //disconnect the location service
            if ((mGoogleApiClient!= null) && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
                mGoogleApiClient.disconnect();
                if (DEBUG) Log.d(TAG, "Location client disconnected");
            }
        }

    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mGoogleApiClient.isConnecting();
    }

    /**
     * Implementers receive the manager's context with each event; onCurrentLocationUpdated fires
     * both for the cached fix found on connect and for live updates.
     */
    public interface LocationManagerCallbacks {
        public void onCurrentLocationUpdated(Context context, Location location);

        public void onConnectionFailed(Context context, ConnectionResult connectionResult);

        public void onConnectionSuspended(Context context, Exception ex);
    }

    public interface LocationServiceStatusCallback {
        public void onGpsStatusChanged(int event);
    }

}
