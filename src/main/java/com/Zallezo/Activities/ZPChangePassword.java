/*
 * Changes the user's password: the old, new and confirm fields are checked locally, then sent to
 * the user manager, which reports back through a listener. A progress dialog covers the request.
 * The screen closes only on success; on an error the message is shown and the form stays open for
 * another try.
 */
package com.Zallezo.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;

public class ZPChangePassword extends FragmentActivity implements View.OnClickListener, ZPHeaderFragment.OnHeaderFragmentInteractionListener
{
    /**
     * Obtained once when the activity is constructed; each change request goes through this
     * object.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Has to come before setContentView, since Android accepts window features only before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_change_password);

        if (savedInstanceState == null)
            ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container, R.drawable.ic_back, null, "Change Password");

        ZPUtils.applyDefaultTypefce(this, findViewById(android.R.id.content));

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View view)
    {
        // The keyboard is hidden before any button acts, so it does not stay over the progress
        // dialog or the previous screen.
        ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());

        switch (view.getId())
        {
            case R.id.confirm_button:
                submitChangePassword();
                break;
            case R.id.cancel_button:
                onBackPressed();
                break;
            case R.id.logo:
                onBackPressed();
                break;

        }

    }

    /**
     * Checks run in order and stop at the first failure: any empty field, then a new or confirm
     * length outside 6 to 15 characters inclusive, then a mismatch. The old password gets only the
     * empty check. For example, a 5-character new password fails the length check even when both
     * entries match.
     */
    protected void submitChangePassword()
    {
        String oldPassword  = ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.old_password);
        String newPassword = ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.passwordText);
        String confirmPassword = ZPUtils.getTextFromTextView(findViewById(android.R.id.content), R.id.confirm_password);

        if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, R.string.err_password_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPassword.length() < 6 || newPassword.length() > 15 || confirmPassword.length() < 6 || confirmPassword.length() > 15) {
            Toast.makeText(this, R.string.err_invalid_password_length, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.err_confirm_password_not_matching, Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog progressDialog = ZPUtils.createProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loadingmsg_updating));
        progressDialog.show();
        // The dialog is dismissed in the callback on both outcomes; finish() runs only when no
        // error came back.
        mUser.changePassword(this, oldPassword, newPassword, new ZPUserManagerInterface.OnChangePasswordListener() {
            @Override
            public void onPasswordChanged(ZPException error) {
                progressDialog.dismiss();
                if (error != null) {
                    ZPAlertHelper.showError(ZPChangePassword.this, error);
                } else {

                    Toast.makeText(ZPChangePassword.this, R.string.success_password_changed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        // Unlike the cancel button, which goes through onBackPressed, the header's back item
        // closes the screen directly with finish().
        finish();
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {

    }
}
