package com.Zallezo.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

/**
 * Password field with a "Show" box that reveals the typed text. The login and sign-up layouts
 * declare it in their password container.
 */
public class ZPPasswordFieldFragment extends Fragment {

    private EditText mPasswordText;
    private String mHint = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zp_fragment_password_field, container, false);
        ZPTypeface.apply(ZPTypeface.DEFAULT, v);

        mPasswordText = (EditText) v.findViewById(R.id.passwordText);
        if (mHint != null) {
            mPasswordText.setHint(mHint);
        }

        CheckBox showPassword = (CheckBox) v.findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int selection = mPasswordText.getSelectionEnd();
                mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // The input type change resets the typeface and the cursor.
                mPasswordText.setTypeface(ZPTypeface.get(ZPTypeface.DEFAULT));
                mPasswordText.setSelection(Math.max(selection, 0));
            }
        });
        return v;
    }

    /**
     * The typed password; "" before the view exists.
     */
    public String getPasswordText() {
        return mPasswordText != null ? mPasswordText.getText().toString() : "";
    }

    /**
     * Kept for the field if its view doesn't exist yet.
     */
    public void setPasswordHintText(String hint) {
        mHint = hint;
        if (mPasswordText != null) {
            mPasswordText.setHint(hint);
        }
    }
}
