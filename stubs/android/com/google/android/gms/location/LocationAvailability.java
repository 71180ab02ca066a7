// Stand-in for Google Play services' LocationAvailability (the Play services app can't run
// here): whether the device has a location provider switched on.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
