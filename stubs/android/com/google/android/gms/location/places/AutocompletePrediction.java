// Stand-in for Google Play services' AutocompletePrediction (the Play services app can't run
// here): one place found for a search text, with the id that getPlaceById resolves.
package com.google.android.gms.location.places;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mDescription;

    AutocompletePrediction(String placeId, String description) {
        mPlaceId = placeId;
        mDescription = description;
    }

    /** A geo URI, {@code geo:<latitude>,<longitude>}. */
    public String getPlaceId() {
        return mPlaceId;
    }

    /** The place's address, its lines joined by ", ". */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
