// Stand-in for Google Play services' Places (the Play services app can't run here): the Places
// API token and the place look-ups, which hand on to android.location.Geocoder.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api<Void> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeocoderGeoData();

    private Places() {
    }
}
