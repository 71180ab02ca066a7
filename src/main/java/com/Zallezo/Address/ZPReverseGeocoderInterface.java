/*
 * Looks up the address at a location; retryAttempts caps how many requests are made.
 */
package com.Zallezo.Address;

import com.google.android.gms.maps.model.LatLng;

public interface ZPReverseGeocoderInterface
{
    void reverseGeocode(LatLng location, String searchToken, String matchedAddressField, ZPReverseGeocodeCompletionListener completionListener, int retryAttempts);
}
