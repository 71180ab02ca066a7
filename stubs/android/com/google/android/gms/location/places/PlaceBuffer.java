// Stand-in for Google Play services' PlaceBuffer (the Play services app can't run here): the
// places of one look-up by id; a successful status means at least one place.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer implements Result {

    private final Status mStatus;
    private final List<Place> mPlaces;

    PlaceBuffer(Status status, List<Place> places) {
        mStatus = status;
        mPlaces = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Place get(int index) {
        return mPlaces.get(index);
    }

    /** Empties the buffer; optional. */
    public void release() {
        mPlaces.clear();
    }
}
