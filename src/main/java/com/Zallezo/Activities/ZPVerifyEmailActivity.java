/*
 * Shows a prompt asking the user to verify their email address, with a first line chosen from the
 * trigger type in the launch intent and the stored email shown beneath it. onCreate reads the
 * trigger type and runs the setup steps that fill the texts and attach the done, change and resend
 * listeners. Done and change end the screen with RESULT_OK and a STATE_KEY extra that tells the
 * caller which button was used. Back ends it with RESULT_CANCELED and no state. Resend keeps the
 * screen open, shows a progress dialog and asks the user manager to send the email again.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.R;

/*
 * ZPVerifyEmailActivity : Class to display message to user asking to verify email and button to resend verification email
 */

public class ZPVerifyEmailActivity extends ZPPostLoginActivity implements ZPActivityInterface {

	/**
	 * Intent extra key whose int value is one of the TRIGGER_TYPE constants below and selects the
	 * wording of the top line.
	 */
	public static final String			TRIGGER_TYPE_KEY			= "key.triggerType";
	public static final int			TRIGGER_TYPE_REGISTRATION	= 0;
	public static final int			TRIGGER_TYPE_LOGIN			= 1;
	public static final int			TRIGGER_TYPE_ZALLEZO_COUNT	= 2;
	public static final int			TRIGGER_TYPE_ZIPRR_CUSTOM_CODE = 3;
	public static final int			TRIGGER_TYPE_SERVICES		 = 4;
	public static final int			TRIGGER_TYPE_SHARE_VIA_ZALLEZO		 = 5;

	/**
	 * Result extra key carrying STATE_DONE when done is tapped or STATE_CHANGE when change is
	 * tapped.
	 */
	public static final String			STATE_KEY					= "key.state";
	public static final int			STATE_DONE					= 1;
	public static final int			STATE_CHANGE				= 2;
	public static final int			STATE_RESEND					= 3;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.zp_activity_verify_email, this);
		setContentView(R.layout.zp_activity_verify_email);
		// The typeface is applied after setContentView because it walks the inflated view tree
		// under the content root.
		ZPTypeface.apply("Roboto-Light", findViewById(android.R.id.content));

		Intent triggerIntent = getIntent();
		// When the extra is absent this defaults to registration. Unknown values reach the default
		// case in firstLineSetup and get the generic message.
		int triggerType = triggerIntent.getIntExtra(TRIGGER_TYPE_KEY, TRIGGER_TYPE_REGISTRATION);
		initialSetup(triggerType);
	}

	/**
	 * The texts are filled before the listeners are attached, so no click can arrive while the
	 * labels are still unset.
	 */
	private void initialSetup(int triggerType) {
		initialDataSetup(triggerType);
		clickInterfaceSetup();
		resendTextViewSetup();
	}
	@Override
	public void onBackPressed() {
		// The result intent is empty, so a caller that reads STATE_KEY falls back to its own
		// default value.
		setResult(RESULT_CANCELED, new Intent());
		super.onBackPressed();
	}




	private void resendTextViewSetup() {
		TextView resendTExtView = (TextView)findViewById(R.id.resendTextView);

		resendTExtView.setText(R.string.resend_email_underline);

		resendTExtView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleResendButton();
			}
		});
	}

	private void initialDataSetup(int triggerType) {

		firstLineSetup(triggerType);

		TextView emailTextView = (TextView)findViewById(R.id.emailTextView);
		String curretEmail = ZPUserManagerProvider.getUser().getEmailID();
		// A null or zero-length email shows the literal "No email" instead of a blank field.
		if (curretEmail != null && curretEmail.length()>0) {
			emailTextView.setText(curretEmail);
		}else{
			emailTextView.setText("No email");
		}

	}

	private void firstLineSetup(int triggerType) {
		TextView firstLineTextView = (TextView) findViewById(R.id.verifyTopTextView);

		// For example, trigger 2 gives the locations message. Registration, login and any unlisted
		// value all share the generic "Please verify" line.
		switch (triggerType) {

		case TRIGGER_TYPE_REGISTRATION: {
			firstLineTextView.setText("Please verify your e-mail account.");
			break;
		}

		case TRIGGER_TYPE_LOGIN: {
			firstLineTextView.setText("Please verify your e-mail account.");
			break;
		}

		case TRIGGER_TYPE_ZALLEZO_COUNT: {
			firstLineTextView.setText("To add more Locations, please verify.");
			break;
		}

		case TRIGGER_TYPE_ZIPRR_CUSTOM_CODE: {
			firstLineTextView.setText("To get a custom code, please verify.");
			break;
		}

		case TRIGGER_TYPE_SERVICES: {
			firstLineTextView.setText("To use available services, please verify.");
			break;
		}

		case TRIGGER_TYPE_SHARE_VIA_ZALLEZO: {
			firstLineTextView.setText("To share via zallezo, please verify.");
			break;
		}

		default: {
			firstLineTextView.setText("Please verify your e-mail account.");
			break;
		}

		}
	}

	private void clickInterfaceSetup() {
		View changeButton = findViewById(R.id.changeButton);

		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleChangeButton();
			}
		});

		View doneButton = findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleDoneButton();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.zpverify_email, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * setResult is called before finish so that the caller receives this result rather than the
	 * default.
	 */
	private void sendReturnIntent(int state) {
		Intent result = new Intent();

		result.putExtra(STATE_KEY, state);
		setResult(RESULT_OK, result);
		finish();
	}

	private void handleDoneButton() {
		sendReturnIntent(STATE_DONE);
	}

	private void handleResendButton() {
		// The activity is passed to sendVerificationEmail, and the screen stays open, unlike with
		// done and change.
		super.showProgressDialog(null);
		ZPUserManagerProvider.getUser().sendVerificationEmail(this);
	}
	private void handleChangeButton() {
		sendReturnIntent(STATE_CHANGE);
	}

	/**
	 * Returns -1 as its action id and false for hasAppMenuEntry, whereas ZPViewProfile returns 0
	 * and true.
	 */
	@Override
	public int getActionId() {
		return -1;
	}

	@Override
	public boolean hasAppMenuEntry() {
		return false;
	}

	@Override
	public void onLocalBroadcast(Intent intent) {

	}

}
