/*
 * Shows the estimated travel time and distance to a destination zallezo and hands the trip to a
 * maps app. onCreate reads the destination and starts location updates. The first location
 * broadcast stops them and fetches time and distance from the device position, unless a source
 * zallezo was already picked. Picking a source, by dialog or by a result with request code 10,
 * replaces sourceZallezoModel and fetches again. The OK button runs navigate, which reads the
 * shared source, location and timeDistance fields, reports the trip through
 * doPostNavigationTransaction and finishes, or leaves that to the browser dialog when no maps
 * activity starts.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Datastore.ZPDataStoreProvider;
import com.Zallezo.Core.Server.Google.ZPGoogleApi;
import com.Zallezo.Dialog.ZPSelectZallezoDialog;
import com.Zallezo.Managers.ServerInterfaces.ZPServerCallback;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPTimeDistance;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a starting point, then opens a maps app to navigate to the zallezo passed in
 * the "zallezoModel" extra. The device location is the default source until a source zallezo is
 * chosen.
 */
public class ZPNavigationSelection extends ZPPostLoginActivity implements View.OnClickListener, ZPActivityInterface,
        ZPSelectZallezoDialog.OnSourceZallezoSelectedListener {

    /**
     * Destination, read from the "zallezoModel" extra in onCreate; the title, every fetch,
     * navigate and the report all dereference it.
     */
    ZPZallezoModel zallezoModel;
    /**
     * Null means the device location is the source; it is set by onSourceZallezoSelected or
     * onActivityResult and is never cleared.
     */
    ZPZallezoModel sourceZallezoModel = null;
    /**
     * Result of the latest fetch, set or reset by each callback; while it is null,
     * doPostNavigationTransaction sends nothing.
     */
    ZPTimeDistance timeDistance = null;
    /**
     * First location fix; once it is set, onLocalBroadcast ignores further location broadcasts.
     */
    Location currentLocation = null;
    /**
     * Held so that onPause can dismiss the browser prompt and onResume can show it again.
     */
    private AlertDialog mOpenBrowserDialog;

    /**
     * onCreate sets this to false when only one zallezo code exists, so tapping the "from" area then
     * opens no picker.
     */
    boolean sourceSelectable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.zp_navigation_selection, this);
        // Fixes arrive as local broadcasts handled in onLocalBroadcast.
        startLocationUpdates();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Stays visible until the first time/distance callback hides it.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        zallezoModel = getIntent().getParcelableExtra("zallezoModel");

        // The title is the navigate_to string, a space, then the destination title.
        String strTitle = new StringBuilder(getString(R.string.navigate_to)).append(" ").append(zallezoModel.getTitle()).toString();

        TextView tvTitle = (TextView) findViewById(R.id.header_text);
        tvTitle.setText( strTitle);
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.from_tappable_area).setOnClickListener(this);

        // get all zallezo codes to decide whether a source can be selected
        List<String> allZallezoCodes = ZPZallezoManager.getSharedInstance().getAllZallezoCodes();

        // with a single zallezo there is no other source to choose from
        if(allZallezoCodes != null && allZallezoCodes.size() == 1){
            // Hiding the arrow shows that the row can't be tapped; onClick checks
            // sourceSelectable.
            findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
            sourceSelectable = false;
        }
    }

    @Override
    public void onLocalBroadcast(Intent intent) {
        // Only the first broadcast with this action is used; a null action or an already stored
        // location returns early.
        if (intent.getAction() == null || !intent.getAction().equals("com.zallezo.locationupated") || currentLocation != null)
            return;

        // One fix is enough, so updates stop here.
        stopLocationUpdates();

        Bundle bundle = intent.getExtras();
        currentLocation = (Location) bundle.get("location");
        // A source chosen before the fix arrives keeps its own estimate, which this fix does not
        // overwrite.
        if (sourceZallezoModel == null)
            loadTimeDistance(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    zallezoModel.getLocation());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                navigate();
                break;
            case R.id.from_tappable_area:
                if(sourceSelectable) {
                    // The chosen code comes back through onSourceZallezoSelected.
                    ZPSelectZallezoDialog.newInstance(zallezoModel.getZallezoCode())
                            .show(getSupportFragmentManager(), "zallezo_selection_dialog");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSourceZallezoSelected(String strSrcZallezoCode) {
        // Looks the model up by code in the default data store; the from label and the estimate
        // then follow it.
        sourceZallezoModel = ZPDataStoreProvider.getDefaultDataStore().getZallezoModel(this, strSrcZallezoCode);
        final TextView tvFrom = (TextView) findViewById(R.id.from_location);
        tvFrom.setText(sourceZallezoModel.getTitle());
        loadTimeDistance(sourceZallezoModel.getLocation(), zallezoModel.getLocation());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 returns a source zallezo. It replaces the source the same way
        // onSourceZallezoSelected does.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            sourceZallezoModel = data.getParcelableExtra("zallezoModel");
            final TextView tvFrom = (TextView) findViewById(R.id.from_location);
            tvFrom.setText(sourceZallezoModel.getTitle());

            loadTimeDistance(sourceZallezoModel.getLocation(), zallezoModel.getLocation());
        }
    }

    /**
     * Shows the progress view and asks ZPGoogleApi for the route between the two points; the
     * callback fills the distance and time views. Each call's callback writes timeDistance, so
     * when requests overlap, the one answered last decides what navigate reports.
     */
    protected void loadTimeDistance(LatLng curr, LatLng dest) {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ZPServerCallback callback = new ZPServerCallback() {
            @Override
            public void onRequestCompleted(JSONObject jsonObject, Exception error) {
                // Hidden whatever the outcome.
                findViewById(R.id.progress).setVisibility(View.GONE);

                ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
                String distance;
                String time;

                // The error argument is not read; only a null jsonObject selects the dash fallback
                // for both values.
                if (jsonObject != null) {
                    timeDistance = new ZPTimeDistance(jsonObject);

                    distance = timeDistance.getDistanceText();
                    // A response without a distance or time text still shows "-" in that view.
                    if (distance == null)
                        distance = "-";

                    time = timeDistance.getTimeText();
                    if (time == null)
                        time = "-";

                } else {
                    timeDistance = null;
                    distance = "-";
                    time = "-";
                }

                ZPUtils.setText(contentView, R.id.distance, distance);
                ZPUtils.setText(contentView, R.id.time, time);
            }
        };

        ZPGoogleApi.getSharedInstance().fetchTimeDistance(this, curr, dest, callback);
    }

    /**
     * With a source zallezo, a maps URL carrying both saddr and daddr is used. Otherwise the
     * navigation scheme starts from the device's own position. The intent is pinned to the Google
     * Maps activity; if that does not resolve, a geo: URI is tried on the same component.
     */
    protected void navigate() {
        LatLng dest = zallezoModel.getLocation();
        LatLng src = null;
        final String uri;
        if (sourceZallezoModel != null) {
            src = sourceZallezoModel.getLocation();
            uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    src.latitude, src.longitude, dest.latitude, dest.longitude);
        } else {
            // Example: destination 13.0,77.5 gives google.navigation:q=13.000000,77.500000, and
            // the maps app starts from its own fix.
            uri = String.format(Locale.US, "google.navigation:q=%f,%f", dest.latitude, dest.longitude);
        }
        // Cleared only when the maps activity can't be started; the browser dialog then reports
        // and finishes instead.
        boolean success = true;
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));
        // With the component pinned, startActivity throws ActivityNotFoundException when that app
        // is missing, which leads to the browser dialog.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");

        try {
            PackageManager packageManager = ZPApplication.getContext().getPackageManager();
            // Null when the pinned activity does not accept this intent.
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName != null) {
                startActivity(intent);
            } else {
                // The geo URI keeps the same component and carries only the destination.
                Uri contentUri = Uri.parse(String.format(Locale.US, "geo:%f,%f", dest.latitude, dest.longitude));
                intent.setData(contentUri);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            success = false;
            // If maps is not installed, display this dialog

            intent.setComponent(null);
            // The component was cleared just above, so Open lets any app that handles the http URL
            // show it. Cancel only closes the dialog, and the screen stays open.
            mOpenBrowserDialog = new AlertDialog.Builder(this).setTitle("Zallezo")
                    .setMessage("Google maps not installed. Do you want to open in browser?").setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The browser URL prefers the chosen source zallezo, then the device
                            // location. With neither, only the destination is sent.
                            LatLng src = null;
                            // Example: with no source zallezo and a fix at 12.5,77.25, the URL
                            // gets saddr=12.500000,77.250000.
                            if (sourceZallezoModel == null) {
                                if (currentLocation != null){
                                    src = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                }
                            } else {
                                src = sourceZallezoModel.getLocation();
                            }

                            String uri;
                            if (src != null)
                                uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                                        src.latitude, src.longitude, dest.latitude, dest.longitude);
                            else
                                uri = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f",
                                        dest.latitude, dest.longitude);

                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                            // Same report and finish as the success path.
                            doPostNavigationTransaction();
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            mOpenBrowserDialog.show();
        }

        // Reached after either startActivity call returns without throwing.
        if (success) {
            doPostNavigationTransaction();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The else belongs to the inner if. A showing dialog is dismissed but kept for onResume,
        // while one already closed by its buttons is dropped so it won't come back.
        if (mOpenBrowserDialog != null)
            if (mOpenBrowserDialog.isShowing())
                mOpenBrowserDialog.dismiss();
            else
                mOpenBrowserDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings back a dialog dismissed in onPause.
        if (mOpenBrowserDialog != null)
            mOpenBrowserDialog.show();
    }

    /**
     * Reports the navigation only when time/distance was fetched. The source is the source zallezo
     * code, or the device "lat,lng", or "," when neither is known.
     */
    private void doPostNavigationTransaction() {
        if (timeDistance != null) {
            try {
                JSONObject obj = new JSONObject();

                // Source
                if (sourceZallezoModel == null) {
                    String sourceStr = ",";
                    if (currentLocation != null) {
                        // Example: a fix at 12.5,77.25 gives "12.500000,77.250000".
                        sourceStr = String.format(Locale.US, "%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude());

                    }
                    obj.put("source", sourceStr);
                } else {
                    obj.put("source", sourceZallezoModel.getZallezoCode());
                }

                // Dest
                obj.put("dest", zallezoModel.getZallezoCode());

                // Distance + time
                if (timeDistance != null) {
                    // Added only when the fetched data is present.
                    JSONObject timeDistObj = timeDistance.getData();
                    if (timeDistObj != null) {
                        obj.put("timedist", timeDistObj);
                    }
                }

                //get transaction id from intent
                int iActionId = 9;

                // An "action" extra replaces the default id 9.
                if (null != getIntent() && getIntent().hasExtra("action"))
                    iActionId = getIntent().getIntExtra("action", 9);

                // The transaction is keyed by the destination code and carries source, dest and,
                // when present, timedist.
                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(zallezoModel.getZallezoCode(),
                        iActionId, null, obj, this);
            } catch (JSONException e) {
                // On a JSON error nothing is sent, and the screen still finishes.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getActionId() {
        // With hasAppMenuEntry returning false, the base setupSideMenu builds no drawer for this
        // screen.
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }
}
