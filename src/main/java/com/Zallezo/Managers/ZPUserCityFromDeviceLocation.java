/*
 * Resolves the user's city from the device location. find uses the shared ZPLocationManager's last
 * fix if it has one; otherwise it listens for that manager's local location broadcast and starts
 * updates. The fix is reverse geocoded, and sendResult stops updates, unregisters the receiver and
 * hands the city to the callback. mContext and mCallback are set by find and read by the receiver
 * and by sendResult, so find must run before any result can be delivered.
 */
package com.Zallezo.Managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPGeocoderProvider;
import com.Zallezo.Address.ZPReverseGeocodeCompletionListener;
import com.google.android.gms.maps.model.LatLng;

public class ZPUserCityFromDeviceLocation {

    private Context mContext;
    private ZPGetUserCityCallback mCallback;


    /**
     * Starts updates with no callback set, so broadcasts are received but ignored until find
     * supplies one.
     */
    public void prefetchLocation(Context context) {
        startLocationUpdates(context);
    }

    public void find(Context context, ZPGetUserCityCallback callback) {
        mContext = context;
        mCallback = callback;
        //Check for null last known location
        Location lastKnownLocation = ZPLocationManager.getSharedInstance().getLastKnownLocation();
        if (lastKnownLocation != null) {
            reverseGeoCodeAndSendResult(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        } else {
            startLocationUpdates(mContext);
        }
    }

    public void stopFind(Context context) {
        stopLocationUpdates(context);
        // Clearing the callback keeps a geocode already in flight from reporting.
        mCallback = null;
    }

    private void startLocationUpdates(Context context) {
        // Unregistering first leaves at most one registration of this receiver however often this
        // runs.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLocalBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("com.zallezo.locationupated"));
        ZPLocationManager.getSharedInstance().startUpdates();
    }

    private void stopLocationUpdates(Context context) {
        ZPLocationManager.getSharedInstance().stopUpdates();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLocalBroadcastReceiver);
    }

    private void reverseGeoCodeAndSendResult(LatLng location) {
        ZPGeocoderProvider.getDefaultReverseGeocoder().reverseGeocode(location, null, null, new ZPReverseGeocodeCompletionListener() {
            @Override
            public void onReverseGeocodingCompleted(LatLng location, ZPAddress address, Exception ex) {
                // A missing address or city reports (null, null, ex), where ex may itself be null.
                if (address == null || address.getCity() == null) {
                    sendResult(null, null, ex);
                } else {
                    sendResult(address.getCity(), address, ex);
                }
            }
        }, 1);
    }

    private void sendResult(String city, ZPAddress address, Exception ex) {
        // Updates stop after every result, whether or not a city was found.
        stopLocationUpdates(mContext);
        if(mCallback != null) {
            mCallback.onUserCityCalculated(city, address, ex);
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.zallezo.locationupated")) {
                Log.d("finduser", "Got lock");
                final Location location = (Location) intent.getExtras().get("location");
                if(mCallback != null) {
                    reverseGeoCodeAndSendResult(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    };

    public interface ZPGetUserCityCallback {
        public void onUserCityCalculated(String city, ZPAddress address, Exception ex);
    }
}
