/*
 * Shows the signed-in user's profile, points and referral balance, along with actions to edit the
 * profile, change the password, earn more and log out. onCreate attaches the listeners, shows the
 * raw points value and starts a referral-balance fetch. The fetch callback then either writes a
 * rupee amount or hides both money rows. onResume refills every profile field from the cached user
 * on each return, and the header's right button refetches the user from the server and refills the
 * fields on success. Logout first asks for confirmation and then goes through the onboarding
 * manager. If that fails, the user can retry or force a logout, and either successful path starts
 * the returned login intent and finishes this screen.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPSideMenuActionHandler;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;

/**
 * Shows the user's profile, referral balance and logout option.
 */
public class ZPViewProfile extends ZPPostLoginActivity implements View.OnClickListener, ZPActivityInterface, ZPHeaderFragment.OnHeaderFragmentInteractionListener {

	private ZPUserOnboardingManager mOnBoardingManager = ZPUserOnboardingManager.sharedInstance();
	/**
	 * One user-manager object serves every read and fetch on this screen, so populateUserProfile
	 * shows whatever the latest fetch stored in it.
	 */
	private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
	private TextView app_privacy;
	/**
	 * These two rows are always hidden together by hideZPMoney.
	 */
	private RelativeLayout rlZPMoneyHeader, rlZPMoneyDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

			super.initActivity(savedInstanceState, R.layout.zp_view_profile, this);

			// The header is added only on first creation, because on recreation the fragment
			// manager restores it and adding it again would stack a second header.
			if (savedInstanceState == null)
				ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container, R.drawable.ic_back, R.drawable.ic_refresh_white, "My Profile");
			
			View view;
			// The null checks let a layout without these views still load without a crash.
			if (((view = findViewById(R.id.logout)) != null)){view.setOnClickListener(this);}
			if (((view = findViewById(R.id.earn_more)) != null)) {view.setOnClickListener(this);}
			
			// The version click is wired only in debug mode. onClick and showDebugCityDialog
			// repeat the check anyway.
			if (ZPApplication.isDebugMode()) 
			{
			view = findViewById(R.id.app_version);
			view.setOnClickListener(this);
			}
			
			app_privacy =(TextView)findViewById(R.id.app_privacy);
			
			
			rlZPMoneyHeader = (RelativeLayout)findViewById(R.id.rlZPMoneyHeader);
			rlZPMoneyDetail = (RelativeLayout)findViewById(R.id.rlZPMoneyDetail);
			
			// Shows the points without the rupee prefix until the fetch callback or onResume
			// rewrites the field.
			setTextById(R.id.zallezo_money, String.valueOf(mUser.getZallezoPoints()));
			findViewById(R.id.busy_indicator).setVisibility(View.VISIBLE);


	
	mUser.fetchReferralBalance(this, 
			new ZPUserManagerInterface.OnFetchBalanceListener() {

				@Override
				public void onReferralBalanceFetched(Integer aReferralAmount,
						ZPException aReferralFetchError) {

					findViewById(R.id.busy_indicator).setVisibility(View.GONE);
					// Both an error and an amount of zero or less hide the money rows. For
					// example, 150 becomes the rupee string followed by "150".
					if(aReferralFetchError==null)
					{
						if(aReferralAmount > 0)
						{
							setTextById(R.id.zallezo_money, getString(R.string.rupee)+aReferralAmount);
						}
						else
						{
							hideZPMoney();
						}
					}
					else
					{

							hideZPMoney();
					}
				}
			});
		
		
		app_privacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// If no installed app can open the link, ActivityNotFoundException is caught and
				// only logged, so the tap does nothing visible.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/privacy.php"));
					startActivity(intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
				
			}
			});
	}


	private void populateUserProfile() {

		setTextById(R.id.profile_name, mUser.getDisplayName());
		setTextById(R.id.email, mUser.getEmailID());

		String city = mUser.getCity();
		// A null or empty city is shown as "Other".
		if (TextUtils.isEmpty(city)) {city = "Other";}
		setTextById(R.id.user_city, city);

		String country = ZPUtils.CountryInfo.get(this, 2, 0, mUser.getCountryCode());
		// A null lookup result leaves the country field with whatever text it already had.
		if (country != null) {setTextById(R.id.country_name, country);}

		setTextById(R.id.app_version, ZPApplication.isDebugMode() ? ZPApplication.getVersionName() : ZPApplication.getVersionName());

		setTextById(R.id.zallezo_money, getString(R.string.rupee)+String.valueOf(mUser.getZallezoPoints()));
	}

	/**
	 * The View parameter gives this method the signature Android requires for layout onClick
	 * handlers.
	 */
	public void editViewProfile(View v) {
		Intent editProfileIntent = new Intent(getApplicationContext(), ZPEditViewProfile.class);
		startActivity(editProfileIntent);
	}
	
	public void changePassword(View v){
		
		Intent changepwdIntent = new Intent(getApplicationContext(), ZPChangePassword.class);
		startActivity(changepwdIntent);
	}
	
	/**
	 * Repopulated on every resume, so changes made in ZPEditViewProfile or ZPChangePassword appear
	 * on return. This also rewrites zallezo_money from getZallezoPoints with the rupee prefix.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		populateUserProfile();
	}

	/**
	 * Assumes that viewId exists in the current layout and is a TextView. Otherwise the cast or
	 * the call fails.
	 */
	protected void setTextById(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.earn_more: {
			// Delegates to ZPSideMenuActionHandler with page action 1 and no extra data.
			ZPSideMenuActionHandler sideMenuActionHandler = new ZPSideMenuActionHandler(this, 0);
			sideMenuActionHandler.handlePageAction(1, null);

			break;

		}
		case R.id.logout: {

			// Only the positive button leads to logout. Cancel, or dismissing the dialog, just
			// closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name)
			.setMessage(R.string.msg_logout)
			.setCancelable(true)
			.setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					performLogout();
				}

			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			});

			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}

		case R.id.app_version: {

			if (ZPApplication.isDebugMode()) {

				showDebugCityDialog();
			}
			break;
		}

		default: {

			break;
		}

		}

	}

	protected void showDebugCityDialog() {

		// The debug check is repeated so that a direct call outside debug mode does nothing.
		if (!ZPApplication.isDebugMode()) {return;}

		// The current value is read only to show in the message. YES writes true, NO writes false,
		// and dismissing the dialog leaves the value unchanged.
		boolean ignoreCityLocation = ZPPreferences.getBoolean("com.zallezo.debug.alwaysfindusercity");
		String message = "Always find user city?\n" + "Current state: " + (ignoreCityLocation ? "Yes" : "No");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Zallezo Debug")
		.setMessage(message)
		.setCancelable(true)
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				ZPPreferences.putBoolean("com.zallezo.debug.alwaysfindusercity", false);
			}

		})
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				ZPPreferences.putBoolean("com.zallezo.debug.alwaysfindusercity", true);
			}

		});

		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();

	}

	protected void performLogout() {

		// The progress dialog is dismissed first in the callback, whatever the outcome.
		showProgressDialog(null);
		mOnBoardingManager.logout(this, new ZPUserOnboardingManager.OnLogoutListener() {

			@Override
			public void onLogoutCompleted(Intent loginActivityIntent, ZPException logoutError) {

				dismissProgressDialog();

				if (logoutError == null) {

					startActivity(loginActivityIntent);
					finish();

				} else {
					// On failure, the positive button retries by calling performLogout again,
					// which shows a fresh progress dialog. Any other button value forces the
					// logout.
					ZPAlertHelper.showCancelableAlertDialog(ZPViewProfile.this,
							getString(R.string.err_logout_sync_failed), getString(R.string.btn_try_gain),
							getString(R.string.btn_logout),
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: { // try gain

								performLogout();
								break;
							}
							default: { // logout

								mOnBoardingManager.forceLogout(ZPViewProfile.this, new ZPUserOnboardingManager.OnForceLogoutListener() {

									@Override
									public void onForceLogout(Intent loginActivityIntent, ZPException ZPException) {

										// The error passed to the force-logout callback is
										// ignored, and the login screen is always opened.
										startActivity(loginActivityIntent);
										finish();

									}
								});

								break;
							}

							}

						}
					});
				}
			}
		});

	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View headerView) {

	}

	private void hideZPMoney()
	{
		rlZPMoneyHeader.setVisibility(View.GONE);
		rlZPMoneyDetail.setVisibility(View.GONE);
	}
	@Override
	public int getActionId() {
		// Returns 0 as its action id and true for hasAppMenuEntry, whereas ZPVerifyEmailActivity
		// returns -1 and false.
		return 0;
	}

	@Override
	public boolean hasAppMenuEntry() {
		return true;
	}

	@Override
	public void onLocalBroadcast(Intent intent) {

	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View headerView) {
		// The left header item, given the back icon in onCreate, just closes the screen.
		finish();
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View headerView) {
		// Both the progress dialog and the busy indicator stay visible until the fetch callback.
		showProgressDialog(null);
		findViewById(R.id.busy_indicator).setVisibility(View.VISIBLE);
		
		mUser.fetchUser(this, new ZPUserManagerInterface.OnFetchUserListener() {
			
			@Override
			public void onUserFetched(ZPUserManagerInterface zpumi, ZPException userFetchError) {
				
				// If the screen is already finishing when the fetch returns, the callback skips
				// all UI work.
				if (isFinishing()) {return;}

				dismissProgressDialog();
				findViewById(R.id.busy_indicator).setVisibility(View.GONE);
				
				if (userFetchError != null) {
					Toast.makeText(ZPViewProfile.this, "Unable to update profile.", Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(ZPViewProfile.this, "Profile updated.", Toast.LENGTH_SHORT).show();
					// The fields are refilled only on success, so a failed refresh keeps the old
					// values on screen.
					populateUserProfile();
				}
			}
		});
		
	}
}
