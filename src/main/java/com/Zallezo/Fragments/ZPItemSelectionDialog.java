/*
 * Shows a single-choice list dialog and reports the tapped position, or a cancel, to a listener.
 * The listener is a proxy set through setProxyListener or, failing that, the activity the dialog
 * attaches to. A choice and the cancel button both dismiss the dialog after calling back.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.Zallezo.Dialog.ZPDialogFragment;
import com.Zallezo.R;

public class ZPItemSelectionDialog extends ZPDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Public and settable so a caller other than the activity can receive the result.
     */
    public OnItemSelected mListener = null;

    // newInstance constructor for creating fragment with arguments
    public static ZPItemSelectionDialog newInstance(final String title, final String[] listItems, final int selectedItem) {
        final ZPItemSelectionDialog dialog = new ZPItemSelectionDialog();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequenceArray("items", listItems);
        args.putInt("selection", selectedItem);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A proxy set before attaching takes precedence. Only without one must the activity
        // implement OnItemSelected.
        if (mListener == null) {
            try {
                mListener = (OnItemSelected) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnItemSelected");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        // The selection index marks the pre-checked row, and taps on rows go to this class's
        // onClick.
        builder.setSingleChoiceItems(args.getCharSequenceArray("items"), args.getInt("selection"), this);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mListener.onItemSelectionDialogCancelled();
                ZPItemSelectionDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the zero-based row index, for example 2 for the third item in the array.
        mListener.onItemSelected(ZPItemSelectionDialog.this, which);
        dismiss();
    }

    public void setProxyListener(OnItemSelected listener) {
        this.mListener = listener;
    }

    public interface OnItemSelected {
        public void onItemSelected(DialogFragment dialog, int pos);
        public void onItemSelectionDialogCancelled();
    };
}
