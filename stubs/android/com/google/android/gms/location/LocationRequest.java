// Stand-in for Google Play services' LocationRequest (the Play services app can't run here):
// the interval and priority of a fused location request.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Package-visible for the fused provider, which reads them. */
    long mInterval = 3600000L;
    long mFastestInterval = 600000L;
    int mPriority = 102;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + mPriority + ", interval=" + mInterval
                + "ms, fastestInterval=" + mFastestInterval + "ms]";
    }
}
