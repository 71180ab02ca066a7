/*
 * Finds a building either by a code typed into the input fragment or by a nearby search from the
 * current location. While resumed, location broadcasts keep mCurrentLocation current. A valid code
 * is fetched through ZPZallezoManager, and a result of type 6 opens the address screen. The nearby
 * search falls back to the last known location, then either asks the user to enable location
 * services or polls for a fix for up to five seconds on a background thread. A flow-finished
 * broadcast closes the screen.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Fragments.ZPBuildingZallezoUserInputFragment;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPLocationManager;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;

import java.util.ArrayList;
import java.util.List;

public class ZPBuildingZallezoActivity extends ZPPostLoginActivity implements View.OnClickListener,ZPActivityInterface,ZPBuildingZallezoUserInputFragment.InteractionListener,ZPHeaderFragment.OnHeaderFragmentInteractionListener
{
	ZPBuildingZallezoUserInputFragment inputFragment;
	/**
	 * Written on the UI thread by location broadcasts and read by the polling thread in
	 * tryForLocationLock.
	 */
	private Location mCurrentLocation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.zp_activity_building_zallezo, this);
		// Listens for the flow-finished broadcast from creation until finish or onDestroy
		// unregisters the receiver.
		registerLocalReceiver("com.zallezo.finishedbuildingzipprflow");
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(R.drawable.ic_back, null, "Find Your Building");
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.header_layout, headerFragment).commit();
			// Arguments are the input hint and the button label; like the header, the fragment is
			// only added on first creation.
			getSupportFragmentManager().beginTransaction().add(R.id.user_input_fragment, ZPBuildingZallezoUserInputFragment.newInstance("Ex: INDU4545", "NEXT")).commit();
		}
		((TextView)findViewById(R.id.search_nearby_building_zallezo)).setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after super.onResume, whose own restart is skipped because onPause cleared the base
		// flag, so updates start here on every resume.
		super.startLocationUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps location updates limited to the time the screen is in the foreground.
		super.stopLocationUpdates();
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
	public void onHeaderFragmentLeftItemClicked(View v) {
		onBackPressed();
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View v) 
	{
		
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View v) {
		
	}

	@Override
	public void onLocalBroadcast(Intent intent) 
	{
		if (intent.getAction().equals("com.zallezo.locationupated")) 
		{
			Bundle b = intent.getExtras();
			Location currLocation = (Location) b.get("location");
			// The broadcast's Location is copied rather than kept as is.
			mCurrentLocation=new Location(currLocation);
		}
		else if(intent.getAction().equals("com.zallezo.finishedbuildingzipprflow"))
		{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.search_nearby_building_zallezo:
		{
			// Reports action 601 with an empty code before the nearby search begins.
			ZPTransactions.getSharedInstance().handleActionWithZallezoCode("", 601, "", this);
			handleShowNearbyBuildings();
			break;
		}
		}
	}
	
	@Override
	public void willShowInputFragment(ZPBuildingZallezoUserInputFragment inputFragment) {
		this.inputFragment = inputFragment;
		EditText editText = inputFragment.getInputView();
		// Input is capped at 8 characters, and the keyboard is asked for capitals.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		
	}
	
	@Override
	public void onButtonClicked(ZPBuildingZallezoUserInputFragment inputFragment, String input) 
	{
		// Empty input and input that fails isZallezoCode get the same message.
		if((input == null) || (TextUtils.isEmpty(input)))
		{
			Toast.makeText(this, R.string.err_enter_zallezo_code, Toast.LENGTH_SHORT).show();
		}
		else if(!ZPUtils.isZallezoCode(input))
		{
			Toast.makeText(this, R.string.err_enter_zallezo_code, Toast.LENGTH_SHORT).show();
		}
		else
		{
			showProgressDialog(getString(R.string.loadingmsg_fetching_zallezo));
			List<String> codesToFetch = new ArrayList<String>();
			// isZallezoCode sees the input as typed; only the code sent to the fetch is
			// upper-cased.
			codesToFetch.add(input.toUpperCase());
			ZPZallezoManager.getSharedInstance().fetchZipprs(codesToFetch, new ZPZallezoRestAPIInterface.FetchZallezoCallback() {
				
				@Override
				public void onFetchCompleted(List<ZPZallezoModel> zallezoList, ZPException exception) {
					// The fetch can complete after the user has left, so the callback does no UI
					// work while finishing.
					if(isFinishing()) return;
					dismissProgressDialog();
					if(exception == null)
					{
						if(!zallezoList.isEmpty())
						{
							ZPZallezoModel zallezoModel = zallezoList.get(0);
							// Only the first result is checked. Type 6 opens the address screen
							// with the model and reports action 603 with its code; any other type,
							// like an empty list, shows the not-a-building dialog.
							if(zallezoModel.getType() == 6)
							{
								Intent nxtIntnt = new Intent(ZPBuildingZallezoActivity.this, ZPBuildingZallezoAddressActivity.class);
								nxtIntnt.putExtra("zallezoModel", zallezoModel);
								ZPTransactions.getSharedInstance().handleActionWithZallezoCode("", 603, zallezoModel.getZallezoCode(), ZPBuildingZallezoActivity.this);
								startActivity(nxtIntnt);
							}
							else
							{
								showConfirmationDialog(R.string.err_not_building_zallezo, R.string.btn_ok, null);
							}
						}
						else 
						{
							showConfirmationDialog(R.string.err_not_building_zallezo, R.string.btn_ok, null);
						}
					}
					else 
					{
						// Any fetch exception gets the same generic toast.
						Toast.makeText(ZPBuildingZallezoActivity.this, R.string.err_generic, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
	}
	
	private void handleShowNearbyBuildings()
	{
		if(mCurrentLocation == null)
		{
			// Used when no broadcast has arrived yet since the screen was created.
			mCurrentLocation = ZPLocationManager.getSharedInstance().getLastKnownLocation();
		}
		if(mCurrentLocation != null)
		{
			showNearbyBuildingsActivity();
		}
		else
		{
			// Services are off, so the user is asked to enable them. If they are on but there is
			// no fix yet, tryForLocationLock waits for one.
			if(!ZPDeviceInfo.isLocationServicesEnabled(this))
			{
				String message=getResources().getString(R.string.msg_enable_location_services);
				AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.app_name)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.btn_enable,new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i)					
					{
						try
						{
							// If the system location settings screen cannot be opened, the Google
							// location settings action is tried next, and a toast is shown only if
							// both fail.
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
						catch (ActivityNotFoundException e) 
						{
						    try 
						    {
						    	startActivity(new Intent("com.google.android.gms.location.settings.GOOGLE_LOCATION_SETTINGS"));
							} 
						    catch (ActivityNotFoundException e1) 
						    {
						    	Toast.makeText(ZPBuildingZallezoActivity.this, "Please enable location settings.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.cancel();
					}
				});
				AlertDialog dlg = dialogBuilder.create();
				// Not cancelable by the back key, so the user has to choose Enable or Cancel.
				dlg.setCancelable(false);
				dlg.show();

			}
			else
			{
				tryForLocationLock();
			}
		}
	}
	
	private void tryForLocationLock()
	{
		showProgressDialog("Finding your location");
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Each pass sleeps 1 s before checking, so a fix arriving at 2.3 s ends the loop
				// after the third sleep, at about 3 s. The most it waits is five passes, about 5
				// s. An interrupted sleep does not increment count, so that pass is repeated.
				int count = 0;
				while(count < 5)
				{
					try {
						Thread.sleep(1000);
						count++;
						if(mCurrentLocation != null) break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Dismissing the dialog and starting an activity must happen on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dismissProgressDialog();
						if(mCurrentLocation == null)
						{
							Toast.makeText(ZPBuildingZallezoActivity.this, "Unable to find your current location.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							showNearbyBuildingsActivity();
						}
					}
				});
				
			}
		}).start();
	}
	
	private void showNearbyBuildingsActivity()
	{
		Intent nxtIntnt = new Intent(this, ZPBuildingZallezoNearbyActivity.class);
		// The location is passed to the nearby screen as a Parcelable extra.
		nxtIntnt.putExtra("location", mCurrentLocation);
		startActivity(nxtIntnt);
	}
	
}
