/*
 * Forward geocode callback; ZPZallezoGeocoder passes null results on request failure.
 */
package com.Zallezo.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface ZPGeocodeCompletionListener
{
    void onGecodingCompleted(LatLng location, String srchString, List<ZPGeocoderResult> results, Exception ex);
}
