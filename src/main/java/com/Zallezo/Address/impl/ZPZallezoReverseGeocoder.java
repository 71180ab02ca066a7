/*
 * Asks the server for the address at a point, optionally passing the search token and matched
 * field from an earlier autocomplete result, and parses the reply with the default address parser.
 * A reply without an address and a failed request are both retried by calling reverseGeocode again
 * with one fewer attempt, so the listener only hears the final outcome. Each retry is a new
 * request on the same HTTP client.
 */
package com.Zallezo.Address.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPAddressParserInterface;
import com.Zallezo.Address.ZPAddressParserProvider;
import com.Zallezo.Address.ZPReverseGeocodeCompletionListener;
import com.Zallezo.Address.ZPReverseGeocoderInterface;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpApiClientInterface;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONObject;

public class ZPZallezoReverseGeocoder implements ZPReverseGeocoderInterface
{
    private static final String REVERSE_GEOCODE_URL = "/geo/reverseGeocode";
    private ZPHttpApiClientInterface mHttpClient = null;

    public ZPZallezoReverseGeocoder()
    {
        mHttpClient = ZPHttpClientProvider.getHttpClient();
    }

    public void reverseGeocode(final LatLng location, final String searchToken, final String matchedAddressField,
                               final ZPReverseGeocodeCompletionListener completionListener, final int retryAttempts)
    {
        final Context context = ZPApplication.getContext();

        // A null token or field is left out of the request entirely rather than sent empty.
        HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("latitude", location.latitude);
            put("longitude", location.longitude);
            if(searchToken != null)
            {
                put("search_token", searchToken);
            }

            if(matchedAddressField != null)
            {
                put("matched_address_field", matchedAddressField);
            }
        }};

        mHttpClient.get(context, REVERSE_GEOCODE_URL, params, new ZPRequestCompletedCallback()
        {
            @Override
            public void onSuccess(@NonNull Object response, @NonNull HashMap<String, Object> requestData)
            {
                JSONObject jsonResponse = (JSONObject)response;
                ZPAddressParserInterface addressParser = ZPAddressParserProvider.getDefaultParser();

                ZPAddress address = addressParser.parse(jsonResponse);
                // Example: retryAttempts 3 allows up to three requests, and after the third reply
                // without an address the listener gets "Unable to fetch". A value of 1, 0 or below
                // makes a single request with no retry.
                if(address == null)
                {
                    // Retry while attempts remain
                    if(retryAttempts > 1)
                    {
                        reverseGeocode(location, searchToken, matchedAddressField, completionListener, retryAttempts - 1);
                    }
                    else
                    {
                        completionListener.onReverseGeocodingCompleted(location, null, new Exception("Unable to fetch"));
                    }
                }
                else
                {
                    completionListener.onReverseGeocodingCompleted(location, address, null);
                }
            }

            @Override
            public void onFailure(@NonNull ZPException error, @NonNull HashMap<String, Object> requestData)
            {
                // Transport failures use the same countdown as replies without an address, and the
                // last failure's error is passed on unchanged.
                if(retryAttempts > 1)
                {
                    reverseGeocode(location, searchToken, matchedAddressField, completionListener, retryAttempts - 1);
                }
                else
                {
                    completionListener.onReverseGeocodingCompleted(location, null, error);
                }
            }
        });
    }
}
