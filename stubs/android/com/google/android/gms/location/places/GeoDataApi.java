// Stand-in for Google Play services' GeoDataApi (the Play services app can't run here): place
// search and place look-up by id, handed on to android.location.Geocoder.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Place ids are geo URIs of the place's position, {@code geo:<latitude>,<longitude>} (e.g.
 * {@code geo:12.9716,77.5946}): the predictions carry them and {@link #getPlaceById} reads the
 * place back from them. Both work whether or not the client is connected yet.
 */
public interface GeoDataApi {

    /**
     * Geocodes the query with the device's Geocoder; with bounds, the places inside them come
     * first, then the nearest to their centre. The filter may be null.
     */
    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter);

    /** One place per id; an id that is not a geo URI of a position gives a failure status. */
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);
}
