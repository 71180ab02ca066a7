/*
 * Starts a text search near a location, reporting through the listener.
 */
package com.Zallezo.Address;

import com.google.android.gms.maps.model.LatLng;

public interface ZPGeocoderInterface
{
    void geocode(LatLng location, String searchString, ZPGeocodeCompletionListener completionListener);
}
