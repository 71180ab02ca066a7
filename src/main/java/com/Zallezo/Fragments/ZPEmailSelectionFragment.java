/*
 * Holds an email field that is prefilled from an account registered on the device and can be
 * changed by choosing from all registered emails. Tapping the more-emails view opens a
 * single-choice dialog, and picking an entry writes it into the field and closes the dialog.
 * getEmail returns whatever the field holds at the time of the call, whether chosen, prefilled or
 * typed.
 */
package com.Zallezo.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.R;

import java.util.List;

public class ZPEmailSelectionFragment extends Fragment
{
	private TextView mEmail;

	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		 View v =  inflater.inflate(R.layout.zp_email_layout, container,false);

		//open the email chooser on click
		View sendMorEmailsButton = v.findViewById(R.id.more_emails);
		sendMorEmailsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showEmailChooser();
			}
		});

		//prefill with one of the emails registered on the device
		String email = ZPOwnerInfo.getOneDeviceRegisteredEmail();
		this.mEmail = (TextView)v.findViewById(R.id.email);

		if(!TextUtils.isEmpty(email))
		{
			this.mEmail.setText(email);
		}

		 return v;
	}
	
	/**
	 * Needs the view to have been created, because the field is assigned only in onCreateView.
	 */
	public String getEmail()
	{
		return this.mEmail.getText().toString();
	}
	

	protected void showEmailChooser()
	{
        // Ask the user to pick an account
		List<String> theMailList = ZPOwnerInfo.getDeviceRegisteredEmails();

		// With no list returned, the chooser is simply not shown.
		if(theMailList == null)
		{
			return;
		}
		
        final List<String> emailList = theMailList;
        final CharSequence[] items = emailList.toArray(new CharSequence[emailList.size()]);
            
		DialogInterface.OnClickListener setEmail = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which indexes items, which was built from emailList in the same order, so it
				// maps straight back to the address.
				String text2 = emailList.get(which);
				ZPEmailSelectionFragment.this.mEmail.setText(text2);
				dialog.cancel();
			}
		};


		// -1 leaves no item checked; indexOf also yields -1 when the field holds an address that
		// is not in the list, such as one typed by hand.
		int selected = -1;
		
		if(!TextUtils.isEmpty(this.mEmail.getText()))
		{
			selected = emailList.indexOf(this.mEmail.getText().toString());
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.msg_select_email)
				.setCancelable(true)
				.setSingleChoiceItems(items, selected, setEmail)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel closes the chooser without changing the field.
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
