/*
 * Turns a tapped share option into an outgoing share for one model. The constructor precomputes
 * the message text and URL. onShareOptionSelected matches the option's shareid against the
 * constants and launches the matching target. Each branch first records an action through
 * ZPTransactions with its own numeric code, then fires an intent or the share dialog. Intent
 * launches that find no handler fall back to the system share sheet via showSytemShare, and the
 * completion callback is told the outcome once per selection.
 */
package com.Zallezo.InAppSharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Common.ZPZallezoActionsHandler;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ZPDefaultShareOptionHandler implements ZPOnShareOptionSelectedListener {
    /**
     * These id constants must equal the ids ZPShareOptionHelper puts on its options, or no branch
     * below matches.
     */
    public static final String kShareIdWhatsapp = "whatsapp";
    public static final String kPackageNameWhatsapp = "com.whatsapp";

    public static final String kShareFacebook = "facebook";
    public static final String kShareIdSMS = "sms";
    public static final String kShareIdEmail = "email";
    public static final String kShareMore = "more";

    private Activity mActivity;
    private String mZallezoUrl;
    private String mMessage;
    private String mOnlyTextMessage;
    private ZPOnShareCompletedListener mCallback;
    private ZPZallezoModel mZallezoModel;

    public ZPDefaultShareOptionHandler(Activity activity, ZPZallezoModel model, ZPOnShareCompletedListener callback) {
        this.mActivity = activity;
        this.mZallezoModel = model;
        // Built once here, so later changes to the model are not reflected in the shared text.
        this.mMessage = ZPUtils.prepareShareText(model);
        this.mZallezoUrl = model.getURLString();
        this.mCallback = callback;
    }

    @Override
    public void onShareOptionSelected(ZPShareOption shareOption) {
        // For a finishing activity nothing is launched or recorded, and the callback alone
        // receives an error.
        if (mActivity.isFinishing()) {
            if (this.mCallback != null) {
                this.mCallback.onShareCompleted(shareOption, new Exception("Activity is finishing"));
            }
            return;
        }

        String shareId = shareOption.shareid;
        // Stays null unless an intent launch throws; the Facebook branch's toasts and an unmatched
        // shareid both leave it null, so the callback reports those as completed.
        Exception error = null;
        if (shareId.equals(kShareIdWhatsapp)) {
            ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 654, null, mActivity);
            Intent sendIntent = new Intent();
            // Pinning the package makes startActivity throw ActivityNotFoundException when that
            // app is absent, which triggers the fallback below.
            sendIntent.setPackage(kPackageNameWhatsapp);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
            sendIntent.setType("text/plain");
            try {
                mActivity.startActivity(sendIntent);
            }catch (ActivityNotFoundException ex) {
                // The callback still receives this exception even though the system share sheet is
                // shown in its place.
                error = ex;
                ex.printStackTrace();
                showSytemShare();
            }

        } else if (shareId.equals(kShareIdEmail)) {
            ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 657, null, mActivity);
            // ACTION_SENDTO with a bare mailto: URI resolves only to email handlers, unlike
            // ACTION_SEND.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
            try {
                mActivity.startActivity(sendIntent);
            }catch (ActivityNotFoundException ex) {
                error = ex;
                ex.printStackTrace();
                showSytemShare();
            }

        } else if (shareId.equals(kShareIdSMS)) {
            ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 656, null, mActivity);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            // The SMS text goes in the sms_body extra rather than EXTRA_TEXT.
            sendIntent.putExtra("sms_body", mMessage);
            try {
                mActivity.startActivity(sendIntent);
            }catch (ActivityNotFoundException ex) {
                error = ex;
                ex.printStackTrace();
                showSytemShare();
            }

        } else if (shareId.equals(kShareFacebook)) {
            ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 655, null, mActivity);
            // Offline, only a toast is shown and the dialog is never built.
            if(!ZPDeviceInfo.isConnectedToNetwork(mActivity)) {
                Toast.makeText(mActivity, mActivity.getString(R.string.err_nw_not_connected), Toast.LENGTH_LONG).show();
            } else {
                try {
                    ShareDialog shareDialog = new ShareDialog(mActivity);

                    // When canShow is false nothing is displayed and no message appears.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        // An empty title is replaced by "Zallezo". Any exception while building,
                        // such as a null title, lands in the catch below.
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentTitle(mZallezoModel.getTitle().isEmpty() ? "Zallezo" : mZallezoModel.getTitle())
                                .setContentDescription(ZPUtils.getFBShareMessage())
                                .setContentUrl(Uri.parse(mZallezoUrl)).build();

                        shareDialog.show(linkContent);
                    }
                } catch (Exception ex) {
                    Toast.makeText(mActivity, R.string.err_generic, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (shareId.equals(kShareMore)) {
            ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 658, null, mActivity);
            showSytemShare();
        }

        // Runs right after startActivity returns, so completion means the target was launched, not
        // that the user finished sharing.
        if (mCallback != null) {
            mCallback.onShareCompleted(shareOption, error);
        }
    }

    /**
     * Delegates to ZPZallezoActionsHandler with action code 4 for the model; used both as the
     * launch-failure fallback and for the More option.
     */
    private void showSytemShare() {
        ZPZallezoActionsHandler.getSharedInstance().handleAction(mZallezoModel, 4);
    }

    /**
     * ex is null on every path that records no launch failure.
     */
    public interface ZPOnShareCompletedListener {
        public void onShareCompleted(ZPShareOption option, Exception ex);
    }
}
