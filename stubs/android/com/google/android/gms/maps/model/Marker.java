// Stand-in for Google Maps' Marker (the Play services app can't run here): a marker on the
// stand-in map, drawn at its position with its image.
package com.google.android.gms.maps.model;

/**
 * Made by GoogleMap.addMarker. It has no title or snippet, so its info window is empty.
 */
public final class Marker {

    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;

    /** Stand-in wiring: the map makes markers from the options given to addMarker. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set in MarkerOptions");
        }
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Null for the default marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** The info window shows the title and snippet; this marker has neither, so nothing shows. */
    public void showInfoWindow() {
    }
}
