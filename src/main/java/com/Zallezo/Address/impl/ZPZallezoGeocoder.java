/*
 * Sends an autocomplete request with the search text and the caller's coordinates, then turns the
 * reply's recommendations into ZPGeocoderResult objects tagged with the reply's search token. All
 * result handling runs inside the HTTP client's callback, and the listener gets the original
 * location and search string back so it can match results to its query. The HTTP client is fetched
 * once at construction and reused for every call.
 */
package com.Zallezo.Address.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.Zallezo.Address.ZPGeocodeCompletionListener;
import com.Zallezo.Address.ZPGeocoderInterface;
import com.Zallezo.Address.ZPGeocoderResult;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPJSONHandler;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpApiClientInterface;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPZallezoGeocoder implements ZPGeocoderInterface
{
    private ZPHttpApiClientInterface mHttpClient = null;
    private static final String sAutocompleteRoute = "/geo/autocomplete";

    public ZPZallezoGeocoder()
    {
        mHttpClient = ZPHttpClientProvider.getHttpClient();
    }

    public void geocode(final LatLng location, final String searchString, final ZPGeocodeCompletionListener completionListener)
    {
        final Context context = ZPApplication.getContext();

        // location must not be null, since its coordinates are read while this map is built.
        HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("search_string", searchString);
            put("latitude", location.latitude);
            put("longitude", location.longitude);
        }};

        mHttpClient.get(context, sAutocompleteRoute, params, new ZPRequestCompletedCallback()
        {
            @Override
            public void onSuccess(@NonNull Object response, @NonNull HashMap<String, Object> requestData)
            {
                ZPJSONHandler jsonHandler = new ZPJSONHandler((JSONObject) response);
                String srchStr = jsonHandler.getString("search_string");
                // In that case the listener is not called at all, so a caller waiting for this
                // query gets no callback.
                if(!srchStr.equalsIgnoreCase(searchString))
                {
                    // Ignore responses that belong to a different search string
                    return;
                }

                String searchToken = jsonHandler.getString("search_token");
                JSONArray recommendations = jsonHandler.getJSONArray("recommendations");
                // A reply without recommendations is treated as an empty list, so the listener
                // still hears back, with no results and no error.
                if(recommendations == null)
                {
                    recommendations = new JSONArray();
                }

                List<ZPGeocoderResult> geocodingResults = new ArrayList<>();

                try
                {
                    for(int i = 0, len = recommendations.length(); i < len; i++)
                    {
                        // Entries missing a required field come back null from newInstance and are
                        // skipped, so one bad entry does not drop the rest. Example: three entries
                        // where the second lacks zoom_level give a list of two.
                        ZPGeocoderResult result = ZPGeocoderResult.newInstance(recommendations.getJSONObject(i));
                        if(result != null)
                        {
                            result.setSearchToken(searchToken);
                            geocodingResults.add(result);
                        }
                    }

                    completionListener.onGecodingCompleted(location, searchString, geocodingResults, null);
                }
                catch(JSONException ex)
                {
                    // getJSONObject throws when an entry is not an object; the listener then gets
                    // the results gathered before it together with the wrapped exception.
                    ex.printStackTrace();

                    completionListener.onGecodingCompleted(location, searchString, geocodingResults, new ZPException(ex));
                }
            }

            @Override
            public void onFailure(@NonNull ZPException error, @NonNull HashMap<String, Object> requestData)
            {
                // On a transport failure the results list is null rather than empty.
                completionListener.onGecodingCompleted(location, searchString, null, error);
            }
        });
    }
}
