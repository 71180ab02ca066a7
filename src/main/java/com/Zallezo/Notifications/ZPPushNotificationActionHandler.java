/*
 * Routes a tapped push notification to its follow-up action. handleNotification stores the
 * notification and listener in fields that every later step reads, so it must be called first. It
 * then either asks the listener to show a confirmation dialog or acts at once. Acting opens "http"
 * actions in an outside viewer, or dispatches short action keys to a page jump or to a lookup of a
 * Zallezo by code, taken from the manager if present and fetched over the network otherwise.
 * Outcomes go back through didHandlePushNotification, with an exception when something fails.
 */
package com.Zallezo.Notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.Zallezo.Activities.ZPHomeScreen2;
import com.Zallezo.Activities.ZPZallezoCongratsActivity;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ZPPushNotificationActionHandler
{
	public interface ZPPushNotificationActionHandlingListener
	{
		public void					showNotificationConfirmationDialog (String notificationMessage,
											String actionTitle,
											DialogInterface.OnClickListener listener);
		
		public void					willStartHandlingNotification ();
		
		public void					didHandlePushNotification (ZPNotificationModel notification, Exception error);
	}
	
	private Activity 							mActivity;
	
	private ZPNotificationModel					mNotificationModel;
	
	private ZPPushNotificationActionHandlingListener	mListener;

	public ZPPushNotificationActionHandler (Activity activity)
	{
		mActivity = activity;
	}
	
	public void									handleNotification (ZPNotificationModel notification,
													ZPPushNotificationActionHandlingListener listener)
	{
		mNotificationModel = notification;
		mListener = listener;
		// The dialog appears only for dialog payloads not yet acted on; every other notification
		// skips confirmation and acts directly.
		if (mNotificationModel.getNotificationPayload ().isDialog () && !mNotificationModel.isActed ()) {
			showAndActOnPushNotificationPayload (mNotificationModel.getNotificationPayload ());
		} else {
			actOnPushNotificationPayload (mNotificationModel.getNotificationPayload ());
		}
	}
	
	private void								showAndActOnPushNotificationPayload (final ZPNotificationPayload payload)
	{
		// If the "alert" key is missing, the exception is only printed and the dialog still
		// appears, with empty text.
		String message = "";
		try {
			message = payload.getPayload ().getString("alert");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The action runs only when the OK button is clicked. The click handler uses the captured
		// payload parameter, not the field.
		mListener.showNotificationConfirmationDialog (message, mActivity.getResources ().getString (R.string.btn_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				
				actOnPushNotificationPayload (payload);
			}
		});
	}
	
	private void								actOnPushNotificationPayload (ZPNotificationPayload payload)
	{
		// A null action does nothing, and the listener is never called.
		if (payload.getAction () != null) {
			// Any action beginning with "http", including https, counts as a link. The URI opened
			// comes from getActionURI, not from the action string.
			if (payload.getAction ().startsWith ("http")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse (payload.getActionURI ().toString ()));
				
		        // IMPLICIT INTENT
				mActivity.startActivity (i);
				// Success is reported as soon as the viewer is started, without waiting for it.
				mListener.didHandlePushNotification (mNotificationModel, null);
			} else {
				performAction (payload.getAction (), payload.getActionData ());
			}
		}
	}
	
	private void								performAction (String actionKey, String actionData)
	{
		// "fz" and "oz" both fetch by code and "p" opens a page. Any other key is ignored and no
		// callback is sent.
		if ("fz".equals (actionKey)) {
		    // FETCH ZALLEZO WITH CODE
			fetchZallezo (actionData);
		} else if ("p".equals (actionKey)) {
			// OPEN PAGE
			// data will be a number indicating the page to open
			Intent homeScreenIntent = new Intent(mActivity, ZPHomeScreen2.class);
		    homeScreenIntent.setAction ("com.zallezo.action.openpage");
		    // Integer.valueOf turns data "2" into 2. Non-numeric or null data throws
		    // NumberFormatException here, before the listener is told.
		    homeScreenIntent.putExtra ("pagetoopen", Integer.valueOf (actionData));
		    // The listener is notified before the home screen starts.
		    mListener.didHandlePushNotification (mNotificationModel, null);
		    mActivity.startActivity (homeScreenIntent);
		} else if ("oz".equals (actionKey)) {
			// FETCH ZALLEZO WITH CODE
			fetchZallezo (actionData);
		}
	}
	
	private void								fetchZallezo (String code)
	{		
		// A null code ends silently, with no listener callback.
		if (code != null)
		{
			// A model the manager already holds is handled with no network call, using the same
			// action id 12 as a fetched model that is not owned by the user.
			if (ZPZallezoManager.getSharedInstance ().isZallezoExists (code))
			{
				ZPZallezoActionsHandler.getSharedInstance ().handleAction (ZPZallezoManager.getSharedInstance ().getModel (code), 12);
				mListener.didHandlePushNotification (mNotificationModel, null);
			}
			else
			{
				// FETCH ZALLEZO
				// CHECK NETWORK
				if (ZPDeviceInfo.isConnectedToNetwork (mActivity) == false)
				{
					// When offline, the same text is toasted and passed as the error, and the
					// method returns before willStartHandlingNotification.
					Toast.makeText (mActivity, mActivity.getResources ().getString (R.string.err_nw_not_connected), Toast.LENGTH_LONG).show ();
					mListener.didHandlePushNotification (mNotificationModel, new Exception (mActivity.getResources ().getString (R.string.err_nw_not_connected)));
					return;
				}
				// Sent only on the network path, so the listener knows a slow fetch is under way.
				mListener.willStartHandlingNotification ();
				ArrayList<String> codes = new ArrayList<String> ();
				codes.add (code);
				ZPZallezoManager.getSharedInstance ().fetchZipprs (codes, new ZPZallezoRestAPIInterface.FetchZallezoCallback ()
				{
					
					public void onFetchCompleted (List<ZPZallezoModel> models, ZPException error) {
						// A server error is forwarded to the listener unchanged.
						if (error != null) {
							mListener.didHandlePushNotification (mNotificationModel, error);
						} else if (models != null && models.size () > 0) {
							// Only one code was requested, so only the first model is used.
							ZPZallezoModel zallezoModel = models.get (0);
					    	// A Zallezo owned by the user is added to the personal list and opens
					    	// the congrats screen. Any other is handled as a locally found one
					    	// would be.
					    	if (zallezoModel.isOwnedbyLoggedInUser ()) {
					    		// ZALLEZO OWNED BY LOGGED IN USER GO TO THE ZALLEZO CONGRATS SCREEN
					    		ZPZallezoManager.getSharedInstance ().addToPersonal (zallezoModel);
					    		Intent completeInfoIntent = new Intent (mActivity, ZPZallezoCongratsActivity.class);
								completeInfoIntent.putExtra ("zallezoModel", zallezoModel);
								mActivity.startActivity (completeInfoIntent);
					    	} else {
					    	    ZPZallezoActionsHandler.getSharedInstance ().handleAction (zallezoModel, 12);
					    	}
							mListener.didHandlePushNotification (mNotificationModel, null);
						} else {
							// A null or empty result with no error is reported as a fetch failure.
							mListener.didHandlePushNotification (mNotificationModel, new Exception (mActivity.getResources ().getString (R.string.err_fetch_zallezo_failed)));
						}
					}
				});
			}
		}
	}
}
