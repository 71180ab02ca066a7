/*
 * Base for the app's activities: a subclass calls initActivity from onCreate instead of
 * super.onCreate, passing a ZPActivityInterface that receives its local broadcasts. Two flags
 * record whether the receiver is registered with LocalBroadcastManager and whether location
 * updates were started. Lifecycle hooks use these flags to stop updates and unregister the
 * receiver, and to forward onStart and onStop to the advertising SDK manager. One progress dialog
 * is created lazily and reused.
 */
package com.Zallezo.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.Zallezo.AdvertisingSDK.ZPAdvertisingSDKManager;
import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Managers.ZPLocationManager;
import com.Zallezo.R;

/**
 * Base activity with helper methods for dialogs, progress dialogs, local broadcasts and location updates.
 */
public abstract class ZPBaseActivity extends AppCompatActivity 
{
	private static final String TAG = ZPBaseActivity.class.getSimpleName();
	private static final boolean DEBUG = ZPBuildConfig.isDebugMode();
	/**
	 * Set by initActivity; onResume throws while it is null, and the broadcast receiver calls into
	 * it.
	 */
	private ZPActivityInterface mImplementation = null;
	/**
	 * Guards unregisterLocalReceiver so that calls from both finish and onDestroy unregister only
	 * once.
	 */
	private boolean mIsRegisteredWithLB = false;
	private boolean mIsRegisteredWithLocationUpdates = false;	
	private ProgressDialog mProgressDlg = null;
	private boolean mIsLaunchedFromSavedInstance = false;
	
	private BroadcastReceiver mLocalBroadcastReciever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mImplementation.onLocalBroadcast(intent);
		}
	};

	/**
	 * requestWindowFeature has to run before setContentView. A layoutId of 0 skips both, leaving
	 * the subclass to set its own content.
	 */
	protected void initActivity(Bundle savedInstanceState, int layoutId, ZPActivityInterface impl)
	{		
		mImplementation = impl;
		setLaunchedFromSavedInstance(savedInstanceState != null);
		
		if(layoutId != 0)
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		if(layoutId != 0)
		{
			setContentView(layoutId);
			applyTypeface();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		ZPAdvertisingSDKManager.getSharedInstance().onStart(this);
	}
	
	@Override
	protected void onResume() {
		if(getImplementation() == null)
		{
			throw new RuntimeException("onCreate(Bundle savedInstanceState, ZPActivityInterface impl) not called in your Activity's onCreate");
		}
		// stopLocationUpdates clears this flag, so updates stopped in onStop are not restarted
		// here. A subclass that needs them again calls startLocationUpdates, as the building
		// activity does in onResume.
		if(mIsRegisteredWithLocationUpdates)
		{
			ZPLocationManager.getSharedInstance().startUpdates();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ZPAdvertisingSDKManager.getSharedInstance().onStop(this);
		// Closing the dialog when the activity stops keeps a progress dialog from staying attached
		// to a window that is no longer visible.
		dismissProgressDialog();
		if(mIsRegisteredWithLocationUpdates)
		{
			if(DEBUG) Log.d(TAG, "stopping location updates and disconnecting location services");
			stopLocationUpdates();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.e("OnUser"," >>>  Called");
		// Runs when the user leaves by their own action, for example with Home, and stops updates
		// whether or not they were started.
		stopLocationUpdates();
	}

	@Override
	public void finish() {
		super.finish();
		// Stops updates and drops the receiver as soon as finishing starts, before onStop or
		// onDestroy arrive.
		stopLocationUpdates();
		unregisterLocalReceiver();
	}

	@Override
	protected void onDestroy() {
		// Also when the activity goes without finish (rotation, or the system reclaiming it).
		unregisterLocalReceiver();
		super.onDestroy();
	}

	protected ZPActivityInterface getImplementation()
	{
		return mImplementation;
	}
	
	@Deprecated
	public void showAlertDialog(int message, int positiveButtonMsg, int negativeButtonMsg, DialogInterface.OnClickListener dlgListener)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.app_name)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(positiveButtonMsg, dlgListener);
		
		// Pass 0 as negativeButtonMsg for a single-button dialog.
		if(negativeButtonMsg > 0)
		{
			dlgBuilder.setNegativeButton(negativeButtonMsg, dlgListener);
		}
		
		AlertDialog dlg = dlgBuilder.create();
		// setCancelable(false) on the created dialog overrides the builder's true, so the back key
		// cannot dismiss it.
		dlg.setCancelable(false);
		dlg.show();
	}
	
	@Deprecated
	public void showConfirmationDialog(String message, String positiveButtonMsg, DialogInterface.OnClickListener dlgListener)
	{
		// Skipped while finishing, so no dialog is attached to an activity that is closing.
		if(isFinishing())
			return;
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.app_name)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(positiveButtonMsg, dlgListener);
		
		AlertDialog dlg = dlgBuilder.create();
		dlg.setCancelable(false);
		dlg.show();
	}
	
	@Deprecated
	public void showConfirmationDialog(int message, int positiveButtonMsg, DialogInterface.OnClickListener dlgListener)
	{
		showConfirmationDialog(getString(message), getString(positiveButtonMsg), dlgListener);
	}
	
	protected void startLocationUpdates()
	{
		// The receiver is registered before updates start, so the first location broadcast has a
		// listener.
		registerLocalReceiver("com.zallezo.locationupated");
		ZPLocationManager.getSharedInstance().startUpdates();
		mIsRegisteredWithLocationUpdates = true;
	}
	
	protected void stopLocationUpdates()
	{
		// The app's only request for the location permission.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
		{
			// requestPermissions is asynchronous: the stop below runs at once, whatever the user
			// answers.
			ActivityCompat.requestPermissions(this,  new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS}, 1001);
		}
		ZPLocationManager.getSharedInstance().stopUpdates();
		mIsRegisteredWithLocationUpdates = false;
	}
	
	protected void registerLocalReceiver(String action1)
	{
		mIsRegisteredWithLB = true;
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReciever, new IntentFilter(action1));
	}
	
	protected void unregisterLocalReceiver()
	{
		if(mIsRegisteredWithLB)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReciever);
			mIsRegisteredWithLB = false;
		}
	}
	
	protected void applyTypeface()
	{
		ZPTypeface.apply("Roboto-Light", findViewById(android.R.id.content));
	}
	
	public void showProgressDialog(String msg)
	{
		// The dialog is created once and reused. If it is already showing, the call returns early
		// and the message is not changed.
		if(mProgressDlg == null) mProgressDlg = ZPUtils.createProgressDialog(this);
		if(mProgressDlg.isShowing()) return;
		if(msg != null)
		{
			mProgressDlg.setMessage(msg);
		}
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();
	}
	
	public void showCancelableProgressDialog(String msg)
	{
		showProgressDialog(msg);
		// Cancelable is set after showing, overriding the false that showProgressDialog sets.
		mProgressDlg.setCancelable(true);			
	}
	
	public void dismissProgressDialog()
	{
		// Also dismissed while finishing, so the dialog does not outlive the window.
		if(mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();
	}

	/**
	 * True when onCreate received a saved state bundle, meaning the activity was recreated.
	 */
	protected boolean isLaunchedFromSavedInstance() {
		return mIsLaunchedFromSavedInstance;
	}

	private void setLaunchedFromSavedInstance(boolean isLaunchedFromSavedInstance) {
		this.mIsLaunchedFromSavedInstance = isLaunchedFromSavedInstance;
	}
}
