/*
 * Gates a store screen on account state: an anonymous user is asked to register, a registered user
 * with an unverified email gets the verify-email dialog, and a verified user sees the store list.
 * showAppropriateDialog makes that choice. It runs from onCreate on a fresh start, from
 * onRestoreInstanceState for anonymous users, and from onActivityResult when sign-up returns, and
 * mIsRestoreInstanceStateCalled keeps those last two from prompting twice. The list fragment then
 * calls back to open a purchase screen, show a balance alert, or lay a full-size image over the
 * list, which back removes first.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPSideMenuActionHandler;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPImageViewerFragment;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.Fragments.ZPZallezoStoreListFragment;
import com.Zallezo.R;
import com.Zallezo.ZallezoStore.ZPZallezoStoreItem;

public class ZPZallezoStoreActivity extends ZPPostLoginActivity implements ZPActivityInterface,
    ZPHeaderFragment.OnHeaderFragmentInteractionListener,
    ZPUserIdInputFragment.OnPhonePrefixClickListener, ZPVerifyEmail.OnFragmentInteractionListener,
    ZPZallezoStoreListFragment.OnFragmentInteractionListener {
    /**
     * This tag is also what onEmailChanged checks through source.getTag(), so only the dialog
     * shown under it leads on to the store or to finishing.
     */
    private static final String FRAG_DLG_VERIFY_EMAIL_ZALLEZO_STORE = "com.zallezo.frag.dlg.verifyemailzipprstore";
    /**
     * Request code used when the register prompt starts the sign-up screen.
     */
    private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_ZALLEZO_STORE = 100;
    /**
     * Set in onRestoreInstanceState and cleared when Register is tapped and in onActivityResult.
     * When the activity is recreated while sign-up is open, restore runs first and has already
     * shown the register prompt again, so onActivityResult must not show a second one.
     */
    private boolean mIsRestoreInstanceStateCalled = false;
    private static final String FRAG_IMAGE_VIEWER = "frag_image_viewer";
    /**
     * Fetched once in the constructor; its isAnonymous and isEmailVerified are asked afresh at
     * each decision rather than kept in fields of this class.
     */
    private ZPUserManagerInterface mUser;

    public ZPZallezoStoreActivity() {
        this.mUser = ZPUserManagerProvider.getUser();
    }

    @Override
    public int getActionId() {
        // The same id is handed to ZPSideMenuActionHandler in the balance alert.
        return 55;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return true;
    }

    @Override
    public void onLocalBroadcast(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.zp_activity_zallezo_store, this);

        // Only on a fresh start: after recreation the FragmentManager restores the header and any
        // list or dialog fragment itself, while the register prompt, a plain AlertDialog, is not
        // restored and is reshown by onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            ZPHeaderFragment headerFragment = ZPHeaderFragment.
                newInstance(R.drawable.ic_back, null, "Acme Store");
            getSupportFragmentManager().beginTransaction().add(R.id.header_layout,
                headerFragment, "header_fragment").commit();
            showAppropriateDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(
        Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mIsRestoreInstanceStateCalled = true;

        // Only the anonymous case is redone here; for a registered user the restored fragments
        // already show the verify-email dialog or the list.
        if (this.mUser.isAnonymous()) {
            showAppropriateDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Skips only when a restore already reshowed the prompt and the user is still anonymous.
        // If sign-up succeeded during a recreation, isAnonymous is false and this still moves on
        // to verification or the store; without a restore the flag is false and the check always
        // runs.
        if (this.mIsRestoreInstanceStateCalled == false || !this.mUser.isAnonymous()) {
            showAppropriateDialog();
        }

        // Reset after each result so a later result with no restore before it runs the check
        // again.
        this.mIsRestoreInstanceStateCalled = false;
    }

    /**
     * Tested in order anonymous, then unverified email, then neither, so a user who is both
     * anonymous and unverified only ever sees the register prompt.
     */
    private void showAppropriateDialog() {
        if (this.mUser.isAnonymous()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Acme");
            builder.setMessage(getString(R.string.msg_register_to_use_zallezo_store));
            // Not cancelable, so back or an outside tap cannot close it and leave an anonymous
            // user without the store list; only Register or Later closes it.
            builder.setCancelable(false);
            builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cleared so that when sign-up returns without a recreation, onActivityResult
                    // runs showAppropriateDialog and the user moves on.
                    ZPZallezoStoreActivity.this.mIsRestoreInstanceStateCalled = false;
                    Intent intent = ZPActivityFactory.createActivityIntent(ZPZallezoStoreActivity.this,
                        "anonymoustosignup");

                    startActivityForResult(intent, ZPZallezoStoreActivity.REQUEST_SIGNUP_ANON_USER_FOR_USING_ZALLEZO_STORE);
                }
            });

            builder.setNegativeButton("Later",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining closes the activity, since nothing else is shown to an
                        // anonymous user.
                        ZPZallezoStoreActivity.this.finish();
                    }
                });
            builder.create().show();
        } else if (!this.mUser.isEmailVerified()) {
            showVerifyEmailDialog();
        } else {
            showZallezoStore();
        }
    }

    private void showVerifyEmailDialog() {
        ZPVerifyEmail zpVerifyEmail = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
        zpVerifyEmail.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_ZALLEZO_STORE);
    }

    private void showZallezoStore() {
        // Added into the store container rather than replacing its contents, so an image viewer
        // added later sits over this list.
        ZPZallezoStoreListFragment zallezoStoreListFragment = new ZPZallezoStoreListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.zallezo_store_layout,
            zallezoStoreListFragment).commit();
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {
    }

    @Override
    public void onPhonePrefixClicked() {
    }

    @Override
    public void onCallToActionButtonClicked(ZPZallezoStoreItem selectedZallezoStoreItem) {
        // Availability decides between opening the purchase screen with the item as an extra and
        // offering the referral route.
        if (selectedZallezoStoreItem.isProductAvailable()) {
            Intent intent = ZPActivityFactory.createActivityIntent(
                this, "zipprstore", null);
            intent.putExtra(ZPConstants.BundleKeys.zallezoStoreItem, selectedZallezoStoreItem);
            startActivity(intent);
        } else {
            // If insufficient balance, then display the following 2 options:
            // 1) YES, (Want to earn money through referrals?) -> Navigate to "invite friends" side menu option
            // 2) LATER

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Balance Alert");
            alertDialog.setMessage("Insufficient balance to make this purchase. Want to earn money through referrals?");
            // Unlike the register prompt this alert may be dismissed, which leaves the user on the
            // list.
            alertDialog.setCancelable(true);

            alertDialog.setPositiveButton("Yes, Invite Friends", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ZPSideMenuActionHandler(ZPZallezoStoreActivity.this, 55).handlePageAction(1, null);
                }
            });

            // A null listener still closes the dialog, because AlertDialog buttons dismiss it by
            // default.
            alertDialog.setNegativeButton("Later", null);

            alertDialog.create().show();
        }
    }

    @Override
    public void onIconClicked(ZPZallezoStoreItem selectedZallezoStoreItem) {
        // Put in the list's container under FRAG_IMAGE_VIEWER so that onBackPressed can find it by
        // tag and remove it.
        ZPImageViewerFragment imageViewerFragment = ZPImageViewerFragment.newInstance(selectedZallezoStoreItem.getHiResImg());
        getSupportFragmentManager().beginTransaction().add(R.id.zallezo_store_layout,
            imageViewerFragment, FRAG_IMAGE_VIEWER).commit();
    }

    @Override
    public void onEmailChanged(ZPVerifyEmail source,
                               Exception ex) {
        // A null exception means the email change succeeded; any exception shows an error and then
        // closes the activity.
        if (ex == null) {
            if (source.getTag().equals(FRAG_DLG_VERIFY_EMAIL_ZALLEZO_STORE)) {
                // Checked again after the change: a verified email opens the store, otherwise the
                // activity closes.
                if (this.mUser.isEmailVerified()) {
                    // Email verified
                    showZallezoStore();
                } else {
                    finish();
                }
            }
        } else {
            showConfirmationDialog("Unable to update your email",
                getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ZPZallezoStoreActivity.this.finish();
                    }
                });
        }
    }

    @Override
    public void onEmailAlreadyTaken(ZPVerifyEmail source,
                                    Exception ex) {
        showConfirmationDialog("" + source.getSelectedEmail() + " username is already taken",
            getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ZPZallezoStoreActivity.this.finish();
                }
            });
    }

    @Override
    public void onVerifyEmailDialogDismissed() {
        // Dismissing the dialog without verifying leaves nothing to show, so the activity closes.
        finish();
    }

    @Override
    public void willShowFragment(ZPUserIdInputFragment fragment) {
        fragment.setCurrentEmail();
    }

    @Override
    public void onBackPressed() {
        // The header's back item also lands here, so both close an open image viewer first and
        // only a second press leaves the screen.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAG_IMAGE_VIEWER);

        if (fragment != null && fragment instanceof ZPImageViewerFragment) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } else {
            super.onBackPressed();
        }
    }
}
