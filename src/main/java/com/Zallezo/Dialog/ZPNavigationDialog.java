/*
 * A fragment that shows the travel distance and time to zallezoModel and then starts navigation to
 * it. The source is either the first device fix, taken once from the fused location client or from
 * a local broadcast, or a saved code picked through SingleZallezoDialog or
 * onSourceZallezoSelected. The picker's rows come from the data-store loader. Every change of
 * source calls requestTimeDistance, whose callback writes the results into the container. The OK
 * button launches a Maps intent, with a geo: URI or a browser link as fallbacks, then records a
 * transaction and asks the host to close the fragment.
 */
package com.Zallezo.Dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.Activities.ZPActivityInterface;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.Google.ZPGoogleApi;
import com.Zallezo.Managers.ServerInterfaces.ZPServerCallback;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPTimeDistance;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Model.ZallezoDirection;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows travel time and distance to zallezoModel and opens navigation to it. The starting point is a
 * chosen saved code if there is one, otherwise the device location. The host context must
 * implement OnDismissListener.
 */
public class ZPNavigationDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, ZPActivityInterface,
        ZPSelectZallezoDialog.OnSourceZallezoSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static String TAG = "ZPNavigationDialog";
    /**
     * Same id as ZPSelectZallezoDialog. Each fragment has its own LoaderManager, so the two do not
     * clash.
     */
    private static int ZIPPRS_LOADER = 123;
    /**
     * zallezoModel is the destination and is read from the arguments in onCreate. While
     * sourceZallezoModel stays null, the device location is the source.
     */
    ZPZallezoModel zallezoModel, sourceZallezoModel = null;
    /**
     * The last successful time/distance result, or null when none has arrived or the request
     * failed. doPostNavigationTransaction records nothing while it is null.
     */
    ZPTimeDistance timeDistance = null;
    /**
     * Rows from the loader. The same list object is cleared and refilled on each load and is
     * handed to the picker.
     */
    private ArrayList<ZallezoDirection> data;
    private TextView header_text;
    private ProgressBar progress;
    private Button ok_button;
    private RelativeLayout from_tappable_area;
    private TextView from_location;

    /**
     * Kept so that onLoadFinished can push rows that arrive after the picker has been opened.
     */
    private SingleZallezoDialog zallezoDialog;

    private AlertDialog mOpenBrowserDialog;

    /**
     * The container passed to onCreateView. Distance and time are written into it by id, and a tap
     * on it closes the fragment.
     */
    private ViewGroup vg;
    private OnDismissListener dismissListener;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Makes sure only one location request is made per connection. onStop resets it only when no
     * fix has arrived yet, so a restart tries again.
     */
    boolean locationRequested;
    /**
     * Holds the first fix. Once it is set, later broadcasts are ignored.
     */
    Location currentLocation = null;
    /**
     * Becomes false when exactly one saved code exists, which turns off the source picker.
     */
    boolean canSelectSource = true;

    /**
     * The model travels as a Parcelable in the arguments. Create through this method, because
     * onViewCreated reads zallezoModel's title.
     */
    public static ZPNavigationDialog newInstance(ZPZallezoModel zallezoModel) {

        ZPNavigationDialog navigationDialog = new ZPNavigationDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelable("zallezoModel", zallezoModel);
        navigationDialog.setArguments(bundle);

        return navigationDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            zallezoModel = getArguments().getParcelable("zallezoModel");
        }

        // Starts loading the saved codes; each result arrives in onLoadFinished.
        getLoaderManager().initLoader(ZIPPRS_LOADER, null, this);

        // The client is built only once and is connected and disconnected in onStart and onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .addApi(Places.GEO_DATA_API)
                    .build();

        }
    }

    // The client takes its one-shot fix while the overlay is shown, as the create screen's does.
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        // Example: stopped before any fix arrives, the flag goes back to false and onConnected
        // asks again after the next onStart; once a fix is held, no further request is made.
        if (currentLocation == null) locationRequested = false;
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vg = container;

        return inflater.inflate(R.layout.dialog_navigate_select, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header_text = (TextView) view.findViewById(R.id.header_text);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        ok_button = (Button) view.findViewById(R.id.ok_button);
        from_tappable_area = (RelativeLayout) view.findViewById(R.id.from_tappable_area);
        from_location = (TextView) view.findViewById(R.id.from_location);

        // closeFrag only notifies the host through OnDismissListener; closing the fragment is left
        // to the host.
        vg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked");
                closeFrag();
            }
        });
        String navigateTo = new StringBuilder(getString(R.string.navigate_to))
                .append(" ")
                .append(zallezoModel.getTitle())
                .toString();
        header_text.setText(navigateTo);
        ok_button.setOnClickListener(this);
        from_tappable_area.setOnClickListener(this);

        List<String> myZallezoCodes = ZPZallezoManager.getSharedInstance().getAllZallezoCodes();
        // With exactly one code, the arrow is hidden and picking is disabled. A null list, zero
        // codes or two or more codes leave picking on.
        if (myZallezoCodes != null && myZallezoCodes.size() == 1) {
            view.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
            canSelectSource = false;
        }
    }

    @Override
    public void onLocalBroadcast(Intent bundle) {

        // Only this action string is handled; every other broadcast is ignored.
        if (bundle.getAction() != null && bundle.getAction().equals("com.zallezo.locationupated")) {
            if (currentLocation != null) return;
            currentLocation = (Location) bundle.getExtras().get("location");
            // A source the user has already picked takes priority over the device fix, so the time
            // and distance are not refetched from the device position.
            if (sourceZallezoModel == null)
                requestTimeDistance(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                        zallezoModel.getLocation());
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ok_button:

                navigate();

                break;

            case R.id.from_tappable_area:

                if (canSelectSource) {
                    // data is still null if the loader has not finished; the picker then takes the
                    // rows later through refreshData from onLoadFinished.
                    zallezoDialog = SingleZallezoDialog.newInstance("", data);

                    zallezoDialog.setOnSelectedListener(new SingleZallezoDialog.OnSelectedListener() {
                        @Override
                        public void onSelect(int pos) {
                            // pos indexes data in the same order the picker's rows were built, and
                            // the model is looked up again by that row's code.
                            sourceZallezoModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(getActivity(), data.get(pos).zallezoCode);
                            from_location.setText(sourceZallezoModel.getTitle());
                            requestTimeDistance(sourceZallezoModel.getLocation(), zallezoModel.getLocation());
                        }
                    });
                    zallezoDialog.show(getActivity().getSupportFragmentManager(), "zallezo_selection_dialog");
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ZPDataStoreProvider.getDefaultDataStore().getLoader(getActivity(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // An empty or null cursor leaves data and the picker as they were.
        if (cursor != null && cursor.moveToFirst()) {

            // The list is cleared in place rather than replaced, so the same object is refilled
            // and then passed to the picker.
            if (data == null) {
                data = new ArrayList<>();
            } else {
                data.clear();
            }

            do {
                ZallezoDirection dir = new ZallezoDirection();
                // Column 2 holds the title and column 1 the code, the same mapping
                // ZPSelectZallezoDialog uses.
                dir.title = cursor.getString(2);
                dir.zallezoCode = cursor.getString(1);
                data.add(dir);

            } while (cursor.moveToNext());

            if (zallezoDialog != null) {
                zallezoDialog.refreshData(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public int getActionId() {
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    /**
     * Same effect as a pick in SingleZallezoDialog, but the code arrives directly instead of as a
     * row index.
     */
    @Override
    public void onSourceZallezoSelected(String zallezoCode) {
        sourceZallezoModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(getActivity(), zallezoCode);
        from_location.setText(sourceZallezoModel.getTitle());
        requestTimeDistance(sourceZallezoModel.getLocation(), zallezoModel.getLocation());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a fix only the first time the client connects; the flag blocks reconnects from
        // asking again.
        if (!locationRequested) {
            locationRequested = true;
            createLocationRequest();
            requestLocationUpdate();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

        Log.e(TAG, "onLocationChanged: Accuracy : " + location.getAccuracy());

        currentLocation = location;

        // Updates are removed after the first callback, which makes the request a one-shot fix.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        // The fix is used as the source only while no saved code has been picked.
        if (sourceZallezoModel == null)
            requestTimeDistance(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    zallezoModel.getLocation());
    }

    public void requestLocationUpdate() {
        Log.d(TAG, "requestLocationUpdate() called");
        // Does nothing while the client is disconnected; onConnected calls it again once the
        // connection is up.
        if (mGoogleApiClient.isConnected()) {
            Log.d(TAG, "requestLocationUpdate: " + mGoogleApiClient.isConnected());
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Intervals of zero together with high accuracy ask for a fix as soon as one can be had.
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void requestTimeDistance(LatLng source, LatLng dest) {

        ZPGoogleApi.getSharedInstance().fetchTimeDistance(getActivity(), source, dest, new ZPServerCallback() {
            @Override
            public void onRequestCompleted(JSONObject data, Exception e) {
                // The spinner is hidden whether the request succeeded or failed.
                progress.setVisibility(View.GONE);
                if (data != null) {
                    timeDistance = new ZPTimeDistance(data);
                    String distance = timeDistance.getDistanceText();
                    // A missing distance or time is shown as "-" instead of staying blank.
                    if (distance == null) distance = "-";
                    String time = timeDistance.getTimeText();
                    if (time == null) time = "-";
                    ZPUtils.setText(vg, R.id.distance, distance);
                    ZPUtils.setText(vg, R.id.time, time);
                } else {
                    // A failed request clears the earlier result, so a transaction is never
                    // recorded with time/distance data from an older source.
                    timeDistance = null;
                    ZPUtils.setText(vg, R.id.distance, "-");
                    ZPUtils.setText(vg, R.id.time, "-");
                }
            }
        });
    }

    protected void navigate() {
        LatLng dest = zallezoModel.getLocation(), source;
        String url;

        // With a picked source, a Maps URL carries both points. Without one, google.navigation
        // starts directions from the device position, e.g. dest 12.5,77.25 gives
        // "google.navigation:q=12.500000,77.250000", since %f writes six decimals and Locale.US
        // keeps a dot separator.
        if (sourceZallezoModel != null) {
            source = sourceZallezoModel.getLocation();
            url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", source.latitude,
                    source.longitude, dest.latitude, dest.longitude);
        } else {
            url = String.format(Locale.US, "google.navigation:q=%f,%f", dest.latitude, dest.longitude);
        }
        boolean transactionCompleted = true;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is aimed explicitly at the Maps activity, so only that app can handle it.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        try {
            // If nothing resolves, the data is switched to a geo: URI while the intent is still
            // aimed at the same component; a failed start ends up in the catch block.
            if (intent.resolveActivity(ZPApplication.getContext().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                String geoURI = String.format(Locale.US, "geo:%f,%f", dest.latitude, dest.longitude);
                intent.setData(Uri.parse(geoURI));
                startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            // Dropping the component lets the browser URL open in any app that handles it.
            intent.setComponent(null);
            // Recording the transaction and closing are left to the Open button, so Cancel leaves
            // the fragment open and records nothing.
            transactionCompleted = false;
            mOpenBrowserDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Pinpoint")
                    .setMessage("Google maps not installed. Do you want to open in browser?")
                    .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The source is the picked code's location first, then the device fix.
                            // With neither, the URL carries only the destination.
                            LatLng source = null;
                            if (sourceZallezoModel == null) {
                                if (currentLocation != null) {
                                    source = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                }
                            } else {
                                source = sourceZallezoModel.getLocation();
                            }

                            String url;
                            if (source != null) {
                                url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", source.latitude,
                                        source.longitude, dest.latitude, dest.longitude);
                            } else {
                                url = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", dest.latitude, dest.longitude);
                            }

                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                            // This repeats the two steps that a direct launch runs at the end of
                            // navigate.
                            doPostNavigationTransaction();
                            closeFrag();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            mOpenBrowserDialog.show();
        }

        if (transactionCompleted) {
            doPostNavigationTransaction();
            closeFrag();
        }
    }

    private void doPostNavigationTransaction() {

        // Nothing is recorded until a time/distance result exists.
        if (timeDistance != null) {
            try {
                JSONObject payload = new JSONObject();
                if (sourceZallezoModel == null) {
                    // With no picked source, the device position is sent as "lat,lng", e.g.
                    // "12.500000,77.250000", or as "," when there is no fix either.
                    String source = "";
                    if (currentLocation != null) {
                        source = String.format(Locale.US, "%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());
                    } else {
                        source = ",";
                    }
                    payload.put("source", source);
                } else {
                    // A picked source is sent by its code, not by its coordinates.
                    payload.put("source", sourceZallezoModel.getZallezoCode());
                }

                payload.put("dest", zallezoModel.getZallezoCode());

                if (timeDistance != null) {
                    JSONObject timedistance = timeDistance.getData();
                    if (timedistance != null) {
                        payload.put("timedist", timedistance);
                    }
                }
                // The payload is passed with the destination's code, 0 and null; a JSON error only
                // prints its trace and records nothing.
                ZPTransactions.getSharedInstance()
                        .handleActionWithZallezoCode(zallezoModel.getZallezoCode(),
                                0,
                                null,
                                payload,
                                getActivity());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * interface to listen for dismiss event
     */
    public interface OnDismissListener {

        void onDismiss();
    }

    /**
     * Does nothing when no listener is stored.
     */
    private void closeFrag() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host context does not implement
        // OnDismissListener.
        dismissListener = ((OnDismissListener) context);
    }
}
