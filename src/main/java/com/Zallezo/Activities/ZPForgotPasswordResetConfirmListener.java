/*
 * Forwards a click on any dialog button to the held screen's onResetConfirmed hook.
 */
package com.Zallezo.Activities;

import android.content.DialogInterface;

class ZPForgotPasswordResetConfirmListener implements DialogInterface.OnClickListener {

	ZPForgotPassword forgotPassword;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		forgotPassword.onResetConfirmed();
	}
}
