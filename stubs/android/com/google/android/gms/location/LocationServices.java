// Stand-in for Google Play services' LocationServices (the Play services app can't run here):
// the location API token and the fused location provider, which hands on to LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();

    private LocationServices() {
    }
}
