// Stand-in for Google Play services' Place (the Play services app can't run here): a place
// read back from its id, with its position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final String mId;
    private final LatLng mLatLng;

    Place(String id, LatLng latLng) {
        mId = id;
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public String toString() {
        return "Place{" + mId + "}";
    }
}
