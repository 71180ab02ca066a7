/*
 * Makes dismiss always go through dismissAllowingStateLoss for subclasses.
 */
package com.Zallezo.Dialog;

import android.support.v4.app.DialogFragment;

public abstract class ZPDialogFragment extends DialogFragment {

    @Override
    public void dismiss() {
        super.dismissAllowingStateLoss();
    }
}
