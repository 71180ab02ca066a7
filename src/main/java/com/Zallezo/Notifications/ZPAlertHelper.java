/*
 * Shows the app's dialogs: one shared progress dialog kept in static fields, and alert dialogs for
 * confirmations, registration prompts, errors and cancellable messages. showProgressDialog creates
 * or reuses the progress dialog, and dismissProgressDialog hides it without discarding it, so a
 * later call can show it again. The confirmation, registration and error methods return early,
 * showing nothing, when handed an Activity that is finishing. showError takes its text from the
 * exception's user-visible message and falls back to a message looked up by error code.
 */
package com.Zallezo.Notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import com.Zallezo.Activities.ZPActivityFactory;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.Errors.ZPAppErrors;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.R;

public class ZPAlertHelper {
    /**
     * One progress dialog is shared by every caller. It is rebuilt when it is hidden and a call
     * comes from a different context, and reused otherwise.
     */
    private static ProgressDialog mProgressDlg;
    /**
     * The context the shared dialog was built for, compared by identity at the next call. A weak
     * reference lets that context be collected, and a collected context reads as null here, which
     * never matches a live context, so the dialog is rebuilt.
     */
    private static WeakReference<Context> mProgressCtx;
    /**
     * Last non-null message shown; carried over when the dialog is rebuilt, so a later call with a
     * null message still shows text.
     */
    private static String mProgressMsg;
	private AlertDialog mAlertDlg = null;
	private Activity mActivity;
	
	public static void showProgressDialog(Context context, String message)
    {
        // Rebuild only when no dialog exists yet, or when it is hidden and the caller's context
        // differs. Example: the dialog is showing for screen A and screen B calls; the dialog is
        // not rebuilt and the early return below leaves it as it is.
        if (null == mProgressDlg || (!mProgressDlg.isShowing() && mProgressCtx.get() != context))
        {
            mProgressDlg = ZPUtils.createProgressDialog(context);
            mProgressCtx = new WeakReference<Context>(context);
            if (null != mProgressMsg) {
                mProgressDlg.setMessage(mProgressMsg);
            }
        }

        // While the dialog is visible the new message is ignored and is not stored for later
        // either.
        if (mProgressDlg.isShowing()) {
            return;
        }
        // A null message keeps whatever text the dialog already has.
        if (null != message) {
            mProgressMsg = message;
            mProgressDlg.setMessage(message);
        }
        mProgressDlg.show();
    }

    public static void dismissProgressDialog()
    {
        // Only hides the dialog; the object stays in the static field for reuse by
        // showProgressDialog.
        if (null != mProgressDlg && mProgressDlg.isShowing())
        {
            mProgressDlg.dismiss();
        }
    }
	
    public static AlertDialog showConfirmationDialog(Context activity, String message, String positiveButtonText, DialogInterface.OnClickListener listener)
    {
        // An answer that comes after the user left the screen shows nothing (its window is gone)
        if (activity instanceof Activity && ((Activity) activity).isFinishing()) {
            return null;
        }
        AlertDialog.Builder alterDlgBuilder = new AlertDialog.Builder(activity);
        alterDlgBuilder.setTitle(R.string.app_name)
        				.setMessage(message)
        				.setCancelable(true)
        				.setPositiveButton(positiveButtonText, listener);
        AlertDialog dlg = alterDlgBuilder.create();
        dlg.setCancelable(true);
        // Touching outside the dialog can only be set on the created dialog, not on the builder,
        // so it is set here after create().
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        return dlg;
    }

    /**
     * Maps Register to onRegisterButtonClicked and Later to onCancelButtonClicked. A back-press
     * cancel calls neither, because no cancel listener is set.
     */
    public static AlertDialog showRegisterAlertDialog(Activity activity, String message, final RegisterAlertDialogListener listener) {

        if (activity.isFinishing()){
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Zallezo");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRegisterButtonClicked();
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelButtonClicked();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }


    public interface RegisterAlertDialogListener {
        void onCancelButtonClicked();
        void onRegisterButtonClicked();
    }


    /**
     * Register starts the activity built by ZPActivityFactory for "anonymoustosignup", so its
     * result comes back to this activity with requestCode. Later has a null listener and only
     * closes the dialog.
     */
    public static void  showRegisterAlertDialog(final Activity activity, String message,
    		final int requestCode ) {
        if (activity.isFinishing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Zallezo");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				Intent intent = ZPActivityFactory.createActivityIntent(
						activity, "anonymoustosignup");
				activity.startActivityForResult(intent, requestCode);
            }
        });
        builder.setNegativeButton("Later",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


	/**
	 * Not cancellable, and a button is added only for non-empty text. Both buttons share one
	 * listener, which tells them apart by its which argument. With both texts empty the dialog has
	 * no button and stays up until it is dismissed through the returned reference.
	 */
	public static AlertDialog showError(Context activity, ZPException zppEx, String positiveButtonText, String negativebuttonText, DialogInterface.OnClickListener listener)
	{
        // An answer that comes after the user left the screen shows nothing (its window is gone)
        if (activity instanceof Activity && ((Activity) activity).isFinishing()) {
            return null;
        }
        String errorMessage = zppEx.getUserVisibleErrorMsg();
        // Empty or null user text falls back to the message for the exception's error code.
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = ZPAppErrors.getErrorMessage(activity, zppEx.getErrorCode());
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle("Zallezo");
		alertBuilder.setMessage(errorMessage);
		alertBuilder.setCancelable(false);
        if (!TextUtils.isEmpty(positiveButtonText)) {
		    alertBuilder.setPositiveButton(positiveButtonText, listener);
        }
        if (!TextUtils.isEmpty(negativebuttonText)) {
            alertBuilder.setNegativeButton(negativebuttonText, listener);
        }
		AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        return alertDialog;
	}
	
	public static AlertDialog showError(Context activity, ZPException zppEx)
	{
        // A single "OK" button with a null listener; Android closes the dialog on that click.
        return showError(activity, zppEx, "OK", null, null);
    }

    /**
     * Same layout as showError but for a plain message, and cancellable by back press. This method
     * does not check whether the context is finishing.
     */
    public static AlertDialog showCancelableAlertDialog(Context context, String message,
                                           String positiveButtonText,
                                           String negativebuttonText,
                                           final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle("Zallezo");
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(true);
        if (!TextUtils.isEmpty(positiveButtonText)) {
            alertBuilder.setPositiveButton(positiveButtonText, listener);
        }
        if (!TextUtils.isEmpty(negativebuttonText)) {
            alertBuilder.setNegativeButton(negativebuttonText, listener);
        }
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        return alertDialog;
    }
	
}
