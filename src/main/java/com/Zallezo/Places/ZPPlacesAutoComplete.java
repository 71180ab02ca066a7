/*
 * Fetches place predictions for a text query near a location, reusing earlier results when
 * possible. fetchPredictions reuses the results cached for the same query if the new point is
 * within 100 metres of the point stored with them; otherwise it calls the default geocoder.
 * Successful geocoder responses are cached by query, together with the location the geocoder
 * reports. Such a response is delivered only if its query is still the latest one asked for. The
 * latest delivered results are also indexed by display string, so getPredictionData can turn a
 * chosen suggestion back into its ZPGeocoderResult.
 */
package com.Zallezo.Places;

import android.location.Location;

import com.Zallezo.Address.ZPGeocodeCompletionListener;
import com.Zallezo.Address.ZPGeocoderProvider;
import com.Zallezo.Address.ZPGeocoderResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZPPlacesAutoComplete {

	/**
	 * Latest query passed to fetchPredictions; geocoder responses for any other query are cached
	 * but not delivered.
	 */
	private String mCurrentSearchQuery;
	private HashMap<String, List<ZPGeocoderResult>> mSearchQueryCache = new HashMap<String, List<ZPGeocoderResult>>();
	private HashMap<String, LatLng> mSearchQueryLocationCache = new HashMap<String, LatLng>();
	private HashMap<String, ZPGeocoderResult> mAutoCompletionResultsMap = new HashMap<String, ZPGeocoderResult>();

	public void fetchPredictions(final LatLng latlng, final String query, final OnAutoCompleteResultsCallback callback) {

		mCurrentSearchQuery = query;

		List<ZPGeocoderResult> geocoderResults = mSearchQueryCache.get(query);
		// The geocode callback writes both caches together for the same key, so a non-null result
		// list has a stored location here.
		LatLng formerLatLng = mSearchQueryLocationCache.get(query);

		if (geocoderResults != null) {

			Location formerLocation = new Location("gps");
			Location newLocation = new Location("gps");
			formerLocation.setLatitude(formerLatLng.latitude);
			formerLocation.setLongitude(formerLatLng.longitude);
			newLocation.setLatitude(latlng.latitude);
			newLocation.setLongitude(latlng.longitude);

			float distance = formerLocation.distanceTo(newLocation);

			// distanceTo gives metres: with the same query, a move of 80 m returns cached results
			// at once, while 150 m starts a new request.
			if (distance <= 100) // if new location is less than 100 metres and query is same, then we don't need to fire a new request
			{
				updatePredictionsMap(geocoderResults);
				callback.onAutoCompleteResults(query, geocoderResults, null);
			} else {
				geocode(latlng, query, callback);
			}

		} else {
			geocode(latlng, query, callback);
		}
	}

	private void geocode(final LatLng latlng, final String query, final OnAutoCompleteResultsCallback callback) {
		ZPGeocoderProvider.getDefaultGeocoder().geocode(latlng, query, new ZPGeocodeCompletionListener() {

			@Override
			public void onGecodingCompleted(LatLng latlng, String query, List<ZPGeocoderResult> results, Exception e) {
				if (e == null) {
					mSearchQueryCache.put(query, results);
					mSearchQueryLocationCache.put(query, latlng);
					updatePredictionsMap(results);

					if (mCurrentSearchQuery.equals(query)) {
						callback.onAutoCompleteResults(query, results, null);
					}
				} else {
					// Errors reach the callback even when their query is no longer the current
					// one.
					callback.onAutoCompleteResults(query, null, e);
				}

			}
		});
	}

	/**
	 * Keeps the order of results, one display string each.
	 */
	private List<String> getListOfDisplayNames(List<ZPGeocoderResult> results) {
		List<String> displayNames = new ArrayList<String>();
		for (ZPGeocoderResult r : results) {
			displayNames.add(r.getDisplayString());
		}
		return displayNames;
	}

	/**
	 * Entries that share a display string keep the later result.
	 */
	private void updatePredictionsMap(List<ZPGeocoderResult> results) {
		reset(); // clear old predictions
		for (ZPGeocoderResult r : results) {
			mAutoCompletionResultsMap.put(r.getDisplayString(), r);
		}
	}

	/**
	 * Returns null for a name that is not in the last delivered result set.
	 */
	public ZPGeocoderResult getPredictionData(String displayName) {
		return mAutoCompletionResultsMap.get(displayName);
	}

	public void reset() {
		mAutoCompletionResultsMap.clear();
	}

	public interface OnAutoCompleteResultsCallback {
		public void onAutoCompleteResults(String query, List<ZPGeocoderResult> results, Exception error);
	}

}
