/*
 * Dialog that edits a title. It shows the given title in a text field; when save is pressed with a
 * non-empty value, it passes the value to the host activity and closes, and an empty value gets an
 * inline error instead.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

public class ZPEditTitleDialog extends DialogFragment
implements View.OnClickListener
{
	OnEditTitleDialogOnClickListener editTitleListener = null;
	/**
	 * Put into the field when the view is built; edits in the field are never written back to this
	 * field.
	 */
	String title = "";
	
	public ZPEditTitleDialog(String title)
	{
		this.title = title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View theRootView = inflater.inflate(R.layout.zp_edit_title, container, false);

		//capture the clicks and set the field
		theRootView.findViewById(R.id.save_button).setOnClickListener(this);
		((TextView) theRootView.findViewById(R.id.title)).setText(this.title);
		
		//set the typeface
		ZPTypeface.apply("Roboto-Light", theRootView);
		
		//remove the header
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return theRootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// The host activity has to implement the callback interface; any other host makes
			// attachment fail with a ClassCastException naming the activity.
			this.editTitleListener = (OnEditTitleDialogOnClickListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +
					"must implement OnEditTitleDialogOnClickListener");
		}
	}	
	
	public interface OnEditTitleDialogOnClickListener
	{
		void onSaveTitleClicked(String title);
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.save_button)
		{
			TextView theTempTxtView = (TextView)this.getView().findViewById(R.id.title);
			String theTitle = theTempTxtView.getText().toString();
			
			// Text is not trimmed here, so a title made only of spaces counts as non-empty and is
			// saved.
			if(!TextUtils.isEmpty(theTitle))
			{
				//dismiss the dialog and notify activity
				this.editTitleListener.onSaveTitleClicked(theTitle);
				this.dismiss();
			}//if
			else
			{
				// Setting the error leaves the dialog open, so the user can correct the title and
				// press save again.
				theTempTxtView.setError(getString(R.string.err_title_required));
			}//else
		}//if
	}
	
}
