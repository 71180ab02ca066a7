// Stand-in for Google Play services' FusedLocationProviderApi (the Play services app can't run
// here): fused location, handed on to the device's android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    /** The device's best last fix (a copy), or null. */
    Location getLastLocation(GoogleApiClient client);

    LocationAvailability getLocationAvailability(GoogleApiClient client);

    /**
     * Registers the listener for the client (asking again replaces the registration). A known
     * fix is posted at once, then each fix the device reports. Does nothing on a client that is
     * not connected.
     */
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener);

    /** The listener gets no further call, not even one already queued. */
    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
