/*
 * Links an email layout's text field to the device's registered email addresses. The constructor
 * fills an empty field with the first address and makes the more-emails view open a single-choice
 * dialog. Picking an entry in that dialog reports it to the listener, writes it into the field and
 * closes the dialog. getEmail reads the field on every call, so it returns the default, the user's
 * own typing or the latest pick. The listener is also told each time the dialog is shown.
 */
package com.Zallezo.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.R;

import java.util.List;

public class ZPEmailSelectionHelper{

	private View mEmailLayout;
	private Context mContext;
	
	private ZPEmailSelectionListner mListner;
	
	public static ZPEmailSelectionHelper create (View emailLayout , Context context, ZPEmailSelectionListner listner) {
		return new ZPEmailSelectionHelper(emailLayout, context, listner);
	};
	
	/**
	 * Leaves the layout, context and listener null and wires no click handler.
	 */
	protected ZPEmailSelectionHelper () {
		
	}
	
	protected ZPEmailSelectionHelper (View emailLayout , Context context, ZPEmailSelectionListner listner) {
		mEmailLayout = emailLayout;
		mContext = context;
		mListner = listner;
		
		// add default email id, if available
		TextView emailField = (TextView) mEmailLayout.findViewById(R.id.email);
		
		List<String> registeredEmails = ZPOwnerInfo.getDeviceRegisteredEmails();
		// Only an empty field gets the default, so text already in the layout is kept.
		if (registeredEmails != null && emailField.getText().length() == 0) {
			emailField.setText(registeredEmails.get(0));
		}
		
		// add on click listener to email field
		View moreEmailsButton = mEmailLayout.findViewById(R.id.more_emails);
		moreEmailsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showEmailChooser();
			}
		});
	}
	
	protected void showEmailChooser() {
		// Reads the address list again on each opening; when it is null, no dialog appears and
		// emailSelectionShown is not called.
		final List<String> emails = ZPOwnerInfo.getDeviceRegisteredEmails();
		if (emails == null) {
			return;
		}
		// The dialog's item API takes a CharSequence array, so the list is copied into one of the
		// same size.
		CharSequence emailArray[] = emails.toArray(new  CharSequence[emails.size()]);
		
		final TextView emailField = (TextView) mEmailLayout.findViewById(R.id.email);
		
		DialogInterface.OnClickListener dialogClickListner = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int index) {
				// Add the selected email
				String email = emails.get(index);
				mListner.emailSelected(email);
				emailField.setText(email);
				dialog.cancel();
			}
		};
		
		// A value of -1 leaves no item checked. indexOf also returns -1 when the field holds text
		// that is not one of the addresses, such as an address typed by hand.
		int preSelectedIndex = -1;
		if (!TextUtils.isEmpty(emailField.getText())) {
			preSelectedIndex = emails.indexOf(emailField.getText().toString());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Add the buttons
		builder.setTitle(R.string.msg_select_email)
        	.setCancelable(true)
        	.setSingleChoiceItems(emailArray, preSelectedIndex , dialogClickListner)
        	.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        	});
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Runs right after show(), on every opening that gets past the null check.
		mListner.emailSelectionShown();
	}

	/** Return email selected by user */
	public String getEmail() {
		TextView emailField = (TextView) mEmailLayout.findViewById(R.id.email);
		return emailField.getText().toString();
	}
	
	/** Interface to listen to email selections */
	public interface ZPEmailSelectionListner {
		public void emailSelected(String email);
		
		public void emailSelectionShown();
	}
	
}
