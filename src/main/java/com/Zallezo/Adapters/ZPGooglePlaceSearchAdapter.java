/*
 * Supplies place suggestions to an AutoCompleteTextView. The filter from getFilter calls
 * getAutocomplete on its worker thread. That sends the typed text, the current bounds and the
 * place filter to the Places GeoDataApi and waits for the answer. publishResults then replaces
 * mResultList, which getCount and getItem read instead of the ArrayAdapter's own storage. The
 * caller owns and connects the API client.
 */
package com.Zallezo.Adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.Zallezo.Common.ZPApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions for an AutoCompleteTextView. Each typed text is looked up through the Places
 * autocomplete, biased to the bounds, on the filter's worker thread. Nothing is found while the
 * API client is not connected.
 */
public class ZPGooglePlaceSearchAdapter extends ArrayAdapter<ZPGooglePlaceSearchAdapter.PlaceAutocomplete>
        implements Filterable {

    private static final String TAG = "ZPGooglePlaceSearch";
    /**
     * Read once when the class loads, so it is false if loading happens before
     * ZPApplication.onCreate has set the context.
     */
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    /**
     * Caps the blocking wait in getAutocomplete so a stalled look-up can't hold the filter thread
     * indefinitely.
     */
    private static final long PREDICTIONS_TIMEOUT_SECONDS = 60;

    /**
     * Replaced as a whole by publishResults, never changed in place. Items added through
     * ArrayAdapter's add would not be shown, because getCount and getItem read only this list.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    /**
     * One suggestion: the place id for the place look-up and the text the list shows.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }

    public ZPGooglePlaceSearchAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                      LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * Used from the next filtering call on. Suggestions already shown keep the old bias.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter around this adapter's shared state.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as for a cleared field, leaves the count at 0, which
                // publishResults treats as no suggestions.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> found = getAutocomplete(constraint);
                    if (found != null) {
                        results.values = found;
                        results.count = found.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A failed look-up or an empty answer also counts as 0, so old suggestions are
                // dropped rather than kept.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The picked suggestion's description is the text put into the field.
                return resultValue instanceof PlaceAutocomplete
                        ? ((PlaceAutocomplete) resultValue).description
                        : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Blocks until the predictions arrive, so it runs on the filter's thread. Null when the client
     * is not connected or the look-up fails.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // Returning null empties the list through publishResults, so an unconnected client shows
        // no suggestions.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            if (DEBUG) Log.d(TAG, "Google API client is not connected");
            return null;
        }

        PendingResult<AutocompletePredictionBuffer> pending = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);
        // On timeout, the buffer returned carries a non-success status and takes the failure
        // branch below.
        AutocompletePredictionBuffer predictions = pending.await(PREDICTIONS_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        if (!predictions.getStatus().isSuccess()) {
            if (DEBUG) Log.d(TAG, "Place predictions failed: " + predictions.getStatus());
            // The prediction buffer must be released on every path, or its data stays held.
            predictions.release();
            return null;
        }

        // The id and description are copied out because the predictions are backed by the buffer
        // released below.
        ArrayList<PlaceAutocomplete> resultList = new ArrayList<>(predictions.getCount());
        for (AutocompletePrediction prediction : predictions) {
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
        }
        predictions.release();
        return resultList;
    }
}
