/*
 * Reverse geocodes a Location on the IntentService worker thread and reports the outcome to a
 * ResultReceiver. Both the receiver and the location come from intent extras.
 * Geocoder.getFromLocation is asked for up to five addresses. Failures send code 1 with a message
 * from string resources. Success sends code 0 with the first address's lines joined by the line
 * separator, its area, city and first line, and the whole list serialised to JSON with Gson.
 */
package com.Zallezo.Services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.Zallezo.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZPGoogleReverseGeoIntentService extends IntentService {

    /**
     * Has 23 characters, within the log tag length android.util.Log enforced before API level 26;
     * it also names the worker thread.
     */
    private static final String TAG = "ZPGoogleReverseGeoInten";

    /**
     * Set from each intent before anything is delivered, because deliverResultToReceiver sends
     * through this field.
     */
    protected ResultReceiver resultReceiver;

    public ZPGoogleReverseGeoIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        resultReceiver = intent.getParcelableExtra("com.Zallezo.RECEIVER");

        // Without a receiver no result can be reported, so the intent is dropped after logging.
        if (resultReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        Location location = intent.getParcelableExtra("com.Zallezo.LOCATION_DATA_EXTRA");
        if (location == null) {
            errorMessage = getString(R.string.no_location_data_provided);
            Log.wtf(TAG, errorMessage);
            deliverResultToReceiver(1, errorMessage, null, null);
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            Log.e(TAG, "onHandleIntent: Requested LatLng : "+location.getLatitude()+", "+location.getLongitude() );
            // Geocoder throws IOException when its backend or network is unavailable and
            // IllegalArgumentException for out-of-range latitude or longitude, each handled below.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
        } catch (IOException ioException) {
            errorMessage = getString(R.string.service_not_available);
            Log.e(TAG, errorMessage, ioException);
            deliverResultToReceiver(1, errorMessage, null, null);
            return;
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". Latitude = " + location.getLatitude() + ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
            deliverResultToReceiver(1, errorMessage, null, null);
            return;
        }
        // A caught exception has already sent its result and returned, so this block runs only
        // after the lookup itself completed.
        if (addresses == null || addresses.size() == 0) {
            // A failed lookup has already returned, so this picks the message for a lookup that
            // found nothing.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverResultToReceiver(1, errorMessage, null, null);
        } else {
            Log.e(TAG, "onHandleIntent: "+addresses.toString());
            Gson gson = new Gson();
            String addressesString = gson.toJson(addresses);
            Log.e(TAG, "onHandleIntent: Address : "+addressesString );
            Address address = addresses.get(0);
            address.getMaxAddressLineIndex();
            for (int d=0;d<addresses.size();d++)
            {
                Log.e(TAG, "onHandleIntent: mAddressLine : "+d+" "+addresses.get(d).getMaxAddressLineIndex());

            }
            ArrayList<String> addressFragments = new ArrayList<String>();

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            deliverResultToReceiver(0,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments), address, addressesString);
        }
    }

    /**
     * Every call sends the message; the address fields and JSON list are added only on success,
     * and any exception while building or sending is printed and not rethrown.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address, String addressList) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("com.Zallezo.RESULT_DATA_KEY", message);
            if (address != null) {
                bundle.putString("com.Zallezo.LOCATION_DATA_AREA", address.getSubLocality());
                bundle.putString("com.Zallezo.LOCATION_DATA_CITY", address.getLocality());
                bundle.putString("com.Zallezo.LOCATION_DATA_STREET", address.getAddressLine(0));
                bundle.putString("com.Zallezo.ADDRESSES_LIST", addressList);
            }
            resultReceiver.send(resultCode, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
