// Stand-in for Google Maps' MapsInitializer (the Play services app can't run here): the
// stand-in maps load nothing from the services, so there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Always ready: answers {@link ConnectionResult#SUCCESS}. */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
