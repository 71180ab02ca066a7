/*
 * Collects feedback text and sends it to the server with an email address, closing the screen on
 * success. Anonymous users get an email-selection fragment, added under a tag at creation, and
 * saveFeedback looks it up by that tag to check the entered address; signed-in users send with
 * their account email. A progress dialog covers the request and is dismissed in its completion
 * callback.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPEmailSelectionFragment;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.R;

public class ZPZallezoFeedback extends ZPPostLoginActivity implements View.OnClickListener, ZPActivityInterface,
		ZPHeaderFragment.OnHeaderFragmentInteractionListener {
	/**
	 * Tag shared by onCreate, which adds the fragment only if none was restored under it, and by
	 * saveFeedback, which reads the email from it.
	 */
	private String FRAG_EMAIL = "com.zallezo.emailfrag";
	private Button mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, R.layout.zp_zallezo_feedback, this);

		// Only on a fresh start; after recreation the fragment manager restores the header.
		if (savedInstanceState == null)
			ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container,
					Integer.valueOf(R.drawable.ic_back), null);
		// Wires every button under the content root to this activity; onClick tells the send
		// button apart by reference and cancel by id.
		ZPUtils.setButtonOnClickListners((ViewGroup) findViewById(android.R.id.content), this);
		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(this);

		if (ZPUserManagerProvider.getUser().isAnonymous()
				&& getSupportFragmentManager().findFragmentByTag(FRAG_EMAIL) == null) {
			ZPEmailSelectionFragment emailSelectionFragment = new ZPEmailSelectionFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.email_layout, emailSelectionFragment, FRAG_EMAIL).commit();
		}
	}

	public void saveFeedback(String feedback) {
		// Whitespace-only text counts as empty and is rejected before any email checks.
		if (feedback.trim().length() == 0) {
			Toast.makeText(this, R.string.err_all_fields_mandatory, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stays "na" when the user is anonymous and no email fragment is found.
		String email = "na";
		if (ZPUserManagerProvider.getUser().isAnonymous()) {
			ZPEmailSelectionFragment emailFrag = (ZPEmailSelectionFragment) getSupportFragmentManager().findFragmentByTag(
					FRAG_EMAIL);

			// Empty and malformed emails are rejected separately, so each gets its own message.
			if (emailFrag != null && (TextUtils.isEmpty(emailFrag.getEmail()))) {
				Toast.makeText(this, R.string.err_email_is_required, Toast.LENGTH_SHORT).show();
				return;
			}
			if (emailFrag != null && (!ZPUtils.isEmail(emailFrag.getEmail()))) {
				Toast.makeText(this, R.string.err_invalid_email, Toast.LENGTH_SHORT).show();
				return;
			}
			if (emailFrag != null)
				email = emailFrag.getEmail();
		} else {
			email = ZPUserManagerProvider.getUser().getEmailID();
		}
		super.showProgressDialog(getString(R.string.loadingmsg_sending));

		// send the feedback to the server
		ZPUserManagerProvider.getUser().sendFeedback(this, email, feedback,
				new ZPUserManagerInterface.OnSendFeedbackCompletionListener() {

					@Override
					public void onRequestCompleted(ZPException e) {
						dismissProgressDialog();
						// On success the screen closes; on failure it stays open so the user can
						// send again.
						if (e == null) {
							Toast.makeText(ZPZallezoFeedback.this, R.string.success_feedback_updated,
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(ZPZallezoFeedback.this, R.string.err_update_failed, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		if (view == mSendButton) {
			saveFeedback(((EditText) findViewById(R.id.feedback_text)).getText().toString());
			// The keyboard is hidden after the send attempt, whether or not validation passed.
			ZPUtils.hideSoftKeyBoard(this, this.getCurrentFocus());
		} else if (view.getId() == R.id.cancel_button) {
			finish();
		}
	}

	@Override
	public void onLocalBroadcast(Intent intent) {

	}

	@Override
	public int getActionId() {
		return 6;
	}

	@Override
	public boolean hasAppMenuEntry() {
		return true;
	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View view) {
		finish();
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View view) {
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View view) {
	}

}
