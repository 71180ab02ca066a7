/*
 * Fills the form from the current user in onCreate and lets city and country change through
 * selection dialogs whose callbacks update the shown values. Save checks the name, writes the
 * fields to the user object, then calls saveUser behind a progress dialog. The country is held
 * twice, as the ISO code in mCountryCode and as its shown name. setCountryCode keeps the two in
 * step through CountryInfo look-ups.
 */
package com.Zallezo.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPCitySelectionDialog;
import com.Zallezo.Fragments.ZPCountrySelectionDialog;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;

/**
 * Edits the profile fields that ZPViewProfile shows: name, city and country. Save puts them on
 * the user and sends them to the server; on success the screen closes and the profile screen
 * shows the new values when it resumes.
 */
public class ZPEditViewProfile extends FragmentActivity implements View.OnClickListener,
        ZPCitySelectionDialog.OnCitySelectionListener, ZPCountrySelectionDialog.ZPCountrySelectionListner {

    /**
     * The fields are set on this object before saveUser is called, so a failed save still leaves
     * them changed on it.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    private EditText mNameText;
    private TextView mCityText;
    private TextView mCountryText;
    /**
     * ISO code of the country shown, saved as the user's country code.
     */
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_activity_edit_view_profile);
        ZPTypeface.apply(ZPTypeface.DEFAULT, findViewById(android.R.id.content));

        mNameText = (EditText) findViewById(R.id.edit_profile_name);
        mCityText = (TextView) findViewById(R.id.edit_profile_city);
        mCountryText = (TextView) findViewById(R.id.edit_profile_country);

        mNameText.setText(mUser.getDisplayName());
        String city = mUser.getCity();
        // A null or empty city shows "Other". Save writes the shown text back, so an unset city is
        // saved as "Other".
        mCityText.setText(TextUtils.isEmpty(city) ? "Other" : city);
        // Goes through setCountryCode so the shown name comes from the code. A null or unknown
        // code shows empty text.
        setCountryCode(mUser.getCountryCode());

        mCityText.setOnClickListener(this);
        mCountryText.setOnClickListener(this);
        findViewById(R.id.edit_profile_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_profile_city:
                // The dialog starts from the city shown, which may be "Other".
                ZPCitySelectionDialog.createDefault(mCityText.getText().toString(), this)
                        .show(getSupportFragmentManager(), "com.zallezo.editprofile.city");
                break;
            case R.id.edit_profile_country:
                ZPCountrySelectionDialog.newInstance(this)
                        .show(getSupportFragmentManager(), ZPCountrySelectionDialog.TAG);
                break;
            case R.id.edit_profile_save:
                saveProfile();
                break;
        }
    }

    @Override
    public void onCitySelected(String city) {
        mCityText.setText(city);
    }

    @Override
    public void onCitySelectionDismissed() {
    }

    @Override
    public void onCountrySelected(String countryName) {
        // Looks up field 0 (ISO code) by field 2 (name), e.g. "India" gives "IN" for the entry
        // "IN;+91;India". A name not in the list leaves the current country unchanged.
        String countryCode = ZPUtils.CountryInfo.get(this, 0, 2, countryName);
        if (countryCode != null) {
            setCountryCode(countryCode);
        }
    }

    private void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
        // The reverse look-up, name from code, e.g. "IN" gives "India".
        String country = ZPUtils.CountryInfo.get(this, 2, 0, countryCode);
        mCountryText.setText(country != null ? country : "");
    }

    protected void saveProfile() {
        // With nothing focused, getCurrentFocus is null and the window's token is used instead.
        ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());
        String name = mNameText.getText().toString().trim();
        // The name is trimmed first, so an all-space name is rejected. In that case nothing is
        // written to the user.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.zp_edit_profile_err_name, Toast.LENGTH_SHORT).show();
            return;
        }

        mUser.setDisplayName(name);
        mUser.setCity(mCityText.getText().toString());
        // An empty code, e.g. none stored and none picked, leaves the user's code as it was
        // instead of clearing it.
        if (!TextUtils.isEmpty(mCountryCode)) {
            mUser.setCountryCode(mCountryCode);
        }

        final ProgressDialog progressDialog = ZPUtils.createProgressDialog(this);
        progressDialog.show();
        mUser.saveUser(this, new ZPUserManagerInterface.OnSaveUserListener() {
            @Override
            public void onUserSaved(ZPUserManagerInterface user, ZPException error) {
                // Dismissed on both outcomes, before the finishing check, so the dialog never
                // outlives the call.
                progressDialog.dismiss();
                if (isFinishing()) {
                    return;
                }
                if (error == null) {
                    Toast.makeText(ZPEditViewProfile.this, R.string.zp_edit_profile_saved, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The screen stays open with the edits still in the fields, so Save can be
                    // pressed again.
                    ZPAlertHelper.showError(ZPEditViewProfile.this, error);
                }
            }
        });
    }
}
