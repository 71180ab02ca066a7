// Stand-in for Google Play services' fused LocationListener (the Play services app can't run
// here): receives the fixes that the fused location stand-in takes from LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
