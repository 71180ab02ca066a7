/*
 * Builds a reusable header bar with a left button, a right button, an option button, and either a
 * header image or a title. The static factories pack drawable resource ids and an optional title
 * into the arguments bundle. onCreate copies them into fields, using -1 for any id that was not
 * supplied, and onCreateView applies them to the inflated layout. Every button tap is forwarded to
 * the hosting activity, which must implement OnHeaderFragmentInteractionListener because onAttach
 * casts it. The public setters look up views through getView, so they only work once the view
 * exists.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.Zallezo.Common.ZPBuildConfig;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

public class ZPHeaderFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    /**
     * Drawable resource ids for the three buttons, where -1 means the button is hidden. They stay
     * null until onCreate reads the arguments.
     */
    private Integer mLeftItemType;
    private Integer mRightItemType;
    private Integer mMenuRightItemType;
    /**
     * Title text. When it is non-empty it replaces the header image in onCreateView.
     */
    private String mTitle = null;
    private OnHeaderFragmentInteractionListener mListener;

    /**
     * Skips null values so the key stays absent and onCreate falls back to -1. For example,
     * newInstance(null, id) leaves the left button invisible.
     */
    private static void safeAddInt(final Bundle bundle, final String key, final Integer value) {
        if (value != null)
            bundle.putInt(key, value);
    }

    private static void safeAddString(final Bundle bundle, final String key, final String value) {
        if (value != null)
            bundle.putString(key, value);
    }

    public static ZPHeaderFragment newInstance(Integer leftType, Integer rightType) {
        ZPHeaderFragment fragment = new ZPHeaderFragment();
        Bundle args = new Bundle();
        safeAddInt(args, ARG_PARAM1, leftType);
        safeAddInt(args, ARG_PARAM2, rightType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this factory supplies an option button drawable. The others leave ARG_PARAM4 out, so
     * the option button ends up invisible.
     */
    public static ZPHeaderFragment newInstance(Integer leftType, Integer rightType, Integer menuRightType) {
        ZPHeaderFragment fragment = new ZPHeaderFragment();
        Bundle args = new Bundle();
        safeAddInt(args, ARG_PARAM1, leftType);
        safeAddInt(args, ARG_PARAM2, rightType);
        safeAddInt(args, ARG_PARAM4, menuRightType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Defaults to a back icon on the left and a question icon on the right, with no title and no
     * option button.
     */
    public static ZPHeaderFragment newInstance() {
        ZPHeaderFragment fragment = new ZPHeaderFragment();
        Bundle args = new Bundle();
        safeAddInt(args, ARG_PARAM1, R.drawable.ic_back);
        safeAddInt(args, ARG_PARAM2, R.drawable.ic_question_white);
        fragment.setArguments(args);
        return fragment;
    }

    public static ZPHeaderFragment newInstance(String title) {
        ZPHeaderFragment fragment = new ZPHeaderFragment();
        Bundle args = new Bundle();
        safeAddInt(args, ARG_PARAM1, R.drawable.ic_back);
        safeAddInt(args, ARG_PARAM2, R.drawable.ic_question_white);
        safeAddString(args, ARG_PARAM3, title);
        fragment.setArguments(args);
        return fragment;
    }

    public static ZPHeaderFragment newInstance(Integer leftType, Integer rightType, String title) {
        ZPHeaderFragment fragment = new ZPHeaderFragment();
        Bundle args = new Bundle();
        safeAddInt(args, ARG_PARAM1, leftType);
        safeAddInt(args, ARG_PARAM2, rightType);
        safeAddString(args, ARG_PARAM3, title);
        fragment.setArguments(args);
        return fragment;
    }

    public ZPHeaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt with a -1 default turns every missing id into -1, which setButton reads as "hide
        // this button". The title stays null when it is absent.
        if (getArguments() != null) {
            mLeftItemType = getArguments().getInt(ARG_PARAM1, -1);
            mRightItemType = getArguments().getInt(ARG_PARAM2, -1);
            mMenuRightItemType = getArguments().getInt(ARG_PARAM4, -1);
            mTitle = getArguments().getString(ARG_PARAM3);
        }
    }

    /**
     * Also writes the value into the arguments bundle, so the fragment picks it up again when it
     * is re-created. A null removes the value from the bundle, and it hides the button. This needs the
     * view, so call it only after onCreateView.
     */
    public void setmLeftItemType(final Integer leftItemType) {
        final Bundle args = getArguments();
        if(args != null) {
            // Stored first so the choice survives re-creation of the fragment. This does nothing
            // on null, so the else branch removes the key instead.
            safeAddInt(args, ARG_PARAM1, leftItemType);
            final Button leftButton = (Button)getView().findViewById(R.id.leftButton);
            if(leftItemType != null){
                mLeftItemType = leftItemType;
                leftButton.setVisibility(View.VISIBLE);
                setButton(leftButton, mLeftItemType, true, false);
            }
            else{
                args.remove(ARG_PARAM1);
                mLeftItemType = -1;
                leftButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Right-hand counterpart of setmLeftItemType. It updates ARG_PARAM2 and the right button,
     * showing it with the new drawable or hiding it on null. Like the left setter it needs the
     * view to exist, and it does nothing when the fragment has no arguments.
     */
    public void setmRightItemType(final Integer rightItemType) {
        final Bundle args = getArguments();
        if(args != null) {
            safeAddInt(args, ARG_PARAM2, rightItemType);
            final Button rightButton = (Button)getView().findViewById(R.id.rightButton);
            if(rightItemType != null){
                mRightItemType = rightItemType;
                rightButton.setVisibility(View.VISIBLE);
                setButton(rightButton, mRightItemType, false, true);
            }
            else{
                args.remove(ARG_PARAM2);
                mRightItemType = -1;
                rightButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the drawable and wires the click for one button, or hides the button when itemType is
     * -1. The flags pick the role. Left puts the drawable at the start and reports a left click.
     * Right and option both put it at the end but report to different listener methods. Passing
     * false for both flags selects the option role.
     */
    private void setButton(final Button button,final Integer itemType,final boolean isLeftButton,final boolean isRightButton)
    {
        if (itemType != -1) {
            if (isLeftButton) {
                button.setCompoundDrawablesWithIntrinsicBounds(itemType, 0, 0, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mListener is set in onAttach and cleared in onDetach, so the tap relies
                        // on the fragment still being attached.
                        mListener.onHeaderFragmentLeftItemClicked(button);
                    }
                });
            }
            else if (isRightButton) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, itemType, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onHeaderFragmentRightItemClicked(button);
                    }
                });
            }
            else {
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, itemType, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onHeaderFragmentRightOptionItemClicked(button);
                    }
                });
            }
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.zp_fragment_header, container, false);

        if (ZPBuildConfig.isDebugMode()) {
            // mark debug builds with a blue header
            view.setBackgroundResource(R.color.blue);
        }

        // Applied before the buttons and title are set so the whole header uses the same font.
        ZPTypeface.apply("Roboto-Light", view);

        //Left Button
        final Button leftButton = (Button) view.findViewById(R.id.leftButton);
        setButton(leftButton, mLeftItemType, true, false);

        //Right Button
        final Button rightButton = (Button) view.findViewById(R.id.rightButton);
        setButton(rightButton,mRightItemType,false,true);

        //Option Button
        final Button optionButton = (Button) view.findViewById(R.id.optionButton);
        setButton(optionButton,mMenuRightItemType,false,false);

        // With a title, the header image is removed from its parent so only the text shows.
        // Without one, the image stays and the title view keeps its layout text.
        if(mTitle != null && !TextUtils.isEmpty(mTitle)) {
            final ImageView imageView = (ImageView) view.findViewById(R.id.headerImageView);
            final ViewGroup parentView = (ViewGroup) imageView.getParent();
            parentView.removeView(imageView);

            final TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            titleTextView.setText(mTitle);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the activity does not implement the interface, and the
            // rethrown message names the activity.
            mListener = (OnHeaderFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeaderFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds it.
        mListener = null;
    }

    /**
     * Needs the view, so call it only after onCreateView. Unlike a title passed to newInstance, it
     * neither removes the header image nor touches the arguments.
     */
    public void setTitle(final String title) {
        final TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        titleTextView.setText(title);
    }

    public interface OnHeaderFragmentInteractionListener {
        void onHeaderFragmentLeftItemClicked(final View view);

        void onHeaderFragmentRightItemClicked(final View view);

        void onHeaderFragmentRightOptionItemClicked(View button);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setRightButtonVisibility(int visibilty){
        final Button rightButton = (Button)getView().findViewById(R.id.rightButton);
        rightButton.setVisibility(visibilty);
    }

    public void setRightButtonText(String text){
        // Returns quietly while the fragment is not attached, since getResources needs an
        // activity.
        if(getActivity() == null)
            return;
        setRightButtonVisibility(View.VISIBLE);
        final Button rightButton = (Button)getView().findViewById(R.id.rightButton);
        // Prefixes the text with the R.string.rupee resource, so "250" is shown right after that
        // string.
        rightButton.setText(getResources().getString(R.string.rupee)+text);


    }
}
