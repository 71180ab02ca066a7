// Stand-in for Google Maps' UiSettings (the Play services app can't run here): which controls
// the stand-in map view shows.
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView mView;
    boolean mZoomControlsEnabled = true;
    boolean mMyLocationButtonEnabled = true;

    UiSettings(MapView view) {
        mView = view;
    }

    /** The zoom buttons (the view with id 1). */
    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        mView.updateControls();
    }

    /** The my-location button (id 2), shown while my-location is enabled on the map. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
        mView.updateControls();
    }

    /** The stand-in map never rotates, so there is no rotate gesture to switch. */
    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
