/*
 * Reverse geocode callback; the shown implementation passes either an address or an exception.
 */
package com.Zallezo.Address;

import com.google.android.gms.maps.model.LatLng;

public interface ZPReverseGeocodeCompletionListener
{
    void onReverseGeocodingCompleted(LatLng location, ZPAddress address, Exception ex);
}
