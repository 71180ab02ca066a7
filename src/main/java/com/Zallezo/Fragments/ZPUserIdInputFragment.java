/*
 * Provides a user identifier input that switches, inside a ViewFlipper, between an email field and
 * a phone field made of a country prefix plus a number. onCreateView fills the prefix and number
 * from ZPOwnerInfo, then announces itself to the host through willShowFragment. The getters read
 * text back from the current view, so they need the view to exist. toggleUserInput flips the
 * displayed child and records the choice, which selectedUserInput reports. Tapping the more-emails
 * control opens a single-choice picker of the device's registered emails.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.R;

import java.util.List;
import java.util.Locale;

public class ZPUserIdInputFragment extends Fragment implements View.OnClickListener {

    /**
     * These constants double as ViewFlipper child indexes: email is child 0 and phone is child 1,
     * so the layout must order its children that way.
     */
    public static final int USER_SELECTED_EMAIL = 0;
    public static final int USER_SELECTED_PHONE = USER_SELECTED_EMAIL + 1;

    private EditText mEmail;
    /**
     * Starts on email, matching the flipper's default first child.
     */
    private int mCurrentViewFlipperChildIndex = USER_SELECTED_EMAIL;

    private OnPhonePrefixClickListener mListener;
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();

    public String getEmail() {
        return ZPUtils.getTextFromTextView(getView(), R.id.email).toLowerCase(Locale.ENGLISH);
    }

    public void setPhonePrefix(String countryCode) {
        TextView view = (TextView) getView().findViewById(R.id.phone_prefix);
        view.setText(countryCode);
    }

    public String getPhone() {
        // Plain concatenation with no separator: a prefix "+91" and a number "98765" give
        // "+9198765".
        return ZPUtils.getTextFromTextView(getView(), R.id.phone_prefix) +
                ZPUtils.getTextFromTextView(getView(), R.id.phoneNumber);
    }

    public String getPhoneWithoutPrefix() {
        return ZPUtils.getTextFromTextView(getView(), R.id.phoneNumber);
    }

    public int selectedUserInput() {
        return mCurrentViewFlipperChildIndex;
    }

    /**
     * Returns the index now shown, so callers can react to the new mode.
     */
    public int toggleUserInput() {
        View v = getView();
        ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.userNameViewFlipper);
        if (mCurrentViewFlipperChildIndex == USER_SELECTED_EMAIL) {
            flipper.setDisplayedChild(USER_SELECTED_PHONE);
            mCurrentViewFlipperChildIndex = USER_SELECTED_PHONE;

            // reset the phone prefix
            TextView phonePrefix = (TextView) v.findViewById(R.id.phone_prefix);
            String countryCode = ZPOwnerInfo.getCountryCode();
            String displayPrefix = ZPUtils.getPhonePrefixForCountryCode(countryCode);
            phonePrefix.setText(displayPrefix);
        } else {
            flipper.setDisplayedChild(USER_SELECTED_EMAIL);
            mCurrentViewFlipperChildIndex = USER_SELECTED_EMAIL;
        }

        return mCurrentViewFlipperChildIndex;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast checks that the host implements the callbacks; a host that doesn't fails at
            // attach time rather than on the first tap.
            mListener = (OnPhonePrefixClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.zp_fragment_user_id_input, container, false);
        if (mView != null) {
            // The typeface is applied to the whole inflated tree at once.
            ZPTypeface.apply("Roboto-Light", mView);

            TextView phonePrefix = (TextView) mView.findViewById(R.id.phone_prefix);
            String countryCode = ZPOwnerInfo.getCountryCode();
            String displayPrefix = ZPUtils.getPhonePrefixForCountryCode(countryCode);
            phonePrefix.setText(displayPrefix);

            TextView phoneNumberEditText = (TextView) mView.findViewById(R.id.phoneNumber);

            String phoneNumber = ZPOwnerInfo.getPhoneNumberWithoutPrefix();
            // The field is left empty when no number is known for the owner.
            if (phoneNumber != null) {
                phoneNumberEditText.setText(phoneNumber);
            }

            phonePrefix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPhonePrefixClicked();
                    }
                }
            });

            mEmail = (EditText) mView.findViewById(R.id.email);
            View emails = mView.findViewById(R.id.more_emails);
            // Opens the email picker through onClick below.
            emails.setOnClickListener(this);
        }

        // Runs even when inflation returned null. It relies on onAttach having set mListener,
        // which the fragment lifecycle does before onCreateView.
        mListener.willShowFragment(this);

        return mView;
    }

    /**
     * Fills the email field with the first registered device email, if there is a list, then makes
     * the field non-focusable so it can no longer be typed into.
     */
    public void disableInputToEditText() {
        List<String> emails = ZPOwnerInfo.getDeviceRegisteredEmails();

        if (emails != null) {
            CharSequence[] emailList = new CharSequence[emails.size()];
            emailList = emails.toArray(emailList);

            mEmail.setText(emailList[0]);
        }
        mEmail.setFocusable(false);
        ZPUtils.hideSoftKeyBoard(getActivity(), mEmail);
    }

    /**
     * Shows the account's current email and removes any click listener from the field, so tapping
     * it no longer opens the picker.
     */
    public void setCurrentEmail() {
        String currentEmail = mUser.getEmailID();
        mEmail.setText(currentEmail);
        ZPUtils.hideSoftKeyBoard(getActivity(), mEmail);
        mEmail.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.email:
            case R.id.more_emails:
                // When ZPOwnerInfo reports no list, no dialog is shown.
                final List<String> emails = ZPOwnerInfo.getDeviceRegisteredEmails();
                if (emails == null) {
                    return;
                }

                CharSequence[] emailList = new CharSequence[emails.size()];
                emailList = emails.toArray(emailList);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The which index lines up with emails because emailList was built from
                        // the same list in the same order.
                        String selectedEmail = emails.get(which);
                        mEmail.setText(selectedEmail);
                        dialog.cancel();
                    }
                };

                // -1 tells setSingleChoiceItems to preselect nothing. indexOf also yields -1 when
                // the field holds a hand-typed address that is not in the list.
                int itemSelected = -1;
                if (!TextUtils.isEmpty(mEmail.getText())) {
                    itemSelected = emails.indexOf(mEmail.getText().toString());
                }

                AlertDialog.Builder emailPicker = new AlertDialog.Builder(getActivity());
                emailPicker.setTitle(R.string.msg_select_email)
                        .setCancelable(true)
                        .setSingleChoiceItems(emailList, itemSelected, listener)
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = emailPicker.create();
                alert.show();
                break;
            default:
                break;
        }
    }

    /**
     * Host callbacks for a tap on the phone prefix and for view creation; the second passes the
     * fragment itself so the host can keep a reference to it.
     */
    public interface OnPhonePrefixClickListener {
        void onPhonePrefixClicked();
        void willShowFragment(ZPUserIdInputFragment fragment);
    }
}
