// Stand-in for Google Maps' OnMapReadyCallback (the Play services app can't run here): told,
// on the main thread, when a map is ready to use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
