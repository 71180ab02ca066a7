/*
 * Shows the code of a newly created zallezo and routes the user onward: the picture and
 * custom-code buttons open the detail screen and close this one, share options are built on each
 * resume, and a compact services fragment sits below. Sharing via Zallezo and opening a service
 * pass the same gate. Anonymous users get a register dialog whose result returns through
 * onActivityResult, unverified users get a verify-email dialog whose outcome returns through
 * onEmailChanged, and verified users go ahead at once. The chosen share option and service are
 * stored in fields first so those callbacks can resume the pending step. Scroll callbacks and a
 * layout listener keep the services fragment's down image in step with whether the page scrolls
 * and where it sits.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.InAppSharing.ZPDefaultShareOptionHandler;
import com.Zallezo.InAppSharing.ZPOnShareOptionSelectedListener;
import com.Zallezo.InAppSharing.ZPShareOption;
import com.Zallezo.InAppSharing.ZPShareOptionHelper;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.OrderFulfilments.ZPServiceIntegrationWebViewActivity;
import com.Zallezo.R;
import com.Zallezo.Services.ZPScrollView;
import com.Zallezo.Services.ZPServiceIntegrationFragment;
import com.Zallezo.Services.ZPServiceIntegrationModel;
import com.Zallezo.Transactions.ZPTransactions;

import java.util.List;

/**
 * Activity to show after a zallezo has been created. Offers adding a picture, customizing the code and sharing.
 */
public class ZPZallezoCongratsActivity extends ZPPostLoginActivity implements View.OnClickListener,
        ZPActivityInterface, ZPHeaderFragment.OnHeaderFragmentInteractionListener,
        ZPUserIdInputFragment.OnPhonePrefixClickListener,
        ZPVerifyEmail.OnFragmentInteractionListener, ZPOnShareOptionSelectedListener, ZPScrollView.OnScrollPositionChangedListener,
        ZPServiceIntegrationFragment.OnFragmentInteractionListener {
    /**
     * Read from the launching intent in onCreate; every navigation, action report and toast in
     * this activity uses it.
     */
    private ZPZallezoModel mZallezoModel;
    /**
     * Fetched once when the activity is constructed; the anonymous and email-verified checks read
     * its current state each time they run.
     */
    private ZPUserManagerInterface mUser = ZPUserManagerProvider.getUser();
    private static final String FRAG_DLG_VERIFY_EMAIL = "com.zallezo.frag.dlg.verifyemail";
    /**
     * Last option chosen, kept so that a successful sign-up in onActivityResult can replay
     * onShareOptionSelected with it.
     */
    private ZPShareOption mShareOption;
    /**
     * Request codes handed to the register dialog; onActivityResult tells the two pending flows
     * apart by them, so the two values must differ.
     */
    private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_SHARE = 100;
    private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES = 101;
    private ZPScrollView mScrollView;
    /**
     * Set by the bottom-reached callbacks and read when the services header is tapped, to choose
     * the scroll direction.
     */
    private boolean mIsAtPageBottom = false;
    /**
     * Recomputed on each global layout; true when the content is taller than the scroll view.
     */
    private boolean mIsPageScrollable = true;

    /**
     * Service whose call-to-action was tapped, kept so the sign-up or verify-email flow can open
     * it afterwards.
     */
    private ZPServiceIntegrationModel mSelectedServiceIntegrationModel;
    private ZPServiceIntegrationFragment mServiceIntegrationFragment;
    /**
     * Tag for the verify dialog opened from a service; onEmailChanged compares tags to decide
     * whether to resume sharing or the service.
     */
    private static final String FRAG_DLG_VERIFY_EMAIL_SERVICE = "com.zallezo.frag.dlg.verifyemailservice";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, R.layout.zp_activity_building_zallezo_success, this);
        TextView newZallezoDescription = (TextView) findViewById(R.id.text_view_new_zallezo_code);
        // The launching intent must carry a "zallezoModel" parcelable, because the next line
        // dereferences it at once.
        mZallezoModel = getIntent().getParcelableExtra("zallezoModel");
        newZallezoDescription.setText(mZallezoModel.getZallezoCode());
        newZallezoDescription.setTypeface(null, Typeface.BOLD);
        //Now add onClick listeners on buttons
        TextView addPhoto = (TextView) findViewById(R.id.add_picture);
        TextView customize = (TextView) findViewById(R.id.customize_code);
        TextView backHome = (TextView) findViewById(R.id.back_home);
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        mScrollView = (ZPScrollView)findViewById(R.id.scroll_view);

        addPhoto.setOnClickListener(this);
        customize.setOnClickListener(this);
        backHome.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        // Reuses a fragment the fragment manager restored after recreation, so a second copy is
        // not added to the container; only on a fresh start is a compact instance built for this
        // zallezo.
        mServiceIntegrationFragment = (ZPServiceIntegrationFragment) getSupportFragmentManager().findFragmentById(R.id.services_container);
        if (mServiceIntegrationFragment == null) {
            mServiceIntegrationFragment = ZPServiceIntegrationFragment.newCompactViewInstance(mZallezoModel);
            getSupportFragmentManager().beginTransaction().add(R.id.services_container, mServiceIntegrationFragment).commit();
        }

        mScrollView.setOnScrollPositionChangedListener(this);
        // Runs after every layout pass, because the content height can change once the services
        // list fills in.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Negative when the content is taller than the viewport: a viewport of 800 and
                // content of 1200 give -400, so the page scrolls and the down image is shown;
                // content of 600 gives 200, so the image is hidden.
                int mHeight = mScrollView.getMeasuredHeight()
                        - mScrollView.getChildAt(0).getHeight();
                if(mHeight < 0){
                    mIsPageScrollable = true;
                    if(!mServiceIntegrationFragment.isDownImageVisible()){
                        mServiceIntegrationFragment.showDownImage();
                    }
                }else{
                    mIsPageScrollable = false;
                    if(mServiceIntegrationFragment.isDownImageVisible()){
                        mServiceIntegrationFragment.hideDownImage();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume; the sms entry is relabelled in place as the in-app share, and
        // onShareOptionSelected matches it by the new shareviazippr id.
        List<ZPShareOption> shareOptions = ZPShareOptionHelper.getPredefinedShareOptions(this, true);
        for (ZPShareOption zpShareOption : shareOptions) {
            if(zpShareOption.shareid.equals("sms")){
                zpShareOption.shareid = "shareviazippr";
                zpShareOption.title = "Share Via Zallezo";
            }
        }
        ZPShareOptionHelper.populateShareOptions(this, shareOptions, (ViewGroup) findViewById(R.id.share_options), false, this);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling the home screen is started, so leaving through the back
        // key, the header or either back button lands on home.
        super.onBackPressed();
        Intent intent = ZPActivityFactory.createActivityIntent(this, "homescreen");
        startActivity(intent);
    }

    @Override
    public int getActionId() {
        return 0;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {

    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {

    }

    @Override
    public void onClick(View v) {
        // The picture and custom-code buttons first report an action code for this zallezo, then
        // open the detail screen with the matching action and finish this screen.
        switch (v.getId()) {
            case R.id.add_picture:
                ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 700, null, this);
                navigateToDetailScreenAndFinish("com.zallezo.action.addpic");
                break;

            case R.id.customize_code:
                ZPTransactions.getSharedInstance().handleAction(mZallezoModel, 701, null, this);
                navigateToDetailScreenAndFinish("com.zallezo.action.reqcustomcode");
                break;

            case R.id.back_arrow:
            case R.id.back_home:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful register result from a user who is now non-anonymous and
        // email-verified resumes the stored step; registering without verifying leaves the user
        // here with nothing replayed.
        if (requestCode == REQUEST_SIGNUP_ANON_USER_FOR_USING_SHARE) {
            if (resultCode == RESULT_OK) {
                if (!mUser.isAnonymous() && mUser.isEmailVerified()) {
                    onShareOptionSelected(mShareOption);
                }
            }
        }
        else if (requestCode == REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES) {
            if (resultCode == RESULT_OK) {
                if (!mUser.isAnonymous() && mUser.isEmailVerified()) {
                    navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
                }
            }
        }
    }

    @Override
    public void onLocalBroadcast(Intent intent) {

    }

    @Override
    public void onShareOptionSelected(ZPShareOption option) {
        mShareOption = option;
        // Matches the sms option that onResume relabelled.
        if (option.shareid.equals("shareviazippr")) {
            // Anonymous users report an action code, then see a register dialog whose result comes
            // back under the share request code.
            if (mUser.isAnonymous()) {
                ZPTransactions.getSharedInstance().handleAction(mZallezoModel,
                        651, null, this);
                ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_share_via_zallezo), REQUEST_SIGNUP_ANON_USER_FOR_USING_SHARE);
            } else if(!mUser.isEmailVerified()) {
                // The dialog's tag, not this argument, is what onEmailChanged uses to pick the
                // flow to resume.
                ZPVerifyEmail zpVerifyEmail = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
                zpVerifyEmail.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL);
            } else {
                // Unlike the picture and custom-code paths, this one leaves the congrats screen
                // open.
                navigateToDetailScreen("com.zallezo.action.shareviazippr");
            }
        } else {
            // Every other option goes to a fresh default handler for this zallezo.
            new ZPDefaultShareOptionHandler(this, mZallezoModel, null).onShareOptionSelected(option);
        }
    }

    /**
     * Opens the detail screen with the given action and this zallezo under the same key that
     * onCreate reads.
     */
    private void navigateToDetailScreen(String action) {
        Intent intent = ZPActivityFactory.createActivityIntent(this, "zipprdetails", action);
        intent.putExtra("zallezoModel", mZallezoModel);
        startActivity(intent);
    }
    private void navigateToDetailScreenAndFinish(String action) {
        navigateToDetailScreen(action);
        finish();
    }

    @Override
    public void onPhonePrefixClicked() {

    }

    @Override
    public void onVerifyEmailDialogDismissed() {

    }

    @Override
    public void onEmailChanged(ZPVerifyEmail verifyEmail, Exception exception) {
        // On success the dialog tag picks the pending flow, and each resumes only once the email
        // reports verified; the share path finishes this screen, the service path does not.
        if(exception == null) {
            if(verifyEmail.getTag().equals(FRAG_DLG_VERIFY_EMAIL)) {
                if(mUser.isEmailVerified())
                    navigateToDetailScreenAndFinish("com.zallezo.action.shareviazippr");
            } else {
                if(verifyEmail.getTag().equals(FRAG_DLG_VERIFY_EMAIL_SERVICE)) {
                    if(mUser.isEmailVerified()) {
                        navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
                    }
                }
            }
        } else
            showConfirmationDialog("Unable to update your email", getString(R.string.btn_ok), null);

    }

    @Override
    public void onEmailAlreadyTaken(ZPVerifyEmail verifyEmail, Exception exception) {
        showConfirmationDialog(verifyEmail.getSelectedEmail() + " username is already taken", getString(R.string.btn_ok), null);
    }

    @Override
    public void willShowFragment(ZPUserIdInputFragment zpUserIdInputFragment) {
        zpUserIdInputFragment.setCurrentEmail();
    }

    @Override
    public void onCallToActionButtonClicked(ZPServiceIntegrationModel clickedItem) {
        // check if user has already registered/verified email.
        // if not then open dialog to do it
        // else open web view activity
        mSelectedServiceIntegrationModel = clickedItem;
        // The register result returns under the services request code and resumes in
        // onActivityResult.
        if (mUser.isAnonymous()) {
            ZPAlertHelper.showRegisterAlertDialog(this, getString(R.string.msg_register_to_use_services), REQUEST_SIGNUP_ANON_USER_FOR_USING_SERVICES);
        } else if(!mUser.isEmailVerified()) {
            ZPVerifyEmail zpVerifyEmail = ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment");
            zpVerifyEmail.show(getSupportFragmentManager(), FRAG_DLG_VERIFY_EMAIL_SERVICE);
        } else {
            navigateToServiceIntegrationWebViewActivity(mSelectedServiceIntegrationModel);
        }
    }

    @Override
    public void onServicesListPopulated() {
        // Posted so the scroll runs after the new list has been laid out, returning the view to
        // the top.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, 0);
            }
        });
    }

    @Override
    public void onServicesHeaderLayoutClicked() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Acts as a toggle: at the bottom it jumps up, elsewhere it jumps down, and when
                // the content fits nothing moves.
                if (mIsPageScrollable && mIsAtPageBottom) {
                    mScrollView.fullScroll(ZPScrollView.FOCUS_UP);
                } else if (mIsPageScrollable) {
                    mScrollView.fullScroll(ZPScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    @Override
    public void onZallezoAlreadyDeleted() {
        // After the toast the local model is removed through the manager, then home is opened and
        // this screen finishes.
        Toast.makeText(this, mZallezoModel.getZallezoCode()+" Zallezo Code is already deleted...", Toast.LENGTH_LONG).show();
        // delete the zallezo model
        ZPZallezoManager.getSharedInstance().delete(mZallezoModel);
        startActivity(ZPActivityFactory.createActivityIntent(this, "homescreen"));
        finish();
    }

    private void navigateToServiceIntegrationWebViewActivity(ZPServiceIntegrationModel serviceIntegrationModel) {
        Intent mIntent = new Intent(this, ZPServiceIntegrationWebViewActivity.class);
        mIntent.putExtra(ZPConstants.BundleKeys.serviceIntegrationModel, serviceIntegrationModel);
        // The web view receives both the service model and the code of the zallezo just created.
        mIntent.putExtra("zallezoCode", mZallezoModel.getZallezoCode());
        startActivity(mIntent);
    }
    @Override
    public void onPageBottomReached() {
        // Stops the down-image hint at the bottom and records the position that the header-tap
        // toggle reads.
        if (mServiceIntegrationFragment != null) {
            if (mServiceIntegrationFragment.isDownImageAnimating()) {
                mServiceIntegrationFragment.stopDownImageAnimation();
            }
        }
        mIsAtPageBottom = true;
    }
    @Override
    public void onPageBottomNotReached() {
        // The reverse case: the hint animation restarts once the bottom is left.
        if (mServiceIntegrationFragment != null) {
            if (!mServiceIntegrationFragment.isDownImageAnimating()) {
                mServiceIntegrationFragment.startDownImageAnimation();
            }
        }
        mIsAtPageBottom = false;
    }
}
