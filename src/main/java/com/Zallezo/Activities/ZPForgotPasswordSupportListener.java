/*
 * Forwards a click on any dialog button to openSupportPage with a null username.
 */
package com.Zallezo.Activities;

import android.content.DialogInterface;

class ZPForgotPasswordSupportListener implements DialogInterface.OnClickListener {

	ZPForgotPassword forgotPassword;

	@Override
	public void onClick(DialogInterface dialog, int which) {

		forgotPassword.openSupportPage(null);
	}
}
