// Stand-in for the fused location provider inside Google Play services (the Play services app
// can't run here): fixes come from the device's android.location.LocationManager providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * High-accuracy requests listen to every provider of the device but the passive one; others to
 * the network provider when there is one. Callbacks run on the main thread, each with its own
 * copy of the fix. Without location permission nothing is delivered.
 */
public final class FusedLocationProvider implements FusedLocationProviderApi {

    private static final String TAG = "FusedLocationProvider";
    private static final int STATUS_NOT_CONNECTED = 4;
    /** A fix this much newer than another wins even when it is less accurate. */
    private static final long NEWER_WINS_MS = 2 * 60 * 1000L;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Registrations per client while it is connected. Main thread only. */
    private final Map<GoogleApiClient, Map<LocationListener, Registration>> mRegistrations = new HashMap<>();

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        // Reads the last fixes whether or not the client is connected, unlike Play services, which
        // throws IllegalStateException for a client that is not connected.
        Location best = bestLastFix(locationManager(client));
        return best == null ? null : new Location(best);
    }

    @Override
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        boolean available = false;
        for (String provider : lm.getProviders(true)) {
            available |= !LocationManager.PASSIVE_PROVIDER.equals(provider);
        }
        return new LocationAvailability(available);
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        if (!client.isConnected()) {
            // A client that is not connected gives a failed status here, unlike Play services,
            // which throws IllegalStateException ("GoogleApiClient is not connected yet.").
            return done(new Status(STATUS_NOT_CONNECTED, "GoogleApiClient is not connected yet."));
        }
        Map<LocationListener, Registration> registrations = mRegistrations.get(client);
        if (registrations == null) {
            registrations = new HashMap<>();
            mRegistrations.put(client, registrations);
            client.addDisconnectHook(new Runnable() {
                @Override
                public void run() {
                    Map<LocationListener, Registration> dropped = mRegistrations.remove(client);
                    if (dropped != null) {
                        for (Registration registration : dropped.values()) {
                            registration.stop();
                        }
                    }
                }
            });
        }
        Registration previous = registrations.remove(listener);
        if (previous != null) {
            previous.stop();
        }
        final Registration registration = new Registration(locationManager(client), listener);
        registrations.put(listener, registration);
        registration.start(request);
        // The first fix comes promptly when the device already has one.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Location last = bestLastFix(registration.mLocationManager);
                if (last != null) {
                    registration.deliver(last);
                }
            }
        });
        return done(new Status(0, null));
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Map<LocationListener, Registration> registrations = mRegistrations.get(client);
        Registration registration = registrations == null ? null : registrations.remove(listener);
        if (registration != null) {
            registration.stop();
        }
        return done(new Status(0, null));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last fix of all providers; of fixes close in time, the most accurate. The map's
     * my-location also uses it.
     */
    public static Location bestLastFix(LocationManager lm) {
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location fix;
            try {
                fix = lm.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (fix != null && (best == null || isBetter(fix, best))) {
                best = fix;
            }
        }
        return best;
    }

    private static boolean isBetter(Location fix, Location best) {
        long newer = fix.getTime() - best.getTime();
        if (newer > NEWER_WINS_MS) {
            return true;
        }
        if (newer < -NEWER_WINS_MS) {
            return false;
        }
        float accuracy = fix.hasAccuracy() ? fix.getAccuracy() : Float.MAX_VALUE;
        float bestAccuracy = best.hasAccuracy() ? best.getAccuracy() : Float.MAX_VALUE;
        return accuracy < bestAccuracy || (accuracy == bestAccuracy && newer > 0);
    }

    private static PendingResult<Status> done(final Status status) {
        return new PendingResult<Status>() {
            {
                setResult(status);
            }

            @Override
            protected Status createFailedResult(Status failure) {
                return failure;
            }
        };
    }

    /** One listener's request: a platform listener on each provider it uses. */
    private static final class Registration {
        final LocationManager mLocationManager;
        private final LocationListener mListener;
        private final List<android.location.LocationListener> mPlatformListeners = new ArrayList<>();
        private boolean mActive = true;

        Registration(LocationManager locationManager, LocationListener listener) {
            mLocationManager = locationManager;
            mListener = listener;
        }

        void start(LocationRequest request) {
            List<String> providers = new ArrayList<>();
            List<String> all = mLocationManager.getAllProviders();
            if (request.mPriority != LocationRequest.PRIORITY_HIGH_ACCURACY
                    && all.contains(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            } else {
                for (String provider : all) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        providers.add(provider);
                    }
                }
            }
            for (String provider : providers) {
                android.location.LocationListener platformListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        deliver(location);
                    }
                };
                try {
                    // Only the request's interval is passed on, with no minimum distance. Its
                    // fastest interval is never read here, unlike the fused provider, which
                    // delivers fixes no faster than that interval.
                    mLocationManager.requestLocationUpdates(provider, request.mInterval, 0f,
                            platformListener, Looper.getMainLooper());
                    mPlatformListeners.add(platformListener);
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "No updates from " + provider + ": " + e);
                }
            }
        }

        void deliver(Location location) {
            if (mActive) {
                mListener.onLocationChanged(new Location(location));
            }
        }

        void stop() {
            mActive = false;
            for (android.location.LocationListener platformListener : mPlatformListeners) {
                mLocationManager.removeUpdates(platformListener);
            }
            mPlatformListeners.clear();
        }
    }
}
