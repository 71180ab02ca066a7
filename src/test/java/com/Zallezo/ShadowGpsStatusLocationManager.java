package com.Zallezo;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The app targets SDK 29, and Android blocks GpsStatus listeners only for apps that target 31 or
 * above; Robolectric's LocationManager blocks them by the device's API level alone. This keeps the
 * phone's behaviour for the app's target. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    /** Accepted; the device reports no GPS status events here. */
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
