// Stand-in for Google Play services' ConnectionResult (the Play services app can't run here):
// the result codes of the availability check in GooglePlayServicesUtil.
package com.google.android.gms.common;

/**
 * Codes of the Play services availability check. The app compares with {@link #SUCCESS}.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
