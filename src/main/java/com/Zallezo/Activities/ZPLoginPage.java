/*
 * Lets a user sign in either with an email address or with a phone number plus country prefix, in
 * each case with a password read from a password field fragment. onCreate pre-fills the email from
 * an "email" intent extra or a device-registered address, and the phone number from owner info.
 * The changeUserId link flips a ViewFlipper between the two inputs, and
 * mCurrentViewFlipperChildIndex records which one is shown. The login button runs attemptLogin,
 * which checks the network and then dispatches to loginWithPhone or loginWithEmail. When the
 * current user is anonymous, its object id goes to the email path, which then calls
 * anonymousToExistingUser instead of login. Every successful callback ends in
 * handleFinishActivity.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPCountrySelectionDialog;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPPasswordFieldFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;

import java.util.List;
import java.util.Locale;

/**
 * This activity allows the user to login using his email or phone number and password
 */
public class ZPLoginPage extends ZPPreloginActivity implements View.OnClickListener,
ZPCountrySelectionDialog.ZPCountrySelectionListner, ZPHeaderFragment.OnHeaderFragmentInteractionListener 
{
	private TextView mPhonePrefixTextView = null;
	private ViewFlipper mUserSelectionViewFlipper = null;
	private TextView mUserIdSelectionTextView = null;
	/**
	 * Index of the child the flipper currently shows; it is compared with USER_SELECTED_EMAIL and
	 * USER_SELECTED_PHONE, so those values must match the child order of userNameViewFlipper in
	 * the layout.
	 */
	private int mCurrentViewFlipperChildIndex = 0;

	private int USER_SELECTED_EMAIL			= 0;
	private int USER_SELECTED_PHONE			= 1;
	private ZPUserOnboardingManager mUserOnBoardingMgr = ZPUserOnboardingManager.sharedInstance();
	private ZPUserManagerInterface mUserManager = ZPUserManagerProvider.getUser();

	/**
	 * Actions that are done as soon as the application is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// requestWindowFeature has to run before setContentView, which Android requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_login_page);
		// On recreation the fragment manager restores the header fragment itself, so adding it
		// only when there is no saved state avoids a second header.
		if (savedInstanceState == null)
			ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container);

		mPhonePrefixTextView = (TextView) findViewById(R.id.phone_prefix);
		ZPUtils.applyDefaultTypefce(ZPApplication.getContext(), findViewById(android.R.id.content));
		findViewById(R.id.forgot_password).setOnClickListener(this);
		mPhonePrefixTextView.setOnClickListener(this);
		findViewById(R.id.loginButton).setOnClickListener(this);
		
		 // Set the current country code
		mPhonePrefixTextView.setText(ZPUtils.getPhonePrefixForCountryCode(ZPOwnerInfo.getCountryCode()));
		
		// Try to restore the email address
		String email = null;
		// An "email" extra from the launching intent wins over the device-registered address; the
		// owner info lookup is used only when no such extra exists.
		if(getIntent() != null && getIntent().hasExtra("email"))
		{
			email = getIntent().getStringExtra("email");
		}
		else
		{
			email = ZPOwnerInfo.getOneDeviceRegisteredEmail();
		}
		((TextView)findViewById(R.id.email)).setText(email);

		// Attach the email picker and user id selection handlers
		findViewById(R.id.more_emails).setOnClickListener(this);
		mUserSelectionViewFlipper = (ViewFlipper) findViewById(R.id.userNameViewFlipper);
		findViewById(R.id.changeUserId).setOnClickListener(this);
		mUserIdSelectionTextView = (TextView) findViewById(R.id.changeUserId);
		
		// With the toggle hidden, mCurrentViewFlipperChildIndex stays at USER_SELECTED_EMAIL, so
		// attemptLogin always takes loginWithEmail, the only path that receives the anonymous
		// object id.
		if(mUserManager.isAnonymous())
		{
			mUserIdSelectionTextView.setVisibility(View.GONE);
		}
		
		String phoneNumber = ZPOwnerInfo.getPhoneNumberWithoutPrefix();
		if(phoneNumber != null && !TextUtils.isEmpty(phoneNumber))
		{
			((TextView)findViewById(R.id.phoneNumber)).setText(phoneNumber);
		}
		
		// Attach click handlers
		findViewById(R.id.register).setOnClickListener(this);
		
		// Set custom hint password text
		ZPPasswordFieldFragment passwordFragment = (ZPPasswordFieldFragment) getSupportFragmentManager().
				findFragmentById(R.id.password_fragment_container);
		// Assumes a ZPPasswordFieldFragment is already attached at password_fragment_container;
		// getPasswordInput relies on the same lookup.
		passwordFragment.setPasswordHintText("Password");
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Make the right button invisible
		ZPHeaderFragment headerFragment = (ZPHeaderFragment) ZPFragmentHelper.getFragment(
				getSupportFragmentManager(), R.id.header_fragment_container);
		headerFragment.setRightButtonVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TextView passwordText = (TextView)findViewById(R.id.passwordText);
		if (passwordText != null)
		{
			// The password is cleared every time the activity resumes, for example on return from
			// ZPForgotPassword, while the email and phone fields keep their text.
			passwordText.setText("");
		}
	}
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}
	
	/** Callback method called by the fragment to send events back to the activity */
	@Override
	public void onHeaderFragmentLeftItemClicked(View v) {
		finish();
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View v) {
		// Empty stub
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View v) {
		// Empty stub
	}

	@Override
	public void onClick(View v) 
	{
		// The keyboard is hidden before every action, including those that open a dialog or start
		// another activity.
		ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());
		switch (v.getId()) 
		{
		case R.id.forgot_password:
			startActivity(new Intent(this, ZPForgotPassword.class));
			break;

		case R.id.loginButton:
			attemptLogin();
			break;
		
		case R.id.changeUserId:
			// The link always names the input that is not shown: after switching to phone it
			// offers email, and after switching back it offers phone.
			if(mCurrentViewFlipperChildIndex == USER_SELECTED_EMAIL)
			{
				mUserSelectionViewFlipper.setDisplayedChild(USER_SELECTED_PHONE);
				mCurrentViewFlipperChildIndex = USER_SELECTED_PHONE;
				mUserIdSelectionTextView.setText(R.string.sign_in_email_underline);
			}
			else
			{
				mUserSelectionViewFlipper.setDisplayedChild(USER_SELECTED_EMAIL);
				mCurrentViewFlipperChildIndex = USER_SELECTED_EMAIL;
				mUserIdSelectionTextView.setText(R.string.sign_in_phone_underline);
			}
			break;
			
		case R.id.phone_prefix:
			ZPCountrySelectionDialog.newInstance(this).show(getSupportFragmentManager(), ZPCountrySelectionDialog.TAG);
			break;
			
		case R.id.more_emails:
			showEmailPicker();
			break;
			
		// Unlike forgot_password, this finishes the page, so pressing back from signup does not
		// return here.
		case R.id.register:
			startActivity(new Intent(this, ZPSignupPage.class));
			finish();
			break;
			
		default:
			//Do nothing	
		}
	}
	
	
	
	@Override
	public void onCountrySelected(String countryName) 
	{
		// loginWithPhone later reads this text back and prepends "+" to look up the country ISO
		// code.
		mPhonePrefixTextView.setText(ZPUtils.getPhonePrefixForCountryName(countryName));
	}
	
	/**
	 * Attempt to login with the credentials provided by user
	 */
	protected void loginWithEmail(String userId) {
		// The email is lowercased with Locale.ENGLISH so the result does not depend on the device
		// locale, for example with the Turkish dotted and dotless i.
		final String email = getEmailText();
		final String password = getPasswordInput();

		// Validate input
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			Toast.makeText(ZPLoginPage.this, "Username and password are required", Toast.LENGTH_SHORT).show();
			return;
		}

		// Show a progress dialog while the sign in operation is in progress
		showProgressDialog(null);

		// An empty userId means the user is not anonymous, so a plain login runs; otherwise the
		// anonymous account is carried over to the existing account with these credentials.
		if (TextUtils.isEmpty(userId)) {
			// Simple login operation
			mUserOnBoardingMgr.login(this, email, password, new ZPUserOnboardingManager.OnLoginListener() {
				@Override
				public void onLoginCompleted(Intent resultIntent, ZPException e) {
					dismissProgressDialog();
					if (e == null) {
						handleFinishActivity(resultIntent);
					} else {

						// The progress dialog is dismissed in every case, but the error alert is
						// shown only while the activity is not finishing, because it needs a live
						// window.
						if(!isFinishing())
						{
							ZPAlertHelper.showError(ZPLoginPage.this, e);
						}
					}
				}
			});
		} else {
			mUserOnBoardingMgr.anonymousToExistingUser(this, email, password,
					new ZPUserOnboardingManager.OnAnonymousToExistingUserLoginListener() {
				@Override
				public void onAnonymousToExistingUserCompleted(Intent resultIntent,
						ZPException e) {
					dismissProgressDialog();
					if (e == null) {
						handleFinishActivity(resultIntent);
					} else {

						if(!isFinishing())
						{
							ZPAlertHelper.showError(ZPLoginPage.this, e);
						}
					}
				}
			});
		}
	}

	/**
	 * Login using phone number
	 */
	protected void loginWithPhone() {
		// Starting with "+" means that if the prefix view shows 44, the country lookup receives
		// "+44".
		String phoneNumberPrefix = "+";
		String phoneNumber = "";

		phoneNumberPrefix += ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.phone_prefix);
		phoneNumber = ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.phoneNumber);
		String password = getPasswordInput();

		// Validate input
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
			Toast.makeText(ZPLoginPage.this, "Username and password are required", Toast.LENGTH_SHORT).show();
			return;
		}

		// Show progress dialog
		super.showProgressDialog(null);

		// Get country iso value
		String countryISO = ZPUtils.CountryInfo.get(this, 0, 1, phoneNumberPrefix);

		// The ISO code derived from the prefix, not the prefix text itself, is what goes to the
		// phone login.
		mUserOnBoardingMgr.loginWithPhone(this, phoneNumber, countryISO, password,
				new ZPUserOnboardingManager.OnLoginListener() {
			@Override
			public void onLoginCompleted(android.content.Intent resultIntent, ZPException e) {
				dismissProgressDialog();
				if (e == null) {
					handleFinishActivity(resultIntent);
				} else {

					if(!isFinishing())
					{
						ZPAlertHelper.showError(ZPLoginPage.this, e);
					}
				}
			}
		});
	}

	/**
	 * Dispatch the call to the corresponding method based on auth parameters
	 */
	protected void attemptLogin() {
		// Ensure that we are connected to network
		if (!ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
			// The network check comes before dispatching, so neither login path shows a progress
			// dialog when the device is offline.
			Toast.makeText(this, R.string.err_nw_not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		String userId = "";
		if(mUserManager.isAnonymous())
		{
			userId = mUserManager.getObjectId();
		}
		
		// Any index other than USER_SELECTED_PHONE, including the initial 0, takes the email path.
		if(mCurrentViewFlipperChildIndex == USER_SELECTED_PHONE) {
			loginWithPhone();
		} else {
			loginWithEmail(userId);
		}
	}

	protected void showEmailPicker()
	{
		// Get the email addresses registered on the device
		final List<String> emails = ZPOwnerInfo.getDeviceRegisteredEmails();
		
		// If the list is null, do nothing
		if(emails == null)
		{
			// A null list leaves the field unchanged, while an empty list still opens a dialog
			// with no items.
			return;
		}
		
		// Convert the list to a charSequence array
		CharSequence[] emailItems = emails.toArray(new CharSequence[emails.size()]);

		// Final reference to the email view
		final TextView emailView = (TextView) findViewById(R.id.email);
		
		// Get the current selected index
		int selectedIndex = -1;
		if (!TextUtils.isEmpty(emailView.getText())) {
			selectedIndex = emails.indexOf(emailView.getText().toString());
		}
		
		// Define the click listener
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// emailItems was built from emails in the same order, so the dialog position
				// "which" indexes emails directly.
				String selectedEmail = emails.get(which);
				emailView.setText(selectedEmail);
				dialog.cancel();
			}
		};

		// Creat and show the dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.msg_select_email).setCancelable(true)
		.setSingleChoiceItems(emailItems, selectedIndex, clickListener)
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog emailPickerDialog = dialogBuilder.create();
		emailPickerDialog.show();
	}

	protected String getEmailText()
	{
		return ((TextView)findViewById(R.id.email)).getText().toString().toLowerCase(Locale.ENGLISH);
	}

	protected String getPasswordInput()
	{
		ZPPasswordFieldFragment passwordFragment = (ZPPasswordFieldFragment) getSupportFragmentManager().
				findFragmentById(R.id.password_fragment_container);
		return passwordFragment.getPasswordText();
	}
	
	/**
	 * Handle finishing of the activity
	 * 
	 * @param resultIntent : result received from authentication phase
	 */
	private void handleFinishActivity(android.content.Intent resultIntent) {
		// getCallingActivity is non-null only when this page was started for a result. In that
		// case the caller gets just RESULT_OK and resultIntent is dropped; otherwise resultIntent
		// is launched.
		if (getCallingActivity() != null) {
			// Activity was called by another activity, is waiting for a result
			setResult(RESULT_OK);
			finish();
		} else {
			// We need to handover it to the home activity
			startActivity(resultIntent);
			finish();
		}
	}
}
