// Stand-in for Google Maps' CameraUpdate (the Play services app can't run here): a camera move
// for GoogleMap.moveCamera / animateCamera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
