/*
 * Lets the user pick a zallezo's position on a Google map, turn the map centre into an address,
 * complete that address in a form, and then either hand the model back to the caller or validate
 * it and create or update it on the server. onCreate builds the GoogleApiClient and requests the
 * map; onConnected asks for one high-accuracy fix, and onLocationChanged moves the camera through
 * changeMap. Every camera move starts ZPGoogleReverseGeoIntentService, whose reply reaches
 * AddressResultReceiver and re-enables Next. Next runs a chain of checks before
 * continueWithMapSelection fetches a server address and shows ZPAddressEntryFragment, whose Save
 * button leads to onAddressConfirmed. The intent action picks collect, create or update, and
 * zallezoModel, the camera-centre fields, listAddress and trialCount are shared and changed along
 * the way.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.R;
import com.Zallezo.Adapters.ZPGooglePlaceSearchAdapter;
import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Dialog.ZPServicekUnavailableDialog;
import com.Zallezo.Fragments.ZPAddressEntryFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Maps.ZPMapboxFragment;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.Services.ZPGoogleReverseGeoIntentService;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several listener interfaces here have empty bodies. The camera listener that does the work is
 * the inner OnCameraChanged, which onMapReady registers.
 */
public class ZPCreateZallezoGoogleMapActivity extends ZPPostLoginActivity implements ZPActivityInterface, ZPAddressEntryFragment.OnAddressEntryFragmentInteractionListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener,GoogleMap.OnCameraChangeListener,GoogleMap.OnMapClickListener,  GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback{

  private static String TAG = "MAP LOCATION";


    private GoogleApiClient mGoogleApiClient;

    private ZPZallezoModel zallezoModel;
    private AutoCompleteTextView mAutocompleteView;
    private ZPGooglePlaceSearchAdapter mAdapter;
    /**
     * Index of the last suggestion tapped in the search list, or -1 while none has been chosen.
     * The keyboard's search action only repeats a lookup when this is above -1.
     */
    private int selectedSearchPos = -1;
    /**
     * The coordinates most recently sent for reverse-geocoding, set in requestReverseGeocode.
     * continueWithMapSelection sends this point to the server.
     */
    private LatLng mLatLng;
    private String mLongitude;
    private String mLatitude;
    /**
     * Address list from the last successful reverse-geocode. Each new request clears it to null,
     * so null means no result yet or the last one failed.
     */
    private String listAddress;
    /**
     * Last camera target, set on every camera change. It is the fallback point for manual address
     * entry and for resetLocation, which does nothing while it is null.
     */
    private LatLng mCenterLatLong;
  /**
   * From the "updateWithCurrentLocation" extra, false by default. When true the camera follows the
   * device fix; when false it opens at the stored zallezo position and the edit-mode distance
   * checks apply.
   */
  private boolean isUpdateCurrentLocation;

  /**
   * Lets the first failed reverse-geocode in edit mode pass without resetting the stored address;
   * it is cleared after that first failure.
   */
  private boolean isfirstCall = true;


  private LocationManager mLocationManager;
  private ZPServicekUnavailableDialog mServicekUnavailableDialog;
  /**
   * Latest fix from the fused provider. It is reused for reverse-geocode retries and for the
   * accuracy check on Next.
   */
  Location lastLocation;
  private LocationRequest mLocationRequest;
  private CountDownTimer mTimer;
  /**
   * True from onPostResume until onStop. A "location disabled" dialog is only raised while it is
   * true.
   */
  private boolean isVisibleToUser;


  private Button btnSave;
  private RelativeLayout rltBtnSave;
  /**
   * Intent action. "com.zallezo.action.collectinfo" returns the model to the caller,
   * "com.zallezo.action.create" creates a zallezo, and any other action updates one.
   */
  private String mAction;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    Context activityContext;
    Button nextButton;
    /**
     * Makes sure only one location request is made per connection. onStop resets it, so the next
     * connection asks for a fresh fix.
     */
    boolean isLocationRequested;
    /**
     * Zoom captured each time a reverse-geocode result arrives. It is sent as "zoom" in the map
     * info on create or update.
     */
    float currentZoom;
    /**
     * currentLatitude and currentLongitude hold the camera centre. In edit mode they are compared
     * with the stored zallezo position.
     */
    double currentLatitude;
    double currentLongitude;

    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Once set, a later tap on Next skips the accuracy warning and continues even with an
     * imprecise fix.
     */
    private boolean isLocationAccuracyWarningShown;
    /**
     * Sent as "map_type" in the map info. The chooser replaces it with its numeric id and
     * changeMap replaces it with the stored model's type.
     */
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean isDialogVisible;
  private static final int LOCATION_PERM_KEY = 1;

  /**
   * Callback for a Places Geo Data query that moves the camera to the first place result.
   */
  private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
      = new ResultCallback<PlaceBuffer>() {
    @Override
    public void onResult(PlaceBuffer places) {
      // On a failed lookup the buffer is released and the camera stays where it is.
      if (!places.getStatus().isSuccess()) {
        // Request did not complete successfully
        places.release();
        return;
      }
      // Get the Place object from the buffer.
      final Place place = places.get(0);
      hideKeyboard();

      mLatitude = (String.valueOf(place.getLatLng().latitude));
      mLongitude = (String.valueOf(place.getLatLng().longitude));

      LatLng latLng = new LatLng(place.getLatLng().latitude,
          place.getLatLng().longitude);


      // Moving the camera to the place at zoom 19 fires OnCameraChanged, which starts a
      // reverse-geocode of that place.
      CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(19).build();
      googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  };

  protected String resultData;
  protected String resultArea;
  protected String resultCity;
  protected String resultStreet;

  public boolean isFromLocationEnable;
  /**
   * Failed reverse-geocode results counted since the address form was last shown. It drives up to
   * three retries and the manual-entry fallback on Next, and showAddressEntry resets it to 0.
   */
  private int trialCount;

  @Override
    protected void onCreate(Bundle savedInstance){

        super.initActivity(savedInstance, R.layout.zp_create_zallezo_google_map_activity,this);
        activityContext = this;
        mAction = getIntent().getAction();
      // The intent must carry "zallezoModel"; its location is read at once.
      zallezoModel = (ZPZallezoModel) getIntent().getParcelableExtra("zallezoModel");
      Log.e(TAG, "onCreate: "+zallezoModel.getLocation().latitude+", "+zallezoModel.getLocation().longitude );

        if (mGoogleApiClient == null) {
            // The Location API supplies device fixes, and the Places GEO_DATA_API resolves a
            // chosen search suggestion by its place id.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        }

      isUpdateCurrentLocation = getIntent().getBooleanExtra("updateWithCurrentLocation", false);

      mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mapFragment =(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        nextButton  = (Button)findViewById(R.id.btn_next);
        // Next runs its checks in order: network, edit-mode distance shortcuts, zoom of at least
        // 17, exhausted retries, then fix accuracy. Only after all of these does it reach
        // continueWithMapSelection.
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {


            if(!ZPDeviceInfo.isConnectedToNetwork(ZPCreateZallezoGoogleMapActivity.this)){
              Toast.makeText(ZPCreateZallezoGoogleMapActivity.this, getString(R.string.err_nw_not_connected), Toast.LENGTH_SHORT).show();
              return;
            }

            if(!isUpdateCurrentLocation && zallezoModel != null){
              double distance = ZPUtils.getDistance(currentLatitude, currentLongitude, zallezoModel.getLocation().latitude, zallezoModel
                  .getLocation().longitude);
              Log.e(TAG, "onClick: Distance : "+distance );
              Log.e(TAG, "onClick: LatLng : "+currentLatitude+", "+currentLongitude );
              // The map centre is still within 20 (in ZPUtils.getDistance units) of the stored
              // zallezo position. Keep the centre and the stored address, skipping the server
              // reverse-geocode.
              if(distance > 0 && distance <= 20) {
                zallezoModel.setLocation(new LatLng(currentLatitude, currentLongitude));
                showAddressEntry(zallezoModel.getAddress());
                return;
              }
              else if(distance <= 0){
                Log.e(TAG, "onClick: " + (listAddress == null) + " : " + (trialCount >= 3));
                Toast.makeText(ZPCreateZallezoGoogleMapActivity.this, "Failed to find address. Please enter the address manually!", Toast.LENGTH_SHORT).show();
                LatLng mLatLng =new LatLng(googleMap.getCameraPosition().target.latitude,googleMap.getCameraPosition().target.longitude);
                zallezoModel.setLocation(mLatLng);
                showAddressEntry(zallezoModel.getAddress());

                return;
              }
            }

            // For example, zoom 16.5 shows the zoom-in toast and stops, while 17 or more goes on.
            // The check is skipped while googleMap is still null.
            if(googleMap != null && googleMap.getCameraPosition().zoom < 17){
              Toast.makeText(ZPCreateZallezoGoogleMapActivity.this, getString(R.string.alert_msg_zoom_in) ,Toast.LENGTH_SHORT).show();
              return;
            }

            // For example, after three failed results trialCount is 3. If listAddress is still
            // null, the form opens at the camera centre with the model's current address and no
            // server lookup.
            if (listAddress == null && trialCount >= 3) {
              Toast.makeText(ZPCreateZallezoGoogleMapActivity.this, "Failed to find address. Please enter the address manually!", Toast.LENGTH_SHORT).show();
              LatLng mLatLng =new LatLng(mCenterLatLong.latitude,mCenterLatLong.longitude);
              zallezoModel.setLocation(mLatLng);
              Log.e(TAG, "onClick: listAddress == null && trialCount >= 3" );
              showAddressEntry(zallezoModel.getAddress());
              return;
            }


            // A fix within the configured accuracy continues at once. Otherwise the warning is
            // shown only once: in the dialog only "Continue" (the negative button) proceeds and
            // "Refine" just closes it. Because the flag is set right away, the next tap on Next
            // proceeds.
            if (isBetterLocation(ZPCreateZallezoGoogleMapActivity.this.lastLocation)) {
              continueWithMapSelection();
            } else {
              if (isLocationAccuracyWarningShown) {
                continueWithMapSelection();
              } else {
                showLocationAccuracyWarning("The captured location may not be precise. Please move the map and refine your location.", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                      continueWithMapSelection();
                    }
                  }
                });
                isLocationAccuracyWarningShown = true;
              }

            }

          }

        });




        mAutocompleteView = (AutoCompleteTextView)
            findViewById(R.id.search_text);
        // The clear icon is visible only while the search text is non-empty, as the watcher below
        // shows.
        final ImageView clearTextView = (ImageView) findViewById(R.id.clear_text);
        clearTextView.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View view){
            mAutocompleteView.setText("");
          }
        });
        final ImageView imgViewMapOption = (ImageView)findViewById(R.id.img_map_option);
        imgViewMapOption.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View view){
            // The chooser returns the type as a numeric string. setMapView applies ids 1, 2 and 3,
            // while mapType keeps whatever id was chosen for the map info.
            ZPMapboxFragment.MapTypeChooserDialog chooserDialog = ZPMapboxFragment.MapTypeChooserDialog.newInstance();
            chooserDialog.show(getSupportFragmentManager(), "map_chooser_dialog");
            chooserDialog.setMapTypeListener(new ZPMapboxFragment.MapTypeChooserDialog.OnMapTypeSelectedListener() {
              @Override
              public void onMapTypeSelected(String type) {
                int mapId = Integer.valueOf(type);
                setMapView(mapId);
                mapType = mapId;
              }
            });
          }
        });

        mAutocompleteView.addTextChangedListener(new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() != 0) {
              clearTextView.setVisibility(View.VISIBLE);
            }
            else{
              clearTextView.setVisibility(View.INVISIBLE);
            }
          }

          @Override
          public void afterTextChanged(Editable s) {

          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
        });

      mAutocompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // The search key repeats the lookup for the last tapped suggestion. It consumes the
          // action even when no suggestion has been chosen.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if(selectedSearchPos > -1){
              performSearch(selectedSearchPos);
            }
            return true;
          }
          return false;
        }
      });

      // The map arrives later in onMapReady. Until then googleMap is null and changeMap only shows
      // a toast.
      mapFragment.getMapAsync(this);

      // The Handler is created on the main thread, so the service's results are delivered to the
      // receiver on the UI thread.
      mResultReceiver = new AddressResultReceiver(new Handler());
      rltBtnSave = (RelativeLayout)findViewById(R.id.rlt_btn_save);
      btnSave = (Button)findViewById(R.id.btn_save);
      // The Save bar only becomes visible after showAddressEntry, so the top back-stack fragment
      // is expected to be the address form here. Save proceeds only when its mandatory fields are
      // filled.
      btnSave.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View view){
          ZPAddressEntryFragment addressEntryFragment = (ZPAddressEntryFragment)getCurrentFragment();
          if(addressEntryFragment.checkAndHighlightMandatoryFields()){
            onAddressConfirmed(getApplicationContext(),addressEntryFragment.getTitle(), addressEntryFragment.getFilledAddress());
          }

        }
      });
        // Next starts disabled with the busy indicator shown, and stays that way until the first
        // reverse-geocode result arrives.
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.color.sunrise_orange);
        findViewById(R.id.rev_geocode_busy_indicator).setVisibility(View.VISIBLE);

    }

  private AddressResultReceiver mResultReceiver;

  /**
   * Receives each reverse-geocode result and re-enables Next whatever the outcome. Result code 0
   * with a bundle counts as success and fills the result fields and listAddress. Any other result
   * counts as a failure, retries from lastLocation and may reset the address.
   */
  class AddressResultReceiver extends ResultReceiver{

    public AddressResultReceiver(Handler handler) {
      super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData){
      findViewById(R.id.rev_geocode_busy_indicator).setVisibility(View.INVISIBLE);
      nextButton.setEnabled(true);
      nextButton.setBackgroundResource(R.drawable.register_button);

      Log.i(TAG, "onReceiveResult: "+resultCode);

      if (googleMap != null) {
        // Saved zoom is sent as map info when the zallezo is created or updated.
        currentZoom = googleMap.getCameraPosition().zoom;
        Log.i(TAG, "onReceiveResult: CURRENT ZOOM LEVEL : "+currentZoom);
      }
      if (resultCode == 0 && resultData != null) {
        ZPCreateZallezoGoogleMapActivity.this.resultData = resultData.getString("com.Zallezo.RESULT_DATA_KEY");
        resultArea = resultData.getString("com.Zallezo.LOCATION_DATA_AREA");
        resultCity = resultData.getString("com.Zallezo.LOCATION_DATA_CITY");
        resultStreet = resultData.getString("com.Zallezo.LOCATION_DATA_STREET");
        listAddress = resultData.getString("com.Zallezo.ADDRESSES_LIST");

        Log.e(TAG, "onReceiveResult: "+ZPCreateZallezoGoogleMapActivity.this.resultData+" "+resultArea+" "+resultCity+" "+resultStreet );

      }else {
        // Failures 1, 2 and 3 each send a new request, and each request clears listAddress again.
        // A fourth failure does not retry, so Next falls back to manual entry.
        trialCount++;
        if(trialCount <= 3)
          requestReverseGeocode(lastLocation);
        if (!isUpdateCurrentLocation && zallezoModel != null) {
          double distance = ZPUtils.getDistance(currentLatitude, currentLongitude, zallezoModel.getLocation().latitude, zallezoModel
              .getLocation().longitude);
          Log.e(TAG, "onClick: Distance : " + distance);
          // In edit mode a failure resets the address only after the first one, and only when the
          // centre is more than 20 away from the stored position.
          if (distance > 20 && !isfirstCall) {
            resetLocation();
          }
          isfirstCall = false;

        } else {
          // When following the current location, every failure resets the address to blank fields
          // at the camera centre.
          resetLocation();
        }
      }
    }
  }

  /**
   * Reads the place id from the adapter's item at that position and resolves it through the Places
   * GeoDataApi. The answer arrives in mUpdatePlaceDetailsCallback.
   */
  private void performSearch(int selectedSearchPos) {
    final String placeId = String.valueOf(mAdapter.getItem(selectedSearchPos).placeId);

    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
    placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

  }


  /**
   * Sends mLatLng and listAddress to the REST provider. In the callback the model's address and
   * location are set from the reply before the error is checked. Only on success does the address
   * form open; on error Next is re-enabled and a timeout toast is shown.
   */
  private void continueWithMapSelection() {
    showProgressDialog("Fetching Address...");
    nextButton.setEnabled(false);
    Log.e(TAG, "##### onReverseGeoCompleted>>Before: LatLng" + mLatLng.latitude + "," + mLatLng.longitude);

    ZPZallezoRestAPIProvider.getSharedInstance().getReverseGeoAddress(this,mLatLng,listAddress, new ZPZallezoRestAPIInterface.ReverseGeoCallBack() {
      @Override
      public void onReverseGeoCompleted(LatLng latLng,ZPAddress address, ZPException error) {
        dismissProgressDialog();
        zallezoModel.setAddress(address,"ZPCreateZallezoGoogleMapActivity");
        zallezoModel.setLocation(latLng);
        Log.e(TAG, "##### onReverseGeoCompleted: LatLng" + latLng.latitude + "," + latLng.longitude);
        if(error == null)
          showAddressEntry(address);
        else {
          nextButton.setEnabled(true);
          Toast.makeText(ZPCreateZallezoGoogleMapActivity.this, "Request timeout, please try again!", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Ids 1, 2 and 3 map to normal, satellite and hybrid. Any other id leaves the current map type
   * unchanged.
   */
  private void setMapView(int mapId) {
    if (mapId == 1) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    } else if (mapId == 2) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    } else if (mapId == 3) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    checkNetworkAndLocationServicesStatus();

    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .enableAutoManage(this, 0 /* clientId */, this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .addApi(Places.GEO_DATA_API)
          .build();
    }

    if (mAdapter == null) {
      mAdapter = new ZPGooglePlaceSearchAdapter(this, R.layout.item_google_place_search,
          mGoogleApiClient, null, null);
      mAutocompleteView.setAdapter(mAdapter);

      mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);


    }
  }

  /**
   * Only the first failing condition raises a dialog: type 2 for location services off, 1 for no
   * network, 4 for the network provider disabled, and 3 for Wi-Fi off. Returns false whenever one
   * of these was found.
   */
  private boolean checkNetworkAndLocationServicesStatus() {
    boolean isDone = true;
    boolean isLocationStauts = ZPDeviceInfo.isLocationServicesEnabled(this);

    if (!isLocationStauts) {
      isDone = false;
      showServiceUnavailableDialog(2);

    } else if (!ZPDeviceInfo.isConnectedToNetwork(ZPCreateZallezoGoogleMapActivity.this)) {
      isDone = false;
      showServiceUnavailableDialog(1);

    } else if (ZPDeviceInfo.isLocationServicesEnabled(ZPCreateZallezoGoogleMapActivity.this) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      isDone = false;

      showServiceUnavailableDialog(4);

    } else if(!ZPDeviceInfo.isWifiEnabled(ZPApplication.getContext())){
      isDone = false;
      showServiceUnavailableDialog(3);
    }
    return isDone;
  }


  /* Returns the collected info, or validates the address before creating or updating the zallezo */
  public void onAddressConfirmed(Context context, String zallezoTitle, ZPAddress address) {

    // The title, address, country code and type 2 are written into the model before branching. In
    // collect mode the model goes straight back to the caller without any server call.
    zallezoModel.setTitle(zallezoTitle);
    zallezoModel.setAddress(address,"ZPMapLogic>>onAddressConfirmed");
    zallezoModel.setCountrycode(address.getCountryCode());
    zallezoModel.setType(2);

    if (!shouldCreateZallezo()) {
      didCollectZallezoCreationInfo(zallezoModel);
      return;
    }
    willValidateZallezo();
    ZPZallezoRestAPIProvider.getSharedInstance().validateZallezo(context, zallezoModel, new ZPZallezoRestAPIInterface.ValidateZallezoCallback() {
      @Override
      public void onZallezoValidated(ZPZallezoModel zallezoModel, String validationResult, ZPException error) {
        didValidateZallezo(zallezoModel, validationResult, error);
      }
    });
  }

  /**
   * Compares the action with equals on mAction, so the launching intent must carry an action.
   */
  public boolean shouldCreateZallezo() {
    return !mAction.equals("com.zallezo.action.collectinfo");
  }

  // Methods for validation
  public void willValidateZallezo() {
    showProgressDialog("Validating ...");
  }

  /**
   * "VALID" and "CAN_NOT_DETERMINE" go straight to createOrUpdateZallezo. "SEMI_VALID" asks first
   * and continues only on the continue button, while "Refine" just closes the dialog. "INVALID"
   * shows a message only, and any other result does nothing beyond dismissing the progress dialog.
   */
  public void didValidateZallezo(final ZPZallezoModel zallezoModel, String validationResult, ZPException error) {
    dismissProgressDialog();

    if (error == null) {
      switch (validationResult) {
        case "VALID": // navigate to creation
          createOrUpdateZallezo(this, zallezoModel);
          break;
        case "SEMI_VALID":
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.app_name)
              .setMessage("The address entered might not correspond to the position pointed on the map. Please refine the address or location.")
              .setCancelable(false)
              .setPositiveButton("Refine", null)
              .setNegativeButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  createOrUpdateZallezo(ZPCreateZallezoGoogleMapActivity.this, zallezoModel);
                }
              });

          final AlertDialog dialog = builder.create();
          // Showing a dialog on an activity that is finishing is skipped.
          if (!isFinishing()) {
            dialog.show();
          }

          break;

        case "INVALID":
          showConfirmationDialog("The address entered didn't match with the position pointed on the map. Please enter the correct address or point to appropriate position.", getResources().getString(R.string.btn_ok), null);
          break;

        case "CAN_NOT_DETERMINE": // Allow to create zallezo
          createOrUpdateZallezo(this, zallezoModel);
          break;
      }
    } else {
      if (!isFinishing()) {
        ZPAlertHelper.showError(this, error);
      }
    }
  }


  public void willCreateZallezo() {
    showProgressDialog("Creating Zallezo ...");
  }

  /**
   * On success the new zallezo is added to the personal list before the congrats screen opens and
   * this one closes.
   */
  public void didCreateZallezo(ZPZallezoModel zallezoModel, ZPException error) {
    dismissProgressDialog();
    if (error == null) {
      ZPZallezoManager.getSharedInstance().addToPersonal(zallezoModel);
      Intent intent = ZPActivityFactory.createActivityIntent(this, "zipprcongrats");
      intent.putExtra("zallezoModel", zallezoModel);
      startActivity(intent);
      finish();
    } else {

      if(!isFinishing()) {
        ZPAlertHelper.showError(this, error);
      }
    }
  }

  public void willUpdateZallezo() {
    showProgressDialog("Updating Zallezo...");
  }



  // User enters zallezo & address : Send back the zallezoModel
  public void didCollectZallezoCreationInfo(ZPZallezoModel zallezoModel) {

    Intent intent = new Intent();
    intent.putExtra("zallezoModel", zallezoModel);
    setResult(RESULT_OK, intent);
    finish();
  }


  /**
   * "com.zallezo.action.create" creates and any other action updates; the collect action never
   * gets here because onAddressConfirmed returns first. Both branches mark the map source and
   * attach map info such as {"map_type":2,"zoom":18.5} built from mapType and currentZoom.
   */
  public void createOrUpdateZallezo(final Context context, final ZPZallezoModel zallezoModel) {

    Log.e(TAG, "##### createOrUpdateZallezo: LatLng" + zallezoModel.getLocation().latitude + "," + zallezoModel.getLocation().longitude);
    if ("com.zallezo.action.create".equals(mAction)) {
      willCreateZallezo();
      zallezoModel.setMapSrc("google");

    JSONObject obj = new JSONObject();
    try {
      obj.put("map_type", mapType);
      obj.put("zoom", currentZoom);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    zallezoModel.setMapInfo(obj);
    ZPZallezoRestAPIProvider.getSharedInstance().createZallezo(context, zallezoModel, new ZPZallezoRestAPIInterface.CreateZallezoCallback() {
        @Override
        public void onZallezoCreated(ZPZallezoModel ZallezoModel, ZPException error) {
          // Success and failure are both reported to ZPTransactions, with the error text on
          // failure. didCreateZallezo then runs in either case.
          if(error == null) {
            ZPTransactions.getSharedInstance().handleAction(ZallezoModel,402,null,context );
            Log.e(TAG, "##### createOrUpdateZallezo>>Success: LatLng" + ZallezoModel.getLocation().latitude + "," +ZallezoModel.getLocation().longitude);
          }else
            ZPTransactions.getSharedInstance().handleAction(ZallezoModel, 403, error.toString(),context);
          didCreateZallezo(ZallezoModel, error);
        }
      });

    } else {
      willUpdateZallezo();
      zallezoModel.setMapSrc("google");

      JSONObject obj = new JSONObject();
      try {
         obj.put("map_type", mapType);
        obj.put("zoom", currentZoom);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      zallezoModel.setMapInfo(obj);
      ZPZallezoRestAPIProvider.getSharedInstance().updateZallezo(context, zallezoModel, new ZPZallezoRestAPIInterface.UpdateZallezoCallback() {
        @Override
        public void onZallezoUpdated(ZPZallezoModel updatedModel, ZPException error) {
          // didUpdateZallezo receives the model that was sent, not updatedModel from the reply.
          didUpdateZallezo(zallezoModel, error);
        }
      });
    }
  }


  /**
   * On success the shared manager's copy is replaced, and the model is returned to the caller with
   * RESULT_OK.
   */
  public void didUpdateZallezo(ZPZallezoModel zallezoModel, ZPException error) {
    dismissProgressDialog();
    if (error == null) {
      ZPZallezoManager.getSharedInstance().update(zallezoModel);

      Intent intent = new Intent();
      intent.putExtra("zallezoModel", zallezoModel);
      setResult(RESULT_OK,intent);
      finish();
    } else {
      if (!isFinishing()) {
        ZPAlertHelper.showError(this, error);
      }
    }
  }
  @Override
  public int getActionId() {
    return 0;
  }

  @Override
  public boolean hasAppMenuEntry() {
    return false;
  }

  /**
   * While the address form is on top, back removes it and its back-stack entry. It then shows the
   * map and Next again instead of leaving the screen.
   */
  @Override
  public void onBackPressed() {
    Fragment fragment = getCurrentFragment();
    if(fragment != null && fragment.getTag().equals("com.zallezo.frag.addrentry")){
      getSupportFragmentManager().popBackStack("com.zallezo.frag.addrentry",FragmentManager.POP_BACK_STACK_INCLUSIVE);
      ((RelativeLayout)findViewById(R.id.rlt_layout_map)).setVisibility(View.VISIBLE);
      rltBtnSave.setVisibility(View.GONE);
      nextButton.setEnabled(true);
    }else
      super.onBackPressed();
  }



  /**
   * Looks up the fragment whose tag equals the name of the top back-stack entry. This works
   * because showAddressEntry uses the same string for both. Returns null when the back stack is
   * empty.
   */
  protected Fragment getCurrentFragment(){
    FragmentManager manager = getSupportFragmentManager();
    int stackedCount = manager.getBackStackEntryCount();
    if(stackedCount > 0){
      FragmentManager.BackStackEntry topEntry = manager.getBackStackEntryAt(stackedCount - 1);
      return manager.findFragmentByTag(topEntry.getName());
    }else
      return null;

  }




  /**
   * onMapReady registers OnCameraChanged for camera changes, not this method.
   */
  @Override
  public void onCameraChange(CameraPosition cameraPosition) {

  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  @Override
  public void onLocalBroadcast(Intent intent){

  }

  @Override
  public void onMapClick(LatLng latLng) {

  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    return false;
  }

  @Override
  public boolean onMyLocationButtonClick() {
    return false;
  }

  /**
   * Stores the tapped position so the keyboard's search action can repeat the lookup, then
   * resolves the place.
   */
  private AdapterView.OnItemClickListener mAutocompleteClickListener
      = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectedSearchPos = position;
      performSearch(position);


    }
  };


  /**
   * Interval 0 with high accuracy asks for fixes as fast as possible. onLocationChanged removes
   * the updates after the first fix, so in practice one fix is used per connection.
   */
  private void createLocationRequest(){
    mLocationRequest = new LocationRequest();
    mLocationRequest.setInterval(0);
    mLocationRequest.setFastestInterval(0);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    Log.d(TAG,"OnMapReady");

    this.googleMap = googleMap;

    this.googleMap.setOnMarkerClickListener(this);
    this.googleMap.setOnMapClickListener(this);
    this.googleMap.setOnMyLocationButtonClickListener(this);
    this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
    if (ZPUtils.isLocationPermitted(this)) {
      this.googleMap.setMyLocationEnabled(true);
      setMyLocationButtonPosition();
    }

    this.googleMap.setOnCameraChangeListener(new OnCameraChanged());


  }


  @Override
  public void onConnected(Bundle bundle) {
    Log.e(TAG, "onConnected: ");
    if(!isLocationRequested) {
      isLocationRequested = true;
      createLocationRequest();
      requestLocationUpdate();
    }
  }


  /**
   * Does nothing unless the client is connected; onConnected calls it again after a reconnect.
   */
  public void requestLocationUpdate(){
    Log.d(TAG, "requestLocationUpdate() called");
    if (mGoogleApiClient.isConnected()) {
      Log.d(TAG, "requestLocationUpdate: "+mGoogleApiClient.isConnected());
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.i(TAG, "Connection suspended");
    // Reconnects right away, and onConnected then runs again.
    mGoogleApiClient.connect();

  }

  @Override
  public void onLocationChanged(Location location) {
    Log.e(TAG, "onLocationChanged: Accuracy : "+location.getAccuracy() );

    lastLocation = location;

    try {
      if (location != null && isUpdateCurrentLocation) {
        Log.e(TAG, "onLocationChanged: if" );
        changeMap(location,false);
      } else if(location != null && !isUpdateCurrentLocation && zallezoModel != null) {
        Log.e(TAG, "onLocationChanged: else if" );
        Log.e(TAG, "onLocationChanged: "+zallezoModel.getLocation().latitude+", "+zallezoModel.getLocation().longitude );

        // In edit mode the fix's coordinates are overwritten with the stored zallezo position so the
        // camera opens there. lastLocation is the same object, so later retries and the accuracy
        // check see these coordinates together with the device's reported accuracy.
        location.setLatitude(zallezoModel.getLocation().latitude);
        location.setLongitude(zallezoModel.getLocation().longitude);
        changeMap(location,true);
      }
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }catch (Exception e){
      e.printStackTrace();
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    try{
      // The connect call is wrapped so an exception here is only printed instead of stopping
      // onStart.
      mGoogleApiClient.connect();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Disconnecting resets isLocationRequested, so the next onConnected requests a new fix.
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
      isLocationRequested = false;
    }
    isVisibleToUser = false;
  }



    /**
     * Returns true only when Play services report SUCCESS. For a user-recoverable error it also
     * shows the platform's resolution dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * A stored zallezo opens with its saved zoom and map type; a device fix opens at zoom 19. Moving
     * the camera also fires OnCameraChanged, which issues its own reverse-geocode.
     */
    private void changeMap(Location location, boolean isZallezoModel) {

        Log.d(TAG, "Reaching map" + googleMap);

        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = null;
            if (isZallezoModel) {
              // Copying the stored map type into mapType keeps it in the map info when the zallezo
              // is saved again.
              mapType = zallezoModel.getMapType();
              cameraPosition = new CameraPosition.Builder()
                  .target(latLong).zoom(zallezoModel.getZoom()).build();
              setMapView(zallezoModel.getMapType());
            }else {
              cameraPosition = new CameraPosition.Builder()
                  .target(latLong).zoom(19).build();
            }

            if (ZPUtils.isLocationPermitted(this)) googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            requestReverseGeocode(location);
        } else {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On each camera move it records the centre into the shared fields and clears the map's
     * markers and overlays. It then reverse-geocodes the new centre, so every pan disables Next
     * until a result arrives.
     */
    private class OnCameraChanged implements GoogleMap.OnCameraChangeListener{

      @Override
      public void onCameraChange(CameraPosition position) {
        Log.d("Camera postion change" + "", position + "");
        mCenterLatLong = position.target;
        currentLatitude = mCenterLatLong.latitude;
        currentLongitude = mCenterLatLong.longitude;

        googleMap.clear();

        try {
          Location mLocation = new Location("");
          mLocation.setLatitude(mCenterLatLong.latitude);
          mLocation.setLongitude(mCenterLatLong.longitude);
          requestReverseGeocode(mLocation);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
  }

  /**
   * Used only while a camera centre is known. Replaces the model's address with one built from a
   * JSON object whose fields are blank, and moves the model to the camera centre.
   */
  private void resetLocation() { if (mCenterLatLong != null) try {
      JSONObject locationObj = new JSONObject("{\"country\":\"\",\"countrycode\":\"\",\"state\":\"\",\"city\":\"\",\"postal_code\":\"\",\"locality\":\"\",\"sublocality\":\" \",\"road_name\":\"\",\"zp_v\":\"\"}");
      zallezoModel.setAddress(new ZPAddress(locationObj,"ZPCreateZallezoGoogleMapActivity"),"ZPCreateZallezoGoogleMapActivity");
      zallezoModel.setLocation(new LatLng(mCenterLatLong.latitude, mCenterLatLong.longitude));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * Resets the retry count and swaps the map and Next for the form and Save bar. The fragment is
   * added with the same string as tag and back-stack name, which getCurrentFragment and
   * onBackPressed depend on.
   */
  protected void showAddressEntry(ZPAddress address){
    trialCount = 0;
    nextButton.setEnabled(false);
    ((RelativeLayout)findViewById(R.id.rlt_layout_map)).setVisibility(View.GONE);
    rltBtnSave.setVisibility(View.VISIBLE);

    FragmentManager fragmentManager = getSupportFragmentManager();
    ZPAddressEntryFragment addressEntryFragment = ZPAddressEntryFragment.newInstance(address, zallezoModel.getTitle(), "Enter complete address");
    FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
    // The form slides in from the bottom, and slides back out when the back stack is popped.
    fragTransaction.setCustomAnimations(R.anim.slide_in_bottom,0,0,R.anim.slide_out_bottom);
    fragTransaction.replace(R.id.__fragment_container, addressEntryFragment, "com.zallezo.frag.addrentry");
    fragTransaction.addToBackStack("com.zallezo.frag.addrentry");
    fragTransaction.commit();
  }

  @NonNull
  protected void requestReverseGeocode(Location location) {

    listAddress = null;
    nextButton.setEnabled(false);
    nextButton.setBackgroundResource(R.color.sunrise_orange);
    findViewById(R.id.rev_geocode_busy_indicator).setVisibility(View.VISIBLE);

    if(mAdapter != null && location != null){
      // Search suggestions are biased to bounds around the point being geocoded.
      mAdapter.setBounds(ZPUtils.getBounds(location));
    }

    if(location != null){
      mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
      Log.e(TAG, "startIntentService: Requested LatLng : "+currentLatitude+", "+currentLongitude );
      Intent intent = new Intent(this, ZPGoogleReverseGeoIntentService.class);
      intent.putExtra("com.Zallezo.RECEIVER", mResultReceiver);
      intent.putExtra("com.Zallezo.LOCATION_DATA_EXTRA", location);
      startService(intent);
    }
  }



  /*
* Hide Keyboard programatically
* */
  public void hideKeyboard() {
    // Check if no view has focus:
    View view = this.getCurrentFocus();
    // With no focused view there is no window token to use, so nothing happens.
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }


  private void setMyLocationButtonPosition() {

    // Finds the button through the map fragment's own view tree. The layout changes below only
    // take effect if that view sits in a RelativeLayout.
    View locationButton = ((View) mapFragment.getView().findViewById(1).getParent()).findViewById(2);

    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
        locationButton.getLayoutParams();
    // position on right bottom
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    rlp.setMargins(0, 0, 50, 50);
  }


  @Override
  public void onAddressEntryInfoClicked(View view) {
    // Shows the configured privacy warning with a single OK button.
    showConfirmationDialog(ZPConfig.getSharedInstance().getPrivacyWarning(), getString(R.string.btn_ok),null);
  }

  @Override
  public void showConfirmationDialog(String message, String positiveText, DialogInterface.OnClickListener onClickListener) {
    // Does nothing once the activity is finishing.
    if (isFinishing())return;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.app_name)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(positiveText, onClickListener);
    final AlertDialog dialog = builder.create();
    // This call comes after the builder's setCancelable(true), so the shown dialog can only be
    // closed with its button.
    dialog.setCancelable(false);

      dialog.show();
    }

    /**
     * Returns false for a null fix. Otherwise the fix passes when its accuracy radius is no larger
     * than the configured desired accuracy: with 20 desired, 15 or 20 passes and 25 fails.
     */
    private boolean isBetterLocation(Location location) {
        if (location == null) {
            return false;
        }
        return !(location.getAccuracy() > ZPConfig.getSharedInstance().getDesiredAccuracy());
    }

    /**
     * Both buttons share one listener, so the caller tells them apart by the which value.
     */
    public void showLocationAccuracyWarning(String message, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(this)
            .setTitle("Zallezo")
            .setMessage(message)
            .setPositiveButton("Refine", clickListener)
            .setNegativeButton("Continue", clickListener)
            .create()
            .show();
    }

  /*
   *Service Chnage listener
   *
   */

  private boolean isAddressEntryShown() {
    // True only when the top back-stack fragment is the address form.
    Fragment fragment = getCurrentFragment();
    if (fragment instanceof ZPAddressEntryFragment)
        return true;
    return false;
  }

  /**
   * Skipped when the activity is finishing, and also while the address form is shown unless the
   * type is 1 (no network). Only one such dialog is shown at a time; the fragment tag includes the
   * type.
   */
  public void showServiceUnavailableDialog(int serviceType) {

    if (isFinishing()) {
      return;
    }

    if(serviceType != 1 && isAddressEntryShown()){
      return;
    }


    if (mServicekUnavailableDialog != null && mServicekUnavailableDialog.isShowing()) {
      return;
    }

    mServicekUnavailableDialog = ZPServicekUnavailableDialog.newInstance(serviceType);

    mServicekUnavailableDialog.show(getSupportFragmentManager(), "unavailable_dialog_"+serviceType);
  }

  public void onLocationServicesStatusChanged(boolean isEnabled) {
    // Location service status change callback, dismiss unavailable dialog
    if (isFinishing()) return;
    // Turning location on dismisses a showing dialog only when its type is 2. Turning it off
    // raises a type-2 dialog while the screen is visible and none is showing.
    if (isEnabled) {
      if (mServicekUnavailableDialog != null && mServicekUnavailableDialog.getType() == 2) {
        if (mServicekUnavailableDialog.isShowing()) {
          mServicekUnavailableDialog.dismiss();
          return;
        }
      }
    }

    if (!isEnabled && !isFinishing() && isVisibleToUser) {
      if(mServicekUnavailableDialog == null){
        showServiceUnavailableDialog(2);
      }else if(mServicekUnavailableDialog != null && !mServicekUnavailableDialog.isShowing()){
        showServiceUnavailableDialog(2);
      }

    }

  }


  @Override
  protected void onPostResume(){
    super.onPostResume();
    isVisibleToUser = true;
  }

  public void onGpsStatusChanged(int event) {

    // A GPS stop event only counts as location being disabled when no fix has been received yet.
    if (event == GpsStatus.GPS_EVENT_STARTED) {
      // GPS on
      onLocationServicesStatusChanged(true);
    }
    else if (event == GpsStatus.GPS_EVENT_STOPPED) {
      if (lastLocation == null) {
        onLocationServicesStatusChanged(false);
      }
    }
  }

  /**
   * Each provider check is wrapped on its own, so an exception counts as that provider being off.
   * The prompt appears only when both GPS and network providers are off, and it offers to open the
   * system location settings.
   */
  private void checkLocationServices(final Context ctx){

    boolean gps_enabled = false;
    boolean network_enabled = false;

    try{
      gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }catch(Exception e){}

    try{
      network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }catch(Exception e){}

    if(!gps_enabled && !network_enabled){
      AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
      dialog.setMessage("GPS Network not enables");
      dialog.setPositiveButton("Open Location Setting", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {

          Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          ctx.startActivity(myIntent);
        }
      });
      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface paramDialogInterface, int paramInt) {

        }
      });
      dialog.show();
    }

  }

}
