// Stand-in for Google Maps' BitmapDescriptorFactory (the Play services app can't run here):
// makes marker images; needs no prior initialisation.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
