/*
 * Binds one zallezo model into an information panel and forwards its button taps. The model
 * travels through the arguments bundle from newInstance to onCreateView, which hands it to
 * bindModel. bindModel also keeps it in mZallezoModel, which the click, favorite and
 * address-update paths read later. Edit and premium taps go to the host activity listener, which
 * onAttach sets and onDetach clears. A favorite tap goes to the shared actions handler, and the
 * icon is then redrawn from the favorite state held by the shared manager.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;

/**
 * Shows one zallezo's code, title and formatted address, plus edit, premium and favorite buttons.
 * The host activity must implement OnZallezoInformationFragmentInteractionListener, or attaching
 * fails.
 */
public class ZPZallezoInformationFragment extends Fragment implements View.OnClickListener{
	/**
	 * Null until bindModel runs; the click, favorite and address handlers all dereference it, so
	 * they depend on the view having been bound first.
	 */
	private ZPZallezoModel mZallezoModel;
	
	 /**
	  * Assigned in onAttach and reset to null in onDetach, so edit and premium taps are only
	  * delivered while the fragment is attached.
	  */
	 private OnZallezoInformationFragmentInteractionListener mListener;
	 public interface OnZallezoInformationFragmentInteractionListener {
	        public void onEditClicked(View view);
	        public void onPremiumViewClicked(View view);
	    }

	/**
	 * The model goes into the arguments bundle under "zallezoModel". onCreateView reads it back from
	 * there, so the key must match in both places.
	 */
	public static ZPZallezoInformationFragment newInstance(ZPZallezoModel zallezoModel) {
		ZPZallezoInformationFragment fragment = new ZPZallezoInformationFragment();
		Bundle args = new Bundle();
		args.putParcelable("zallezoModel", zallezoModel);
		fragment.setArguments(args);
		return fragment;
	}

	public ZPZallezoInformationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewClicked = inflater.inflate(
				R.layout.zp_fragment_zallezo_information, container, false);
		ZPZallezoModel zallezoModel = (ZPZallezoModel) getArguments().getParcelable(
				"zallezoModel");
		bindModel((ViewGroup) viewClicked, zallezoModel);

		return viewClicked;
	}

	/**
	 * Called from onCreateView and again from update, so it must tolerate repeated runs.
	 * setOnClickListener replaces rather than adds, and the texts are simply overwritten. The root
	 * typeface is applied first and the premium button then gets its own, so this order decides
	 * the button's final font.
	 */
	protected void bindModel(ViewGroup view, ZPZallezoModel zallezoModel) {
		mZallezoModel = zallezoModel;
		ZPTypeface.apply("Roboto-Light", view);
        ZPTypeface.apply("RobotoCondensed-Regular", view.findViewById(R.id.premiumButton));
		setTextById(view, R.id.zallezoCodeTextView, zallezoModel.getZallezoCode());
		setTextById(view, R.id.titleTextView, zallezoModel.getTitle());
        setTextById(view, R.id.addOneTextView, "");
		setTextById(view, R.id.addOneTextView, zallezoModel.getAddress()
				.getFormattedAddress());
        View editButton = (View) view.findViewById(R.id.edit_button);
        View premiumButton = (View) view.findViewById(R.id.premiumButton);

        // The premium button works only for a zallezo owned by the logged-in user whose type is not
        // 5. Otherwise it is hidden but still takes up its space. The edit button stays clickable
        // in both branches.
        if(mZallezoModel.isOwnedbyLoggedInUser() && 5 != mZallezoModel.getType()) {
            editButton.setOnClickListener(this);
            premiumButton.setOnClickListener(this);
        }
        else {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
            premiumButton.setVisibility(View.INVISIBLE);
        }
        // The favorite icon comes from the manager's current state, not from a field of the model.
        ImageButton favBtn = (ImageButton)view.findViewById(R.id.favButton);
        favBtn.setOnClickListener(this);
        updateFavImage(favBtn);

	}

    /**
     * Only the address is copied into the stored model, and the text view is refreshed from the
     * passed model. getView is used directly, so this should only be called while the fragment's
     * view exists.
     */
    public void updateAddress(ZPZallezoModel zallezoModel) {
        mZallezoModel.setAddress(zallezoModel.getAddress(),"ZPZallezoInformationFragmanet: updateAddress");
        ViewGroup view = (ViewGroup) getView();
        setTextById(view, R.id.addOneTextView, zallezoModel.getAddress().getFormattedAddress());
    }

	protected void setTextById(ViewGroup view, int Id, String text) {
		TextView tv = (TextView) view.findViewById(Id);
		tv.setText(text);
	}

	/**
	 * Rebinds the live view with a new model. This replaces mZallezoModel, so later clicks and
	 * favorite actions act on the new model.
	 */
	public void update(ZPZallezoModel zallezoModel) {
		ViewGroup view = (ViewGroup) getView();
		bindModel(view, zallezoModel);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnZallezoInformationFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_button:
                // The edit tap is ignored when there is no activity or it is finishing.
                if(getActivity() != null && !getActivity().isFinishing())
                mListener.onEditClicked(v);
                break;
            case R.id.premiumButton:
                mListener.onPremiumViewClicked(v);
                break;
            case R.id.favButton:
                handleFavAction((ImageButton)v);
                break;
        }
    }

    private void updateFavImage(ImageButton button) {
        ZPZallezoManager manager = ZPZallezoManager.getSharedInstance();
        if(manager.isZallezoFavorited(mZallezoModel.getZallezoCode()))
            button.setImageResource(R.drawable.ic_filledfav);
        else
            button.setImageResource(R.drawable.ic_unfilledfav);
    }
    /**
     * Action 13 is passed to the shared handler. The icon is then redrawn from the manager, so it
     * shows whatever favorite state the handler has left.
     */
    private void handleFavAction(ImageButton button) {
        ZPZallezoActionsHandler.getSharedInstance().handleAction(mZallezoModel,13);
        updateFavImage(button);
    }
}
