// Stand-in for the Places service inside Google Play services (the Play services app can't run
// here): searches hand on to the device's android.location.Geocoder; place ids are geo URIs of
// the found positions, so looking one up again needs no service.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Look-ups run on a worker thread; their callbacks come on the main thread (PendingResult).
 * Place id: {@code geo:<latitude>,<longitude>} with the plain decimal forms of the doubles.
 */
final class GeocoderGeoData implements GeoDataApi {

    private static final String GEO_SCHEME = "geo:";
    private static final int STATUS_ERROR = 13;
    private static final int STATUS_NOT_FOUND = 9011;
    /** Predictions handed out per search; the Geocoder is asked for more, to rank them. */
    private static final int MAX_PREDICTIONS = 5;
    private static final int MAX_GEOCODER_RESULTS = 10;
    private static final long GEOCODER_TIMEOUT_SECONDS = 30;

    private static final ExecutorService sWorker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GeoDataApi");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The filter argument is ignored here, whereas the Places API limits predictions to the place
     * types the filter names.
     */
    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        final Context context = client.getContext();
        return new Lookup<AutocompletePredictionBuffer>() {
            @Override
            AutocompletePredictionBuffer compute() throws IOException {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.trim())) {
                    for (Address address : rank(geocode(context, query.trim()), bounds)) {
                        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                        predictions.add(new AutocompletePrediction(toPlaceId(position), describe(address)));
                        if (predictions.size() == MAX_PREDICTIONS) {
                            break;
                        }
                    }
                }
                return new AutocompletePredictionBuffer(new Status(0, null), predictions);
            }

            @Override
            protected AutocompletePredictionBuffer createFailedResult(Status status) {
                return new AutocompletePredictionBuffer(status, Collections.<AutocompletePrediction>emptyList());
            }
        }.start();
    }

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new Lookup<PlaceBuffer>() {
            @Override
            PlaceBuffer compute() {
                if (placeIds == null || placeIds.length == 0) {
                    return createFailedResult(new Status(STATUS_NOT_FOUND, "No place id given"));
                }
                List<Place> places = new ArrayList<>();
                for (String placeId : placeIds) {
                    LatLng position = fromPlaceId(placeId);
                    if (position == null) {
                        return createFailedResult(new Status(STATUS_NOT_FOUND, "Unknown place id: " + placeId));
                    }
                    // Each place holds only its id and the position read back from that id,
                    // whereas the Places API answers with the place's details, such as its name
                    // and address, from the service.
                    places.add(new Place(placeId, position));
                }
                return new PlaceBuffer(new Status(0, null), places);
            }

            @Override
            protected PlaceBuffer createFailedResult(Status status) {
                return new PlaceBuffer(status, Collections.<Place>emptyList());
            }
        }.start();
    }

    static String toPlaceId(LatLng position) {
        return GEO_SCHEME + BigDecimal.valueOf(position.latitude).toPlainString() + ","
                + BigDecimal.valueOf(position.longitude).toPlainString();
    }

    /** The position a place id names, or null when it names none. */
    static LatLng fromPlaceId(String placeId) {
        if (placeId == null || !placeId.startsWith(GEO_SCHEME)) {
            return null;
        }
        String[] parts = placeId.substring(GEO_SCHEME.length()).split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(parts[0]);
            double longitude = Double.parseDouble(parts[1]);
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return null;
            }
            return new LatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Addresses with a position for the text, as the device's Geocoder finds them. */
    private static List<Address> geocode(Context context, String query) throws IOException {
        if (!Geocoder.isPresent()) {
            throw new IOException("No geocoder on this device");
        }
        Geocoder geocoder = new Geocoder(context);
        List<Address> found;
        if (Build.VERSION.SDK_INT >= 33) {
            final List<Address> answer = new ArrayList<>();
            final String[] error = new String[1];
            final CountDownLatch done = new CountDownLatch(1);
            geocoder.getFromLocationName(query, MAX_GEOCODER_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    answer.addAll(addresses);
                    done.countDown();
                }

                @Override
                public void onError(String errorMessage) {
                    error[0] = errorMessage == null ? "Geocoder failed" : errorMessage;
                    done.countDown();
                }
            });
            try {
                if (!done.await(GEOCODER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new IOException("Geocoder timed out");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
            if (error[0] != null) {
                throw new IOException(error[0]);
            }
            found = answer;
        } else {
            found = geocoder.getFromLocationName(query, MAX_GEOCODER_RESULTS);
        }
        List<Address> located = new ArrayList<>();
        if (found != null) {
            for (Address address : found) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    located.add(address);
                }
            }
        }
        return located;
    }

    /** With bounds: the addresses inside them first, then by distance from their centre. */
    private static List<Address> rank(List<Address> addresses, LatLngBounds bounds) {
        if (bounds == null) {
            return addresses;
        }
        final LatLngBounds area = bounds;
        final double centreLat = (area.southwest.latitude + area.northeast.latitude) / 2;
        final double centreLng = (area.southwest.longitude + area.northeast.longitude) / 2;
        List<Address> ranked = new ArrayList<>(addresses);
        Collections.sort(ranked, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                boolean aInside = inside(area, a), bInside = inside(area, b);
                if (aInside != bInside) {
                    return aInside ? -1 : 1;
                }
                return Float.compare(distance(a), distance(b));
            }

            private float distance(Address address) {
                float[] result = new float[1];
                Location.distanceBetween(centreLat, centreLng, address.getLatitude(), address.getLongitude(), result);
                return result[0];
            }
        });
        return ranked;
    }

    private static boolean inside(LatLngBounds bounds, Address address) {
        double lat = address.getLatitude();
        double lng = address.getLongitude();
        boolean inLng = bounds.southwest.longitude <= bounds.northeast.longitude
                ? lng >= bounds.southwest.longitude && lng <= bounds.northeast.longitude
                : lng >= bounds.southwest.longitude || lng <= bounds.northeast.longitude;
        return lat >= bounds.southwest.latitude && lat <= bounds.northeast.latitude && inLng;
    }

    /** The address lines joined by ", ", else its feature name, else its position. */
    private static String describe(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (!TextUtils.isEmpty(address.getAddressLine(i))) {
                lines.add(address.getAddressLine(i));
            }
        }
        if (!lines.isEmpty()) {
            return TextUtils.join(", ", lines);
        }
        if (!TextUtils.isEmpty(address.getFeatureName())) {
            return address.getFeatureName();
        }
        return address.getLatitude() + ", " + address.getLongitude();
    }

    /** A look-up computed on the worker thread; a failure becomes a result with its status. */
    private abstract static class Lookup<R extends Result> extends PendingResult<R> {

        abstract R compute() throws IOException;

        Lookup<R> start() {
            sWorker.execute(new Runnable() {
                @Override
                public void run() {
                    R result;
                    try {
                        result = compute();
                    } catch (IOException | RuntimeException e) {
                        result = createFailedResult(new Status(STATUS_ERROR, String.valueOf(e.getMessage())));
                    }
                    setResult(result);
                }
            });
            return this;
        }
    }
}
