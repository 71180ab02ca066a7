/*
 * Collects a display name, email, password and country for a new account, checks them and sends
 * them to the onboarding manager, which converts the current user instead when that user is
 * anonymous. Every click goes through onClick. Next checks the email format and that a country is
 * chosen. signup() then runs validateInput(), a network check and the server call, and its
 * callback either shows the error or, through handleFinishActivity, counts the registration and
 * moves on. The preference counter "newRegCount" limits registrations from this device to five.
 * The email field can be prefilled from, or picked among, the emails registered on the device.
 */
package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPOwnerInfo;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.User.ZPNewUserInfo;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPPasswordFieldFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.UserOnboarding.ZPUserOnboardingManager;

import in.zallezo.countrypicker.CountryPicker;
import in.zallezo.countrypicker.CountryPickerListener;

import java.util.List;
import java.util.Locale;

public class ZPSignupPage extends ZPPreloginActivity implements View.OnClickListener,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener {

    /**
     * Launch extra. When false, the returning-user button is hidden. An absent extra counts as
     * true.
     */
    public static final String ENABLE_SECONDARY_FLOWS
            = "enable_secondary_flows";
    /**
     * Launch extra. When false, the email field is disabled. An absent extra counts as true.
     */
    public static final String ENABLE_CHANGE_EMAIL
            = "enable_change_email";

    /**
     * Set once in onCreate. signup() checks mUser.isAnonymous() again itself rather than reading
     * this field.
     */
    protected boolean anonymousUser = false;

    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    private ZPUserOnboardingManager mOnBoardingManager = ZPUserOnboardingManager.sharedInstance();

    /**
     * Set only by the country picker callback and null until a country is chosen. onClick refuses
     * to call signup() while the country text is empty.
     */
    private String countryCode;
    private CountryPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or the title bar request has no effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zp_signup_page);
        anonymousUser = mUser.isAnonymous();
        if (savedInstanceState == null)
            ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container);

        ZPUtils.applyDefaultTypefce(this, findViewById(android.R.id.content));

        TextView termsOfUse = (TextView) findViewById(R.id.textview_reg1);

        termsOfUse.setText("Continuation of this registration process indicates consent to our ");
        SpannableString ss = new SpannableString("Terms of use");
        // "Terms of use" has 12 characters, so the span from 0 to 12 covers the whole phrase.
        // Tapping it opens the terms screen.
        ss.setSpan(new ClickableString(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(ZPSignupPage.this,
                                ZPTermsConditionsActivity.class);
                        startActivity(i);
                    }
                }), 0, 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        termsOfUse.append(ss);
        // Without a LinkMovementMethod the ClickableSpan gets no taps, so the terms link would not
        // respond.
        makeLinksFocusable(termsOfUse);

        findViewById(R.id.more_emails).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
        findViewById(R.id.tvCountryCode).setOnClickListener(this);
        View returning_user_btn = findViewById(R.id.returning_user);
        // Defaults to true, so the returning-user flow is offered unless the caller turns it off.
        if (getIntent().getBooleanExtra(ENABLE_SECONDARY_FLOWS, true)) {
            returning_user_btn.setVisibility(View.VISIBLE);
            returning_user_btn.setOnClickListener(this);
        } else {
            returning_user_btn.setVisibility(View.GONE);
        }

        populateFields();
    }

    /**
     * Command to make the Links in the TextView to be clickable if they are
     *
     * @param textView
     */
    private void makeLinksFocusable(TextView textView) {

        MovementMethod m = textView.getMovementMethod();
        // Installs the link movement only if none is set yet and the TextView allows link clicks,
        // leaving an existing LinkMovementMethod in place.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        super.dismissProgressDialog();
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected void populateFields() {
        ZPOwnerInfo.getDisplayName();
        ((TextView) findViewById(R.id.display_name)).setText(ZPOwnerInfo.getDisplayName());
        EditText displayNameEdit = (EditText) findViewById(R.id.display_name);
        // Puts the cursor after the prefilled name so typing appends to it.
        displayNameEdit.setSelection(displayNameEdit.getText().length());

        TextView email = (TextView) findViewById(R.id.email);
        List<String> registeredEmails = ZPOwnerInfo.getDeviceRegisteredEmails();
        // Prefills only an empty field, and always with the first device-registered email.
        if (registeredEmails != null && email.getText().length() == 0) {
            email.setText(registeredEmails.get(0));
        }

        if (!getIntent().getBooleanExtra(ENABLE_CHANGE_EMAIL, true)) {
            email.setEnabled(false);
        }
    }

    protected boolean validateInput() {
        // Checks run in a fixed order and stop at the first failure with a toast. The order is the
        // registration limit, then the name, the email and the password.
        if (!canRegisterUser()) {
            Toast.makeText(this, R.string.err_max_userreg_limit,
                    Toast.LENGTH_LONG).show();
            return false;
        }

        TextView textView = (TextView) findViewById(R.id.display_name);
        if (TextUtils.isEmpty(textView.getText())) {
            Toast.makeText(this, R.string.err_firstname_required,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        textView = (TextView) findViewById(R.id.email);
        if (TextUtils.isEmpty(textView.getText())) {
            Toast.makeText(this, R.string.err_email_is_required,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        String password = getPasswordText2();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.err_password_required,
                    Toast.LENGTH_LONG).show();

            return false;
        }

        // Length must be between 6 and 15 inclusive: 5 characters fails, 6 and 15 pass, 16 fails.
        if (password.length() < 6 || password.length() > 15) {
            Toast.makeText(this, R.string.err_invalid_password_length,
                    Toast.LENGTH_LONG).show();

            return false;
        }
        return true;
    }

    private void signup() {
        if (!validateInput()) {
            return;
        }
        // The network check comes after input validation, so input errors are reported first even
        // when offline.
        if (!ZPDeviceInfo.isConnectedToNetwork(ZPApplication.getContext())) {
            Toast.makeText(this, R.string.err_nw_not_connected,
                    Toast.LENGTH_LONG).show();
            return;
        }

        ZPNewUserInfo userInfo = new ZPNewUserInfo();
        userInfo.setUserName(getEmailText());
        userInfo.setPassword(getPasswordText2());
        userInfo.setDisplayName(getDisplayName());
        userInfo.setCountryCode(countryCode);
        // The email counts as verified when it matches one registered on the device.
        userInfo.setEmailVerified(ZPOwnerInfo.isDeviceRegisteredEmail(getEmailText()));
        // The progress dialog is dismissed in both callbacks below, except when the activity is
        // already finishing.
        super.showProgressDialog(null);

        if (!mUser.isAnonymous()) {
            mOnBoardingManager.signup(this, userInfo, new ZPUserOnboardingManager.OnSignupListener() {
                @Override
                public void onSignupCompleted(Intent nextActivityIntent, ZPException error) {

                    // If the page is already closing, the result is ignored and no dialog or error
                    // is shown.
                    if (isFinishing()) return;

                    ZPSignupPage.this.dismissProgressDialog();

                    if (error == null)
                        handleFinishActivity(nextActivityIntent);
                    else {
                        ZPAlertHelper.showError(ZPSignupPage.this, error);
                    }
                }
            });
        } else {
            mOnBoardingManager.anonymousToRegisteredUser(this, userInfo,
                    new ZPUserOnboardingManager.OnAnonymousToRegisteredUserSignupListener() {
                        @Override
                        public void onAnonymousToRegisteredUserCompleted(Intent nextActivityIntent, ZPException error) {

                            if (isFinishing()) return;

                            ZPSignupPage.this.dismissProgressDialog();

                            if (error == null)
                                handleFinishActivity(nextActivityIntent);
                            else {
                                ZPAlertHelper.showError(ZPSignupPage.this, error);
                            }
                        }
                    });
        }

    }

    protected void showEmailPicker() {
        final List<String> deviceEmails = ZPOwnerInfo.getDeviceRegisteredEmails();
        if (deviceEmails == null) {
            return;
        }
        // The dialog's item index matches deviceEmails, so the listener can look the email up by
        // position.
        final CharSequence[] items = deviceEmails.toArray(new CharSequence[deviceEmails.size()]);

        final TextView emailView = (TextView) findViewById(R.id.email);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selectedEmail = deviceEmails.get(item);
                emailView.setText(selectedEmail);
                dialog.cancel();
            }
        };

        // -1 leaves no item checked. indexOf also gives -1 when the typed email is not a device
        // email.
        int selectedItem = -1;
        if (!TextUtils.isEmpty(emailView.getText())) {
            selectedItem = deviceEmails.indexOf(emailView.getText().toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_select_email)
                .setCancelable(true)
                .setSingleChoiceItems(items, selectedItem, listener)
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    protected String getEmailText() {
        // Lowercasing with a fixed English locale keeps the result the same on devices with
        // different default locales. This value is used as the user name and as the login page's
        // "email" extra.
        return ((TextView) findViewById(R.id.email)).getText().toString()
                .toLowerCase(Locale.ENGLISH);
    }

    protected String getDisplayName() {
        return ((TextView) findViewById(R.id.display_name)).getText().toString();
    }

    protected String getPasswordText2() {
        // Assumes the fragment in the password container is a ZPPasswordFieldFragment; any other
        // fragment there makes the cast throw.
        return ((ZPPasswordFieldFragment)
                getSupportFragmentManager().findFragmentById(R.id.password_fragment_container))
                .getPasswordText();
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        finish();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {
        ZPUtils.showAlertDialog(this, null,
                "Registering for a Placely account lets you access your Placelys across platforms, and devices. Share your locations with merchants, and delivery services integrated with Placely.",
                "Ok", null, null, null);
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returning_user:
                // Passes the typed email, lowercased, to the login page and closes signup.
                String email = getEmailText();
                Intent intent = new Intent(this, ZPLoginPage.class);
                intent.putExtra("email", email);
                startActivity(intent);
                finish();

                break;
            case R.id.next_button:
                ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());

                // Only format and country are checked here. The name, password and registration
                // limit are checked in validateInput().
                if (!ZPUtils.isEmail(getEmailText())) {
                    Toast.makeText(this, getText(R.string.err_valid_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(((TextView) findViewById(R.id.tvCountryCode)).getText().toString())) {
                    Toast.makeText(this, getString(R.string.err_select_country), Toast.LENGTH_SHORT).show();
                    return;
                }

                signup();

                break;
            case R.id.more_emails:
                showEmailPicker();
                break;
            case R.id.tvCountryCode:
                picker = CountryPicker.getInstance("Select Country", new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        ((TextView) findViewById(R.id.tvCountryCode)).setText(name);
                        countryCode = code;
                        // The flag is looked up by name from the code, for example "IN" gives
                        // "flag_in".
                        String resourceName = "flag_" + code.toLowerCase(Locale.ENGLISH);
                        int drawableResourceId = picker.getResources().getIdentifier(
                                resourceName, "drawable", picker.getActivity().getPackageName());
                        // getIdentifier returns 0 when no such drawable exists, and then the
                        // current flag image is kept.
                        if (drawableResourceId != 0) {
                            ((ImageButton) findViewById(R.id.ivCountry)).setImageResource(drawableResourceId);
                        }
                        if (picker != null) {
                            picker.dismiss();
                        }
                    }
                });
                // This case falls through into default, which only breaks.
                this.picker.show(getSupportFragmentManager(), "CountryPicker");
            default:
                break;
        }
    }

    private void handleFinishActivity(Intent nextActivityIntent) {
        // a registration made on this device counts toward its limit
        updateRegCount();
        // When the page was started for a result, it reports RESULT_OK to the caller instead of
        // starting the next screen.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
            finish();
        } else {
            startActivity(nextActivityIntent);
            finish();
        }
    }

    private void updateRegCount() {
        // The counter stops at 5. For example, 4 becomes 5, and after that it is not raised again.
        int count = ZPPreferences.getInt("newRegCount", 0);
        if (count < 5) {
            count++;
            ZPPreferences.putInt("newRegCount", count);
        }
    }

    private boolean canRegisterUser() {
        // Once the count reaches 5, validateInput() blocks every further signup from this device.
        int numRegs = ZPPreferences.getInt("newRegCount", 0);
        return numRegs < 5;
    }

    /**
     * Lets a plain View.OnClickListener act as the click target of a text span.
     */
    public static class ClickableString extends ClickableSpan {
        private View.OnClickListener mListener;

        public ClickableString(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }
}
