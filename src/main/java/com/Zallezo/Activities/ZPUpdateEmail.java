/*
 * Lets a logged-in user replace their account email. An email selection helper supplies the
 * address, and confirm sends it to the user manager. The back key is overridden to do nothing, so
 * the screen closes only through cancel or a successful change. On success the change is confirmed
 * with a toast. Any server error shows the email-already-taken message.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Helpers.ZPEmailSelectionHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

/**
 * Activity class to allow the user to update a different email if he desires to
 */
public class ZPUpdateEmail extends ZPPostLoginActivity
        implements View.OnClickListener, ZPActivityInterface,
        ZPEmailSelectionHelper.ZPEmailSelectionListner {

    private ZPEmailSelectionHelper mEmailSelHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.initActivity(savedInstanceState, R.layout.zp_request_email_update, this);
        ZPUtils.setButtonOnClickListners((ViewGroup) findViewById(android.R.id.content), this);
        // Holds the helper that owns the email input. submitEmailChange reads the chosen address
        // from it.
        mEmailSelHelper = ZPEmailSelectionHelper.create(findViewById(R.id.email_layout), this, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getActionId() {
        // -1 gives this screen no action id.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasAppMenuEntry() {
        // Keeps this screen out of the app menu.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.cancel_button:
                // Closes the screen directly, since onBackPressed is overridden with an empty body.
                finish();
                break;

            case R.id.confirm_button:
                submitEmailChange();
                break;
        }
    }

    @Override
    public void emailSelected(String selectedEmail) {

    }

    @Override
    public void emailSelectionShown() {

    }

    @Override
    public void onLocalBroadcast(Intent intent) {
    }

    void submitEmailChange() {

        String email = mEmailSelHelper.getEmail();

        // An empty selection is rejected before the network check and before any server call.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, R.string.err_invalid_email,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ZPDeviceInfo.isConnectedToNetwork(this)) {
            Toast.makeText(this, R.string.err_nw_not_connected,
                    Toast.LENGTH_LONG).show();
            return;
        }

        super.showProgressDialog(null);

        // Also sends whether the new address is one of the emails registered on the device.
        ZPUserManagerProvider.getUser().changeEmail(this, email,
                ZPOwnerInfo.isDeviceRegisteredEmail(email),
                new ZPUserManagerInterface.OnChangeEmailListener() {
                    @Override
                    public void onEmailChanged(ZPException error) {

                        dismissProgressDialog();

                        // Any error, whatever its cause, is shown as the email-already-taken
                        // message, and the screen stays open so the user can try again.
                        if (error == null) {
                            Toast.makeText(ZPUpdateEmail.this, "Email updated successfully.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else
                            Toast.makeText(ZPUpdateEmail.this, R.string
                                            .err_email_already_taken,
                                    Toast.LENGTH_LONG).show();
                    }
                });
    }

}
