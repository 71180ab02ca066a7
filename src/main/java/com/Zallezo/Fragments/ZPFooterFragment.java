/*
 * Footer bar with a left and a right item whose kinds are chosen by two strings passed to
 * newInstance. onCreate reads them from the arguments, and onCreateView sets a label and icon for
 * the kinds it recognises, then forwards taps on either side to the host activity through the
 * listener.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

public class ZPFooterFragment extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	/**
	 * The first argument is the left item's type and this second one is the right item's type.
	 */
	private static final String ARG_PARAM2 = "param2";

	private String mLeftItemType;
	private String mRightItemType;
	
	/**
	 * Compared ignoring case; only share on the left and navigation on the right change an item,
	 * while back and save are never checked in this fragment.
	 */
	public static final String Footer_Action_Share = "share";
	public static final String Footer_Action_Back = "back";
	public static final String Footer_Action_Save = "save";
	public static final String Footer_Action_Navigation = "navigation";
	

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private OnFooterFragmentInteractionListener mListener;


	public static ZPFooterFragment newInstance(String param1, String param2) {
		ZPFooterFragment fragment = new ZPFooterFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The system recreates fragments through this no-argument constructor, so the item types
	 * travel in the arguments bundle rather than as constructor parameters.
	 */
	public ZPFooterFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mLeftItemType = getArguments().getString(ARG_PARAM1);
			mRightItemType = getArguments().getString(ARG_PARAM2);
		}
	}
	
	/**
	 * Places the icon left of the text at its intrinsic size; the zeros mean no drawable on the
	 * other three sides.
	 */
	private void setTextView(TextView textView, int leftIconId, String text)
	{
		textView.setText(text);
		textView.setCompoundDrawablesWithIntrinsicBounds(leftIconId, 0, 0, 0);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.zp_fragment_footer, container, false);


		// set up the left item
		RelativeLayout leftView = (RelativeLayout) rootView.findViewById(R.id.leftView);
		// Any other value leaves the left item's text and icon as the layout defines them, but
		// taps on it are still forwarded.
		if(mLeftItemType.equalsIgnoreCase(Footer_Action_Share)) {
			setTextView((TextView)(leftView.findViewById(R.id.leftTextView)), R.drawable.ic_share_teal, getString(R.string.btn_share).toUpperCase());
		}

		// action for left item
		leftView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The view passed is the whole left item container, not its text view.
				mListener.onFooterFragmentLeftItemClicked(v);
			}
		});
		
		// set up the right item
		RelativeLayout rightView = (RelativeLayout) rootView.findViewById(R.id.rightView);
		// "NAVIGATION" also matches here, because of equalsIgnoreCase.
		if(mRightItemType.equalsIgnoreCase(Footer_Action_Navigation)) {
			setTextView((TextView)(rightView.findViewById(R.id.rightTextView)), R.drawable.ic_navigate_orng, getString(R.string.btn_navigate).toUpperCase());
		}

		// action for right item
		rightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onFooterFragmentRightItemClicked(v);
			}
		});
		
		// set the typeface
		ZPTypeface.apply("RobotoCondensed-Regular", rootView);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast fails with a ClassCastException when the host activity does not implement
			// the interface.
			mListener = (OnFooterFragmentInteractionListener) activity;
		} 
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}


	public interface OnFooterFragmentInteractionListener {
		public void onFooterFragmentLeftItemClicked(View view);
		public void onFooterFragmentRightItemClicked(View view);
	}

}
