/*
 * Lets a user request a password reset by email or by phone, using an input fragment that switches
 * between the two kinds of entry. The send button calls the email or the phone request depending
 * on the fragment's current input type, where 0 means email. Each request rejects blank input and
 * checks the network first. It then shows a progress dialog, and its callback shows either a
 * confirmation or the error. Picking a country from the phone-prefix dialog writes that country's
 * prefix back into the input fragment, and a local login broadcast, listened for while the screen
 * is open, finishes it.
 */
package com.Zallezo.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPCountrySelectionDialog;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

public class ZPForgotPassword extends ZPPreloginActivity implements ZPCountrySelectionDialog.ZPCountrySelectionListner,
		ZPHeaderFragment.OnHeaderFragmentInteractionListener, ZPUserIdInputFragment.OnPhonePrefixClickListener {

	/**
	 * The label is kept in a field so the click listener can change its text after each toggle.
	 */
	TextView changeUserIdLabel = null;
	/**
	 * The user manager is fetched when the field is initialised, before onCreate runs.
	 */
	private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();

	/**
	 * The fragment is looked up in its container on each call instead of being cached, so the
	 * result is always the instance that is currently attached, or null if there is none.
	 */
	private ZPUserIdInputFragment getUserInputFragment() {
		return (ZPUserIdInputFragment) getSupportFragmentManager().findFragmentById(R.id.useridInputFragmentContainer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_forgot_password);
		if (savedInstanceState == null)
			ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container, R.drawable.ic_back, null);

		changeUserIdLabel = (TextView) findViewById(R.id.changeUserId);
		findViewById(R.id.changeUserId).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ZPUserIdInputFragment inputFragment = getUserInputFragment();

				if (inputFragment != null) {
					// The label offers the other kind of input: when the toggle returns 0 (email
					// now shown), the label offers phone, and otherwise it offers email.
					int selectedType = inputFragment.toggleUserInput();

					if (selectedType == 0) {
						changeUserIdLabel.setText(R.string.forgot_password_phone_underline);
					} else {
						changeUserIdLabel.setText(R.string.forgot_password_email_underline);
					}
				}
			}
		});

		// The typeface is applied to the whole content tree, which only works after setContentView
		// has inflated it.
		ZPUtils.applyDefaultTypefce(ZPApplication.getContext(), findViewById(android.R.id.content));

		final Button sendButton = (Button) findViewById(R.id.send_button);
		TextView contactSupportTxt = (TextView) findViewById(R.id.forgot_contact_us);
		contactSupportTxt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openSupportPage(null);
			}
		});

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same 0 value as the toggle means email; any other value takes the phone
				// path.
				int selectedUserInput = getUserInputFragment().selectedUserInput();
				if (selectedUserInput == 0) {
					forgotPasswordRecoveryFromEmail();
				} else {
					forgotPasswordRecoveryFromPhone();
				}
			}
		});
	}

	private void forgotPasswordRecoveryFromEmail() {
		final String username = getUserInputFragment().getEmail();

		// Blank input produces only a toast and no request is sent.
		if (username != null && !TextUtils.isEmpty(username)) {
			// The keyboard is hidden before the progress dialog appears, using whichever view has
			// focus.
			ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());

			if (ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
				// The dialog is final so the callback can dismiss it, and it is dismissed first on
				// both success and error.
				final ProgressDialog progressDialog = ZPUtils.createProgressDialog(this);
				progressDialog.show();

				mUser.forgotPasswordWithEmail(this, username, new ZPUserManagerInterface.OnForgotPasswordListener() {

					@Override
					public void onForgotPasswordProcedureInitiated(ZPException error) {
						progressDialog.dismiss();
						// A null error means the server accepted the request, so the user gets a
						// confirmation rather than an error.
						if (error == null) {
							ZPAlertHelper.showConfirmationDialog(ZPForgotPassword.this, getString(R.string.msg_reset_password_confirmation),
									getString(R.string.btn_ok), null);
						} else {
							ZPAlertHelper.showError(ZPForgotPassword.this, error);
						}
					}
				});
			} else {
				Toast.makeText(ZPApplication.getContext(), R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Enter Email", Toast.LENGTH_LONG).show();
		}
	}

	private void forgotPasswordRecoveryFromPhone() {
		// Only the number without its prefix is taken here; the country is worked out separately
		// from the prefix field below.
		final String phone = getUserInputFragment().getPhoneWithoutPrefix();

		if (phone != null && !TextUtils.isEmpty(phone)) {
			ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());
			if (ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
				final ProgressDialog progressDialog = ZPUtils.createProgressDialog(this);
				progressDialog.show();

				// The number goes without its prefix, with the country of the prefix shown (the
				// owner's, or the one onCountrySelected set).
				String countryISO = ZPUtils.CountryInfo.get(this, 0, 1,
						ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.phone_prefix));
				mUser.forgotPasswordWithPhone(this, countryISO, phone, new ZPUserManagerInterface.OnForgotPasswordListener() {

					@Override
					public void onForgotPasswordProcedureInitiated(ZPException error) {
						progressDialog.dismiss();
						if(error==null){
					// The confirmation text is the send_reset_password string plus a space and the
					// number as entered, for example "<text> 5551234".
					ZPAlertHelper.showConfirmationDialog(ZPForgotPassword.this, getString(R.string.send_reset_password) + " "
							+ phone, getString(R.string.btn_ok), null);
						}else{
							ZPAlertHelper.showError(ZPForgotPassword.this, error);
						}
					}
				});
			} else {
				Toast.makeText(ZPApplication.getContext(), R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Enter Phone Number", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This hook does nothing; ZPForgotPasswordResetConfirmListener calls it when a dialog button
	 * is clicked.
	 */
	protected void onResetConfirmed() {
	}

	/**
	 * With a non-null username, the user sees a toast and the support page gets
	 * secondaryInfoPresent "notThere". With null, the page gets "there" and a null username. The
	 * contact-us link passes null, so it takes the second branch.
	 */
	protected void openSupportPage(String username) {
		if (username != null) {
			Toast.makeText(this, R.string.msg_unable_to_reset_pswd_contact_support, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, ZPPreloginSupportPage.class);
			Bundle bundle = new Bundle();
			bundle.putString("username", username);
			bundle.putString("secondaryInfoPresent", "notThere");
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ZPPreloginSupportPage.class);
			Bundle bundle = new Bundle();
			bundle.putString("username", username);
			bundle.putString("secondaryInfoPresent", "there");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public void onCountrySelected(String country) {
		// The country name picked in the dialog is turned into its phone prefix, and that prefix
		// is written into the input fragment if one is attached.
		String prefix = ZPUtils.getPhonePrefixForCountryName(country);
		ZPUserIdInputFragment inputFragment = (ZPUserIdInputFragment) getSupportFragmentManager().findFragmentById(
				R.id.useridInputFragmentContainer);

		if (inputFragment != null) {
			inputFragment.setPhonePrefix(prefix);
		}
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View view) {
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View view) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on each resume but removed only in finish, so its life runs
		// until the screen closes rather than until it pauses.
		registerLocalReceivers();
	}

	@Override
	public void finish() {
		super.finish();
		// Unregistering in finish means every close that goes through finish drops the receiver,
		// including the header back arrow and the login broadcast itself.
		unregisterLocalReceiver();
	}

	/**
	 * The action string checked here matches the filter used in registerLocalReceivers, and a
	 * match closes this screen.
	 */
	protected BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("con.zallezo.login".equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	protected void registerLocalReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("con.zallezo.login"));
	}

	@Override
	protected void unregisterLocalReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View view) {
		finish();
	}

	@Override
	public void onPhonePrefixClicked() {
		// The dialog is given this activity as its listener, so the chosen country comes back
		// through onCountrySelected.
		ZPCountrySelectionDialog.newInstance(this).show(getSupportFragmentManager(), ZPCountrySelectionDialog.TAG);
	}

	@Override
	public void willShowFragment(ZPUserIdInputFragment content) {
	}
}
