/*
 * Runs a two-step flow: the user picks a point on a map, then fills in an address, and the result
 * creates, updates or returns a zallezo model. onCreate wires the search box, the prediction list
 * and the buttons. initMapLogic then builds a map-logic object, chosen by the intent action, and a
 * map fragment, and links the two. The logic reports back through the MapLogicOutput callbacks
 * here to show address entry, progress, validation outcomes and results. Screen state lives in the
 * fragment back stack: the map entry sits at the bottom and address entry may be pushed above it.
 * getCurrentFragment reads the top entry to decide what each click means.
 */
package com.Zallezo.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Address.ZPGeocoderResult;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Dialog.ZPServicekUnavailableDialog;
import com.Zallezo.Fragments.ZPAddressEntryFragment;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Maps.ZPMapControllerInterface;
import com.Zallezo.Maps.ZPMapEventsListener;
import com.Zallezo.Maps.ZPMapFragmentProvider;
import com.Zallezo.Maps.ZPMapLogicInterface;
import com.Zallezo.Maps.ZPMapLogicProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single screen for creating, updating or collecting info for a zallezo. The user picks a point on
 * the map, then fills in the address. The intent action selects the map logic and what happens on
 * success.
 */
public class ZPCreateZallezoActivity extends ZPPostLoginActivity
        implements View.OnClickListener, ZPActivityInterface,
        ZPAddressEntryFragment.OnAddressEntryFragmentInteractionListener, ZPMapLogicInterface.MapLogicOutput {


    private static final String TAG = "ZPCreateZallezoActivity";
    private static final boolean DEBUG = ZPApplication.isDebugMode();
    /**
     * Set true in onPostResume and false in onStop. A type 2 unavailable dialog is only opened
     * while this is true.
     */
    private boolean isVisibleToUser;
public static final String ZP_ACTION_CREATE_ZALLEZO = "com.zallezo.action.create";
    public static final String ZP_ACTION_UPDATE_ZALLEZO = "com.zallezo.action.update";
    public static final String ZP_ACTION_CREATE_ZALLEZO_WITH_CODE = "com.zallezo.action.createwithcode";
    public static final String ZP_ACTION_COLLECT_INFO = "com.zallezo.action.collectinfo";
    /**
     * Request code handed to the Play services error dialog built in PlayServicesErrorDialog.
     */
    private static final int REQUEST_RESOLVE_LOCATION_CLIENT = 123;
    /**
     * Intent action, checked in onCreate to be neither null nor empty. It picks the map-logic type
     * in initMapLogic and decides in shouldCreateZallezo whether anything is created.
     */
    private String mAction;
    /**
     * Kept after showing so later status changes can test its type and whether it is still
     * showing, and dismiss it.
     */
    private ZPServicekUnavailableDialog mServicekUnavailableDialog;
    /**
     * Built in initMapLogic from the action and model. Every search, click, lifecycle call and
     * confirmation goes through it, so it must exist before any listener fires.
     */
    private ZPMapLogicInterface mMapLogicInterface;
    private View mSearchView;
    private ListView mPredictionsListView;
    private ProgressDialog mProgressDlg;
    private AutoCompleteTextView mSearchQueryView;
    private View mSaveButton;
    private View mRevGeoLayout;
    /**
     * Starts empty. Its contents are replaced whenever the map logic delivers results in
     * didFetchGeoSearchResults.
     */
    private SearchResultsAdapter mSearchResultsAdapter;
    /**
     * Reset to false by dismissDialog when a PlayServicesErrorDialog closes.
     */
    private boolean isResolvingError = false;
    private boolean mShownWifiStateDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the content view first, so every findViewById below can resolve.
        super.initActivity(savedInstanceState, R.layout.zp_activity_create_zallezo, this);
        mAction = getIntent().getAction();
        // TextUtils.isEmpty covers both null and "", so a launch with no action fails at once.
        if (TextUtils.isEmpty(mAction)) {
            throw new RuntimeException("This activity must be launched with a valid action");
        }

        findViewById(R.id.next_button).setOnClickListener(this);

        mSearchView = findViewById(R.id.search_box);
        mPredictionsListView = (ListView) findViewById(R.id.predictions);
        mSearchQueryView = (AutoCompleteTextView) findViewById(R.id.search_text);

        final ImageView clearTextButton = (ImageView) findViewById(R.id.clear_text);
        clearTextButton.setOnClickListener(this);

        // The adapter and the list share one list instance; clear and addAll on the adapter
        // refresh the rows.
        mSearchResultsAdapter = new SearchResultsAdapter(this, new ArrayList<ZPGeocoderResult>());
        mPredictionsListView.setAdapter(mSearchResultsAdapter);

        // Every edit, including clearing to empty, is sent to geocode. For example, typing "a"
        // shows the clear button and the predictions list and calls geocode("a"). Deleting back to
        // empty hides both and still calls geocode("").
        mSearchQueryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() != 0) {
                    clearTextButton.setVisibility(View.VISIBLE);
                    mPredictionsListView.setVisibility(View.VISIBLE);
                } else {
                    clearTextButton.setVisibility(View.INVISIBLE);
                    mPredictionsListView.setVisibility(View.GONE);
                }
                mMapLogicInterface.geocode(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The search key first acts like a tap on the top prediction, when one is visible. If the
        // logic then holds a geocoded result, it confirms it with an empty string and hides the
        // keyboard. Only IME_ACTION_SEARCH is consumed; other editor actions return false and keep
        // their default handling.
        mSearchQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // getChildAt(0) is the first row on screen and is null before the list has
                    // laid out any rows, so it is checked before performClick.
                    View firstRow = mPredictionsListView.getChildAt(0);
                    if (mSearchResultsAdapter.getCount() > 0 && mPredictionsListView.getVisibility() == View.VISIBLE
                            && firstRow != null) {
                        firstRow.performClick();
                    }

                    if (mMapLogicInterface.getLastGeocodedResult() != null) {
                        mMapLogicInterface.onPredictionItemClicked("");
                        ZPUtils.hideSoftKeyBoard(ZPCreateZallezoActivity.this, mSearchQueryView);
                    }
                    return true;
                }
                return false;
            }
        });
        mRevGeoLayout = findViewById(R.id.revgeo_address_layout);
        mSaveButton = findViewById(R.id.save_button);
        mRevGeoLayout.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);

        if (getIntent().getAction() == null) {
            throw new RuntimeException("Please launch with an action. See class documentation for supported actions");
        }
        // Must run before the user can type, since the text watcher calls into mMapLogicInterface.
        initMapLogic(savedInstanceState);

        // Two entries means the map plus one screen pushed above it. Only an entry named for
        // address entry at index 1 is restored with its toolbar.
        if (savedInstanceState != null && getSupportFragmentManager().getBackStackEntryCount() == 2) {
            if (getSupportFragmentManager().getBackStackEntryAt(1).getName().equals("com.zallezo.frag.addrentry")) {
                // Address entry was on top when the state was saved: restore it.
                ZPAddressEntryFragment addressEntryFragment = (ZPAddressEntryFragment) getSupportFragmentManager().findFragmentByTag("com.zallezo.frag.addrentry");
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                        .replace(R.id.__fragment_container, addressEntryFragment, "com.zallezo.frag.addrentry").commit();
                showSaveButtonMode();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Map logic follows the activity's start and stop, so it only works while the screen is
        // started.
        mMapLogicInterface.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The map logic is resumed here, after the activity's resume has finished, and the screen
        // is then counted as visible.
        mMapLogicInterface.onResume(this);
        isVisibleToUser = true;
    }

    /**
     * True when the top back-stack entry is address entry. showServiceUnavailableDialog uses it to
     * hold back every dialog type except 1 while the user is typing an address.
     */
    private boolean isAddressEntryShown() {
        Fragment frag = getCurrentFragment();
        if (frag instanceof ZPAddressEntryFragment) {
            return true;
        }
        return false;
    }

    /**
     * Called by the map logic when location services change. With state true, an open type 2
     * dialog is closed. With state false, while visible and not finishing, a type 2 dialog is
     * opened unless one is already showing. For example, false then true closes the dialog that
     * the first call opened.
     */
    @Override
    public void onLocationServicesStatusChanged(boolean state) {

        if (isFinishing()) {
            return;
        }
        if (state && mServicekUnavailableDialog != null && mServicekUnavailableDialog.getType() == 2
                && mServicekUnavailableDialog.isShowing()) {
            mServicekUnavailableDialog.dismiss();
            return;
        }

        if (!state && !isFinishing() && isVisibleToUser) {
            if (mServicekUnavailableDialog == null
                    || (mServicekUnavailableDialog != null && !mServicekUnavailableDialog.isShowing())) {
                showServiceUnavailableDialog(2);
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapLogicInterface.onStop(this);
        isVisibleToUser = false;
    }

    /**
     * Called from PlayServicesErrorDialog.onDismiss so the error-resolving flag is cleared once
     * the Play services dialog closes.
     */
    private void dismissDialog() {
        isResolvingError = false;
    }

    @Override
    public void showServiceUnavailableDialog(int type) {
        if (isFinishing()) {
            return;
        }
        if (type != 1) {
            if (isAddressEntryShown()) {
                return;
            }
        }

        if (mServicekUnavailableDialog != null && mServicekUnavailableDialog.isShowing()) {
            return;
        }

        mServicekUnavailableDialog = ZPServicekUnavailableDialog.newInstance(type);
        mServicekUnavailableDialog.show(getSupportFragmentManager(), "unavailable_dialog_" + type);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The next button, the reverse-geocoded address row and the save button share the same two
        // actions; the top fragment decides which one runs. With the map on top, the chosen point
        // is confirmed. With address entry on top, the title and address go to the logic only when
        // every mandatory field is filled in.
        switch (id) {
            case R.id.next_button:
            case R.id.revgeo_address_layout:

                // Each fragment is added with its back-stack name as its tag, so comparing
                // getTag() against those names identifies the top screen.
                if (getCurrentFragment().getTag().equals("com.zallezo.frag.mapselection")) {
                    ZPUtils.hideSoftKeyBoard(this, mSearchQueryView);
                    onLocationConfirmed();

                } else if (getCurrentFragment().getTag().equals("com.zallezo.frag.addrentry")) {
                    ZPAddressEntryFragment addressEntryFrag = (ZPAddressEntryFragment) getCurrentFragment();
                    if (addressEntryFrag.checkAndHighlightMandatoryFields()) {
                        mMapLogicInterface.onAddressConfirmed(getApplicationContext(), addressEntryFrag.getTitle(), addressEntryFrag.getFilledAddress());
                    }
                }
                break;

            case R.id.save_button:
                if (getCurrentFragment().getTag().equals("com.zallezo.frag.addrentry")) {
                    ZPAddressEntryFragment addressEntryFrag = (ZPAddressEntryFragment) getCurrentFragment();
                    if (addressEntryFrag.checkAndHighlightMandatoryFields()) {
                        mMapLogicInterface.onAddressConfirmed(getApplicationContext(), addressEntryFrag.getTitle(), addressEntryFrag.getFilledAddress());
                    }

                } else if (getCurrentFragment().getTag().equals("com.zallezo.frag.mapselection")) {
                    ZPUtils.hideSoftKeyBoard(this, mSearchQueryView);
                    onLocationConfirmed();
                }
                break;

            case R.id.clear_text:
                // Setting empty text fires the text watcher, which hides the clear button and the
                // predictions and geocodes "".
                mSearchQueryView.setText("");
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // One entry means only the map is left. Popping it would leave an empty container, so the
        // activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();

            // After popping address entry the map is back on top, so the search box and address
            // row return in place of the save button.
            if (getCurrentFragment().getTag().equals("com.zallezo.frag.mapselection")) {
                showSearchMode();
            }
        }
    }

    /**
     * Builds the map logic and links it with the map fragment in both directions: the fragment
     * sends map events to the logic, and the logic drives the fragment. Create and collect-info
     * use map-logic type 1; every other action uses type 2.
     */
    protected void initMapLogic(Bundle savedInstanceState) {

        ZPMapControllerInterface mapFragment;
        ZPZallezoModel zallezoModel;
        int mapLogicType;
        if (mAction.equals(ZPCreateZallezoActivity.ZP_ACTION_CREATE_ZALLEZO) ||
                mAction.equals(ZPCreateZallezoActivity.ZP_ACTION_COLLECT_INFO)) {
            mapLogicType = 1;
        } else {
            mapLogicType = 2;
        }

        if (savedInstanceState == null) {
            // On a fresh start the model comes from the "zallezoModel" intent extra.
            zallezoModel = getIntent().getParcelableExtra("zallezoModel");
            mMapLogicInterface = ZPMapLogicProvider.getDefaultMapLogic(mapLogicType, zallezoModel, this);
            mapFragment = ZPMapFragmentProvider.getMapFragment();
            mapFragment.setMapEventListener((ZPMapEventsListener) mMapLogicInterface);
            mMapLogicInterface.setMapController(mapFragment);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // The map fragment is the bottom back-stack entry, and its name equals its tag so
            // getCurrentFragment can find it.
            fragmentTransaction.replace(R.id.__fragment_container, (Fragment) mapFragment, "com.zallezo.frag.mapselection");
            fragmentTransaction.addToBackStack("com.zallezo.frag.mapselection");
            fragmentTransaction.commit();
        } else {
            // On recreation the map fragment is found by its tag rather than created again. The
            // model comes from the "zallezoModel" key written in onSaveInstanceState.
            mapFragment = (ZPMapControllerInterface) getSupportFragmentManager().findFragmentByTag("com.zallezo.frag.mapselection");
            zallezoModel = savedInstanceState.getParcelable("zallezoModel");
            mMapLogicInterface = ZPMapLogicProvider.getDefaultMapLogic(mapLogicType, zallezoModel, this);
            mapFragment.setMapEventListener((ZPMapEventsListener) mMapLogicInterface);
            mMapLogicInterface.setMapController(mapFragment);
        }
        // Type 2 reads the model's address right away, so those actions need a model that carries
        // an address. The address row shows it before any reverse geocoding.
        if (mapLogicType == 2) {
            String formattedAddress = zallezoModel.getAddress().getFormattedAddress();
            setFormattedAddress(formattedAddress);
        }
    }

    /**
     * Toolbar state while the map is on top: search box and address row shown, save button hidden,
     * predictions collapsed until text is typed.
     */
    void showSearchMode() {
        mSaveButton.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        mRevGeoLayout.setVisibility(View.VISIBLE);
        mPredictionsListView.setVisibility(View.GONE);
    }

    /**
     * Toolbar state while address entry is on top: only the save button is visible.
     */
    void showSaveButtonMode() {
        mSearchView.setVisibility(View.GONE);
        mRevGeoLayout.setVisibility(View.GONE);
        mPredictionsListView.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the fragment whose tag matches the name of the top back-stack entry, so at least
     * one entry must exist.
     */
    protected Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag =
                fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        return frag;
    }

    @Override
    public void onAddressEntryInfoClicked(View view) {
        // Shows the privacy warning from config with an OK button that only closes the dialog.
        showConfirmationDialog(ZPConfig.getSharedInstance().getPrivacyWarning(), getString(R.string.btn_ok), null);
    }

    /**
     * The address row and next button stay disabled while the lookup runs; setFormattedAddress
     * enables them again and hides the busy indicator.
     */
    @Override
    public void willStartReverseGeocoding() {
        setRevGeoAddressLayoutClickable(false);
        findViewById(R.id.rev_geocode_busy_indicator).setVisibility(View.VISIBLE);
    }

    /**
     * Disabling also tints the next button grey with a MULTIPLY filter and puts placeholder text
     * in the address view. Enabling only clears the filter; the caller sets the address text.
     */
    private void setRevGeoAddressLayoutClickable(boolean state) {
        findViewById(R.id.revgeo_address_layout).setEnabled(state);
        findViewById(R.id.next_button).setEnabled(state);
        if (!state) {
            ((Button) findViewById(R.id.next_button)).getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            ((TextView) findViewById(R.id.address)).setText("Updating address...");
        } else {
            ((Button) findViewById(R.id.next_button)).getBackground().setColorFilter(null);
        }
    }

    @Override
    public void showLocationAccuracyWarning(String msg, DialogInterface.OnClickListener clockListener) {
        // Both buttons share one listener, which can tell them apart by the button constant passed
        // as its which argument.
        AlertDialog accuracyWarningDialog = new AlertDialog.Builder(this)
                .setTitle("Zallezo")
                .setMessage(msg)
                .setPositiveButton("Refine", clockListener)
                .setNegativeButton("Continue", clockListener)
                .create();
        accuracyWarningDialog.show();
    }

    /**
     * Also reached from RecheckLocationDialog's Continue button.
     */
    private void onLocationConfirmed() {
        ZPUtils.hideSoftKeyBoard(this, mSearchQueryView);
        mMapLogicInterface.onMapSelectionConfirmed(this.getApplicationContext());
    }

    @Override
    public void showAddressEntry(String zallezoName, ZPAddress addr) {
        if (ZPBuildConfig.isDebugMode()) {
            Toast.makeText(ZPCreateZallezoActivity.this, "Using DEVELOPMENT environment", Toast.LENGTH_SHORT).show();
        }
        FragmentManager fm = getSupportFragmentManager();
        // The new fragment gets the address and name from the map logic, plus a heading text.
        ZPAddressEntryFragment waddress = ZPAddressEntryFragment.newInstance(addr, zallezoName, "Enter complete address");

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Slide-in on enter and slide-out when popped, so Back visibly lowers the form off the
        // map.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.__fragment_container, waddress, "com.zallezo.frag.addrentry");
        // Pushed above the map entry, which makes the back-stack count 2; onCreate restores this
        // state and onBackPressed pops it.
        fragmentTransaction.addToBackStack("com.zallezo.frag.addrentry");
        fragmentTransaction.commit();
        showSaveButtonMode();
    }

    @Override
    public boolean shouldCreateZallezo() {
        // False only for collect-info. The map logic then reports through
        // didCollectZallezoCreationInfo instead of creating anything.
        return !mAction.equals(ZPCreateZallezoActivity.ZP_ACTION_COLLECT_INFO);
    }

    @Override
    public void willValidateZallezo() {
        showProgressDialog("Validating ...");
    }

    @Override
    public void didValidateZallezo(final ZPZallezoModel zallezoModel, String validatonResult, ZPException e) {
        // The progress dialog from willValidateZallezo is closed before any outcome is shown.
        dismissProgressDialog();
        if (e == null) {
            // Final copy for the anonymous Continue listener below.
            final ZPZallezoModel model = zallezoModel;
            switch (validatonResult) {
                case "VALID":
                    mMapLogicInterface.createOrUpdateZallezo(this, zallezoModel);
                    break;
                case "CAN_NOT_DETERMINE":
                    //no difference here with valid for now.
                    mMapLogicInterface.createOrUpdateZallezo(this, zallezoModel);
                    break;
                case "SEMI_VALID":
                    // Refine has no listener, so it only closes the dialog and leaves the user on
                    // the form. Continue goes on with the same model. The dialog cannot be
                    // cancelled, so one of the two must be chosen.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.app_name)
                            .setMessage("The address entered might not correspond to the position pointed on the map. " +
                                    "Please refine the address or location.")
                            .setCancelable(false)
                            .setPositiveButton("Refine", null)
                            .setNegativeButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMapLogicInterface.createOrUpdateZallezo(ZPCreateZallezoActivity.this, model);
                                }
                            });
                    final AlertDialog d = dialog.create();
                    // A dialog shown on a finishing activity has no window to attach to, so it is
                    // skipped then.
                    if (!isFinishing()) {
                        d.show();
                    }
                    break;
                case "INVALID":

                    showConfirmationDialog(
                            "The address entered didn't match with the position pointed on the map. " +
                                    "Please enter the correct address or point to appropriate position.",
                            getResources().getString(R.string.btn_ok), null);
                    break;
            }
        } else {
            if (!isFinishing()) {
                ZPAlertHelper.showError(ZPCreateZallezoActivity.this, e);
            }
        }


    }

    @Override
    public void willCreateZallezo() {
        showProgressDialog("Creating Zallezo ...");
    }

    @Override
    public void didCreateZallezo(ZPZallezoModel zallezoModel, ZPException e) {

        dismissProgressDialog();
        if (e == null) {
            // The new zallezo joins the personal list before the congrats screen opens. Finishing
            // keeps Back from returning here.
            ZPZallezoManager.getSharedInstance().addToPersonal(zallezoModel);
            // The congrats screen is resolved through the activity factory by its key and receives
            // the model under "zallezoModel".
            Intent intent = ZPActivityFactory.createActivityIntent(this, "zipprcongrats");
            intent.putExtra("zallezoModel", zallezoModel);
            startActivity(intent);
            finish();
        } else {
            if (!isFinishing()) {
                ZPAlertHelper.showError(ZPCreateZallezoActivity.this, e);
            }
        }

    }

    @Override
    public void willUpdateZallezo() {
        showProgressDialog("Updating Zallezo...");
    }

    @Override
    public void didUpdateZallezo(ZPZallezoModel zallezoModel, ZPException e) {
        // On success the shared manager's copy is updated and the model goes back to the caller as
        // RESULT_OK under "zallezoModel"; on failure the screen stays open with the error shown.
        dismissProgressDialog();
        if (e == null) {
            ZPZallezoManager.getSharedInstance().update(zallezoModel);
            Intent intent = new Intent();
            intent.putExtra("zallezoModel", zallezoModel);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            if (!isFinishing()) {
                ZPAlertHelper.showError(ZPCreateZallezoActivity.this, e);
            }
        }

    }

    /**
     * Reached for the collect-info action, where shouldCreateZallezo is false. The model is handed
     * back to the caller instead of being created.
     */
    @Override
    public void didCollectZallezoCreationInfo(ZPZallezoModel zallezoModel) {
        Intent intent = new Intent();
        intent.putExtra("zallezoModel", zallezoModel);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void didFetchGeoSearchResults(String input, List<ZPGeocoderResult> results) {
        mSearchResultsAdapter.clear();
        mSearchResultsAdapter.addAll(results);
    }

    @Override
    public void setFormattedAddress(final String formattedAddress) {
        // Undoes willStartReverseGeocoding: controls enabled, busy indicator hidden, address text
        // replaced.
        setRevGeoAddressLayoutClickable(true);
        findViewById(R.id.rev_geocode_busy_indicator).setVisibility(View.GONE);
        final TextView addressTextView = (TextView) findViewById(R.id.address);
        addressTextView.setText(formattedAddress);
    }


    @Override
    public int getActionId() {
        return 0;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onLocalBroadcast(Intent intent) {

    }


    /**
     * Renders geocoder results as prediction rows. A tap on a row selects that result.
     */
    private class SearchResultsAdapter extends ArrayAdapter<ZPGeocoderResult> {
        private Context mContext;

        public SearchResultsAdapter(Context context, List<ZPGeocoderResult> objects) {
            super(context, 0, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // Rows use the platform dropdown item layout, whose text view has id text1.
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            final ZPGeocoderResult result = getItem(position);
            // Primary text followed by the secondary text in small grey, built as HTML and
            // rendered with Html.fromHtml.
            final String text = result.getFormattedPrimaryString() + " <font color=\"#727272\"><small>"
                    + result.getFormattedSecondaryString() + "</small></font>";
            tv.setText(Html.fromHtml(text));
            convertView.setBackgroundResource(R.drawable.background_selector_white);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The logic receives the plain display string; the search field gets the
                    // styled text.
                    mMapLogicInterface.onPredictionItemClicked(result.getDisplayString());
                    // setText fires the text watcher, which shows the predictions list again and
                    // geocodes the new text, so the list is hidden only after this line.
                    mSearchQueryView.setText(Html.fromHtml(text));
                    mPredictionsListView.setVisibility(View.GONE);
                    ZPUtils.hideSoftKeyBoard(ZPCreateZallezoActivity.this, mSearchQueryView);
                }
            });
            return convertView;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("zallezoModel", mMapLogicInterface.getZallezoModel());
    }

    @Override
    public void showProgressDialog(String message) {
        if (mProgressDlg == null) {
            mProgressDlg = ZPUtils.createProgressDialog(this);
        }
        if (mProgressDlg.isShowing()) {
            return;
        }
        if (message != null) {
            mProgressDlg.setMessage(message);
        }
        mProgressDlg.setCancelable(false);
        mProgressDlg.show();
    }

    @Override
    public void showCancelableProgressDialog(String message) {
        showProgressDialog(message);
        mProgressDlg.setCancelable(true);

    }

    @Override
    public void dismissProgressDialog() {
        // Also dismissed while finishing, so the dialog does not outlive the window.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }

    @Override
    public void showConfirmationDialog(String msg, String btnText, final DialogInterface.OnClickListener clickListener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(btnText,
                        clickListener);
        AlertDialog confirmCreateZallezo = alertDialog.create();
        confirmCreateZallezo.setCancelable(false);
        confirmCreateZallezo.show();
    }

    /**
     * Shows the Play services error dialog for a stored error code. The code is kept in the
     * fragment arguments so it survives recreation. The host is cast to this activity on dismiss,
     * so the fragment must be shown from here.
     */
    public static class PlayServicesErrorDialog extends DialogFragment {


        public static PlayServicesErrorDialog newInstance(int errorCode) {
            PlayServicesErrorDialog frag = new PlayServicesErrorDialog();
            Bundle arg = new Bundle();
            arg.putInt("error_code", errorCode);
            frag.setArguments(arg);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog comes from GooglePlayServicesUtil, with REQUEST_RESOLVE_LOCATION_CLIENT
            // as the request code for any resolution it starts.
            return GooglePlayServicesUtil.getErrorDialog(getArguments().getInt("error_code"), getActivity(), REQUEST_RESOLVE_LOCATION_CLIENT);
        }


        /**
         * Closing the dialog clears the host's error-resolving flag through dismissDialog.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((ZPCreateZallezoActivity) getActivity()).dismissDialog();
        }
    }

    /**
     * Asks the user to recheck the chosen point. Refine only closes the dialog; Continue confirms
     * the location through the host activity, which must be this class.
     */
    public static class RecheckLocationDialog extends DialogFragment {
        public static RecheckLocationDialog newInstance() {
            return new RecheckLocationDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Recheck Location")
                    .setMessage(R.string.msg_recheck_selected_loction)
                    .setPositiveButton("Refine", null)
                    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                        // Same path as the next button with the map on top: the keyboard is hidden
                        // and the map logic is told the selection is confirmed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ZPCreateZallezoActivity) getActivity()).onLocationConfirmed();
                        }
                    })
                    .create();
        }
    }
}
