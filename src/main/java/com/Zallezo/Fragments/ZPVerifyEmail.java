/*
 * A dialog that lets the user confirm or change the account email and have a verification link
 * sent. It builds a view only when the launch mode is MODE_NEW_VERIFY_EMAIL_DIALOG_FRAGMENT;
 * otherwise onCreateView returns null. The address is entered in a child ZPUserIdInputFragment. On
 * verify, an address equal to the current account email goes to sendVerificationEmailLink, and a
 * different valid address goes to performEmailChangeOperation; each reports to the host's
 * OnFragmentInteractionListener and then dismisses. When the dialog opens online, the verification
 * status is fetched first, and an already verified user is reported and dismissed at once.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Dialog.ZPDialogFragment;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

public class ZPVerifyEmail extends ZPDialogFragment {

    /**
     * The only launch mode onCreateView recognises.
     */
    public static final String MODE_NEW_VERIFY_EMAIL_DIALOG_FRAGMENT = "new_verify_email_dialog_fragment";

    private OnFragmentInteractionListener mListener;
    private String mLaunchMode;
    private String mSelectedEmail;
    /**
     * Looked up from the child fragment manager on each verify tap rather than kept from creation,
     * so it refers to whichever child is attached at that moment.
     */
    private ZPUserIdInputFragment mInputFragment;
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();

    /**
     * The mode travels in the arguments Bundle so it survives the fragment being recreated through
     * its empty constructor.
     */
    public static ZPVerifyEmail newInstance(String launchMode) {
        ZPVerifyEmail fragment = new ZPVerifyEmail();
        Bundle args = new Bundle();
        args.putString("launchmode", launchMode);
        fragment.setArguments(args);
        return fragment;
    }

    public ZPVerifyEmail() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("launchmode")) {
                mLaunchMode = bundle.getString("launchmode");
            }
        }

        if (mLaunchMode != null) {
            if (mLaunchMode.equals(MODE_NEW_VERIFY_EMAIL_DIALOG_FRAGMENT)) {
                final View view = inflater.inflate(R.layout.zp_fragment_verify_email_new, container, false);
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
                getDialog().setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);

                ZPUserIdInputFragment inputFragment = new ZPUserIdInputFragment();
                // The child is added only when email_layout is empty, so a recreated dialog keeps
                // its restored child instead of stacking a second one.
                if (getChildFragmentManager().findFragmentById(R.id.email_layout) == null)
                    getChildFragmentManager().beginTransaction().add(R.id.email_layout, inputFragment).commit();

                Button verifyButton = (Button) view.findViewById(R.id.btn_verify);
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInputFragment = (ZPUserIdInputFragment) getChildFragmentManager().findFragmentById(R.id.email_layout);
                        // While the phone tab is shown, verify does nothing.
                        if (mInputFragment.selectedUserInput() != ZPUserIdInputFragment.USER_SELECTED_EMAIL) {
                            return;
                        }
                        mSelectedEmail = mInputFragment.getEmail();
                        Activity activity = getActivity();
                        // With no activity there is nothing to show progress or alerts on, so the
                        // dialog just closes.
                        if (activity == null) {
                            dismiss();
                            return;
                        }
                        ZPUtils.hideSoftKeyBoard(activity, view);
                        // An address equal to the current one means no change is needed, so only a
                        // fresh verification link is requested.
                        if (mUser.getEmailID().equals(mSelectedEmail)) {
                            ProgressDialog progressDialog = ZPUtils.createProgressDialog(getActivity());
                            progressDialog.setMessage("Sending email verification link...");
                            progressDialog.show();
                            sendVerificationEmailLink(mSelectedEmail, progressDialog);
                        } else {
                            // Only a changed address is checked for email format before being
                            // sent.
                            if (!ZPUtils.isEmail(mSelectedEmail)) {
                                ZPAlertHelper.showConfirmationDialog(activity, activity.getResources().getString(R.string.err_invalid_email),
                                        activity.getResources().getString(R.string.btn_ok), null);
                                return;
                            }
                            performEmailChangeOperation(mSelectedEmail);
                        }
                    }
                });

                Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel button reports the dismissal before closing, the same as
                        // onCancel.
                        mListener.onVerifyEmailDialogDismissed();
                        dismiss();
                    }
                });

                final RelativeLayout l = (RelativeLayout) view.findViewById(R.id.verify_email_layout);
                final RelativeLayout p = (RelativeLayout) view.findViewById(R.id.progressbar_layout);
                // While the status is fetched, the form is hidden behind a progress layout.
                // Offline, the form shows directly and no fetch is made.
                if (ZPDeviceInfo.isConnectedToNetwork(getActivity())) {
                    l.setVisibility(View.INVISIBLE);
                    p.setVisibility(View.VISIBLE);
                    mUser.fetchEmailVerificationStatus(getActivity(), new ZPUserManagerInterface.OnFetchUserListener() {
                        @Override
                        public void onUserFetched(ZPUserManagerInterface user, ZPException exception) {
                            l.setVisibility(View.VISIBLE);
                            p.setVisibility(View.INVISIBLE);
                            // On a fetch error the form simply becomes visible and the dialog
                            // stays open.
                            if (exception == null) {
                                boolean verified = mUser.isEmailVerified();
                                // A verified user has nothing left to do here, so the host is told
                                // with a null error and the dialog closes.
                                if (verified && mListener != null) {
                                    mListener.onEmailChanged(ZPVerifyEmail.this, null);
                                    dismiss();
                                }
                            }
                        }
                    });
                }

                return view;
            }
        }
        return null;
    }

    private void performEmailChangeOperation(final String email) {
        final ProgressDialog progressDialog = ZPUtils.createProgressDialog(getActivity());
        progressDialog.setMessage("Updating your email...");
        progressDialog.show();
        // This flag tells changeEmail whether the address is one of the device's registered
        // accounts. With no registered emails it is false without checking.
        boolean registeredDeviceEmail;
        if (ZPOwnerInfo.hasDeviceRegisteredEmails()) {
            registeredDeviceEmail = ZPOwnerInfo.isDeviceRegisteredEmail(email);
        } else {
            registeredDeviceEmail = false;
        }
        mUser.changeEmail(getActivity(), email, registeredDeviceEmail, new ZPUserManagerInterface.OnChangeEmailListener() {
            @Override
            public void onEmailChanged(ZPException e) {
                Activity activity = getActivity();
                // Once the fragment is detached, mListener is null, so only the progress dialog is
                // closed; the detached dialog has no fragment manager left to dismiss it with.
                if (activity == null) {
                    progressDialog.dismiss();
                    return;
                }
                if (e != null) {
                    progressDialog.dismiss();
                    // 1004: the email is already taken by another account
                    if (e.getErrorCode() == 1004) {
                        mListener.onEmailAlreadyTaken(ZPVerifyEmail.this, e);
                    } else {
                        mListener.onEmailChanged(ZPVerifyEmail.this, e);
                    }
                    // Error paths close the dialog after reporting, just as success does.
                    dismiss();
                    return;
                }

                // The confirmation toast is shown before the progress dialog and the fragment
                // close.
                Toast.makeText(getActivity(), "Your account email is updated to " + email, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                mListener.onEmailChanged(ZPVerifyEmail.this, null);
                dismiss();
            }
        });
    }

    private void sendVerificationEmailLink(final String email, final ProgressDialog progressDialog) {
        // Reuses changeEmail with the unchanged address and false for the registered-device flag.
        // The host always receives null as the error, and the toast appears only when e is null.
        mUser.changeEmail(getActivity(), email, false, new ZPUserManagerInterface.OnChangeEmailListener() {
            @Override
            public void onEmailChanged(ZPException e) {
                // Same detach guard as in performEmailChangeOperation: only the progress dialog is
                // closed.
                if (getActivity() == null) {
                    progressDialog.dismiss();
                    return;
                }
                if (e == null) {
                    Toast.makeText(getActivity(), "A verification email is sent to " + email, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
                mListener.onEmailChanged(ZPVerifyEmail.this, null);
                dismiss();
            }
        });
    }

    /**
     * The address read from the input on the last verify tap; null before any tap.
     */
    public String getSelectedEmail() {
        return mSelectedEmail;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host lacks the callbacks.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the async callbacks check getActivity() before using it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onEmailChanged(ZPVerifyEmail dialog, Exception e);
        public void onEmailAlreadyTaken(ZPVerifyEmail dialog, Exception e);
        public void onVerifyEmailDialogDismissed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onVerifyEmailDialogDismissed();
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
