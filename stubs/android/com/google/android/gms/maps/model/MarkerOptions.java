// Stand-in for Google Maps' MarkerOptions (the Play services app can't run here): the position
// and image of a marker to add to the map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Null for the default marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
