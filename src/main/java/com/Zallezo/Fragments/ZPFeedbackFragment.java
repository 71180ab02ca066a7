/*
 * Collects feedback text, plus an email address for anonymous users, and passes them to the host
 * activity. For anonymous users, onViewCreated adds the email selection fragment as a child, and
 * saveFeedback later finds it by the same tag to read and validate the address. Logged-in users
 * send their account's email instead. Send validates and then reports through
 * onFeedbackButtonClicked, and cancel only calls onCancelButtonClicked.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.R;

public class ZPFeedbackFragment extends Fragment
implements View.OnClickListener
{
	private OnFragmentInteractionListener mListener = null;
	/**
	 * Tag used both to add the child email fragment and to look it up again.
	 */
	private String FRAG_EMAIL = "com.zallezo.emailfrag";
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.zp_fragment_feedback, container,false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Button send = (Button)view.findViewById(R.id.send_button);
		Button cancel = (Button)view.findViewById(R.id.cancel_button);
		
		send.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		// The tag lookup stops a second email fragment from being added when the child has been
		// restored with this fragment after recreation.
		if(ZPUserManagerProvider.getUser().isAnonymous()
				&& this.getChildFragmentManager().findFragmentByTag(FRAG_EMAIL) == null)
		{
			//this requires the fragment inflate the email selection fragment
			ZPEmailSelectionFragment emailFrag = new ZPEmailSelectionFragment();
			this.getChildFragmentManager().beginTransaction().add(R.id.email_layout, emailFrag, FRAG_EMAIL).commit();
		}
	}
	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		//check if the parent activity is implementing the callback interface
		try
		{
			// The host has to implement the interface, or attachment fails with a
			// ClassCastException.
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	

    @Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared on detach; the null checks below then skip the callbacks.
		mListener = null;
	}
	
	public interface OnFragmentInteractionListener
	{
	    public void onFeedbackButtonClicked(String email, String feedback);
	    public void onCancelButtonClicked();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.send_button)
		{
			if(this.getView() != null)
			{
				EditText theTempEditTxt = (EditText)this.getView().findViewById(R.id.feedback_text);
				saveFeedback(theTempEditTxt.getText().toString());


				//hide the keyboard
				if(this.getActivity() != null)
					ZPUtils.hideSoftKeyBoard(this.getActivity(), v);
			}//if
		}//if
		else if(v.getId() == R.id.cancel_button)
		{
			if(this.mListener != null)
			{
				this.mListener.onCancelButtonClicked();
			}
		}
	}
	
	public void saveFeedback(String feedback)
	{
		// Input made only of whitespace counts as empty: "   " trims to length 0.
		if(feedback.trim().length() == 0)
		{
			if(this.getActivity() != null)
				Toast.makeText(this.getActivity(), R.string.err_all_fields_mandatory,Toast.LENGTH_SHORT).show();

			return;
		}//if

		
		//assume the feedback is for the current logged in user
		String theEmailID = "na";
		if(ZPUserManagerProvider.getUser().isAnonymous())
		{
			//the user is anonymous check the email field and then save
			ZPEmailSelectionFragment emailFrag = (ZPEmailSelectionFragment)getChildFragmentManager().
							findFragmentByTag(FRAG_EMAIL);

			// Checks run in order, empty first and then format, and each one stops with its own
			// toast.
			if(emailFrag != null && this.getActivity() != null)
			{
				if(TextUtils.isEmpty(emailFrag.getEmail()) )
				{
					Toast.makeText(this.getActivity(), R.string.err_email_is_required,Toast.LENGTH_SHORT).show();
					return;					
				}//if
				if (!ZPUtils.isEmail(emailFrag.getEmail()))
				{
					Toast.makeText(this.getActivity(), R.string.err_invalid_email,Toast.LENGTH_SHORT).show();
					return;					
				}//else 
			}

			if(emailFrag != null)
			{
				theEmailID = emailFrag.getEmail();
			}
		}
		else
		{
			theEmailID = ZPUserManagerProvider.getUser().getEmailID();
		}

		// The feedback is passed untrimmed; only the emptiness check used the trimmed copy.
		if(this.mListener != null)
		{
			this.mListener.onFeedbackButtonClicked(theEmailID, feedback);
		}
	}

}
