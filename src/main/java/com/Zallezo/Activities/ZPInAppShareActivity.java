/*
 * The chosen contacts live in a single set of lookup keys, which is passed between the fragments
 * through the listener callbacks and saved across recreation together with the header title. The
 * same select-contacts fragment class is used twice and told apart by tag: the first screen in
 * search-and-pick mode, and a re-pick screen pushed from review. Callbacks branch on that tag.
 * Sharing runs in three steps: it turns the lookup keys into contact models, sends them to the
 * contact manager's share call, and on success reports the action and closes.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Contacts.ZPContactManager;
import com.Zallezo.Contacts.ZPContactModel;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPReviewAndShareFragment;
import com.Zallezo.Fragments.ZPSelectContactsFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Share flow: search and pick contacts, then review and add a message, optionally re-pick
 * contacts, then share the zallezo and close.
 */
public class ZPInAppShareActivity extends ZPPostLoginActivity implements ZPActivityInterface,
        ZPHeaderFragment.OnHeaderFragmentInteractionListener, ZPReviewAndShareFragment.OnFragmentInteractionListener,
        ZPSelectContactsFragment.OnFragmentInteractionListener {

    /**
     * Read from the "zallezoModel" intent extra, and used for the share call, the reported action
     * and getShareUrl.
     */
    private ZPZallezoModel mZallezoModel;
    private String mHeaderTitle;

    /**
     * Stays null until a selection is made or restored; getSelectedLookupKeys hands out an empty
     * set in its place.
     */
    private Set<String> mSelectedLookupKeys;

    private ZPContactManager mContactsMgr;

    private static final String FRAG_HEADER = "com.zallezo.frag.inappshareheader";
    private static final String FRAG_SELECT_CONTACTS = "com.zallezo.frag.selectcontact";
    /**
     * Tag of the pick-mode instance pushed from review, as opposed to FRAG_SELECT_CONTACTS for the
     * first search screen.
     */
    private static final String FRAG_REVIEW_CONTACTS = "com.zallezo.frag.reviewcontacts";
    private static final String FRAG_REVIEW_SEND = "com.zallezo.frag.reviewandsend";

    private static class BundleKeys {
        public static final String selectedContactsLookupKeys = "lookupKeys";
        public static final String headerTitle = "title";
    }

    public ZPInAppShareActivity() {
        // The contact manager is taken in the constructor, so it is ready before any fragment
        // callback arrives.
        mContactsMgr = ZPContactManager.getSharedInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.zp_activity_inapp_share, this);

        // initialize zallezoModel
        Intent intent = getIntent();
        // The "zallezoModel" extra is required; sharing and getShareUrl dereference it.
        mZallezoModel = intent.getParcelableExtra("zallezoModel");

        // Header
        if (savedInstanceState == null) {
            mHeaderTitle = getString(R.string.title_activity_select_contacts);
            ZPHeaderFragment fragment = ZPHeaderFragment.newInstance(R.drawable.ic_back, null, mHeaderTitle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.header_fragment_container, fragment, FRAG_HEADER).commit();

            // contact search fragment
            ZPSelectContactsFragment selectContactsFragment = ZPSelectContactsFragment.newInstance(null);
            selectContactsFragment.setMode(ZPSelectContactsFragment.InteractionMode.ZP_MODE_SEARCH_AND_PICK);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, selectContactsFragment, FRAG_SELECT_CONTACTS).commit();
        } else {
            // On recreation only the keys and the title are restored; the fragment manager brings
            // the fragments back itself, which is why nothing is added here.
            mSelectedLookupKeys = (HashSet<String>) savedInstanceState.getSerializable(BundleKeys.selectedContactsLookupKeys);
            mHeaderTitle = savedInstanceState.getString(BundleKeys.headerTitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is applied again on every resume, so a restored header shows the title last
        // set by the flow rather than its initial one.
        setHeaderTitle(mHeaderTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BundleKeys.selectedContactsLookupKeys, (HashSet<String>) mSelectedLookupKeys);
        outState.putString(BundleKeys.headerTitle, mHeaderTitle);
    }

    @Override
    public void onBackPressed() {
        // super pops the back stack first, so the lookups below see the screen that is now
        // showing. From re-pick, the review fragment is found and the share title is set; from
        // review, only the select fragment remains and the select title is set.
        super.onBackPressed();
        ZPReviewAndShareFragment reviewAndShareFragment =
                (ZPReviewAndShareFragment) getSupportFragmentManager().findFragmentByTag(FRAG_REVIEW_SEND);
        if (reviewAndShareFragment != null) {
            mHeaderTitle = getString(R.string.title_activity_zpin_app_share);
            setHeaderTitle(mHeaderTitle);
        } else {
            ZPSelectContactsFragment selectContactsFragment =
                    (ZPSelectContactsFragment) getSupportFragmentManager().findFragmentByTag(FRAG_SELECT_CONTACTS);
            if (selectContactsFragment != null) {
                mHeaderTitle = getString(R.string.title_activity_select_contacts);
                setHeaderTitle(mHeaderTitle);
            }
        }
    }

    // FragmentInteractionListener callbacks
    @Override
    public void onContactsSelected(String tag, Set<String> selectedLookupKeys) {
        // An empty selection only produces a toast, and the current screen stays.
        if (selectedLookupKeys.isEmpty() == true) {
            Toast.makeText(this, R.string.msg_select_atleast_one_contact, Toast.LENGTH_SHORT).show();
        } else {
            // From the first screen, the review screen is pushed onto the back stack; from
            // re-pick, the new keys are stored and the stack is popped back to review. Both then
            // show the share title.
            if (tag.equals(FRAG_SELECT_CONTACTS)) {
                mSelectedLookupKeys = selectedLookupKeys;
                ZPReviewAndShareFragment reviewAndShareFragment =
                        ZPReviewAndShareFragment.newInstance();
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, reviewAndShareFragment, FRAG_REVIEW_SEND);
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (tag.equals(FRAG_REVIEW_CONTACTS)) {
                mSelectedLookupKeys = selectedLookupKeys;
                getSupportFragmentManager().popBackStack();
            }
            mHeaderTitle = getString(R.string.title_activity_zpin_app_share);
            setHeaderTitle(mHeaderTitle);
        }
    }

    @Override
    public String getPositiveActionText(String tag) {
        // Tags other than the two selection tags get no button label.
        if (tag.equals(FRAG_SELECT_CONTACTS)) {
            return getString(R.string.btn_proceed_to_share);
        } else if (tag.equals(FRAG_REVIEW_CONTACTS)) {
            return getString(R.string.btn_save);
        }
        return null;
    }

    @Override
    public Cursor getCursor(String tag) {
        // Only the re-pick screen gets a cursor, built from the keys chosen so far; the search
        // screen gets null.
        if (tag.equals(FRAG_REVIEW_CONTACTS)) {
            return mContactsMgr.getCursorForLookupKeys(this, mSelectedLookupKeys);
        }
        return null;
    }

    @Override
    public Set<String> getSelectedLookupKeys() {
        // The empty set returned for a null selection is not stored back into the field.
        return (mSelectedLookupKeys != null ? mSelectedLookupKeys : new HashSet<String>());
    }

    @Override
    public void setSelectedLookupKeys(Set<String> selectedLookupKeys) {
        mSelectedLookupKeys = selectedLookupKeys;
    }

    // ReviewAndShareFragment callbacks
    @Override
    public void onReviewContacts() {
        // The re-pick screen is seeded with the current keys and runs in plain pick mode.
        ZPSelectContactsFragment selectContactsFragment = ZPSelectContactsFragment.newInstance(mSelectedLookupKeys);
        selectContactsFragment.setMode(ZPSelectContactsFragment.InteractionMode.ZP_MODE_PICK);
        FragmentTransaction fragTrans =
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectContactsFragment, FRAG_REVIEW_CONTACTS);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
        mHeaderTitle = getString(R.string.title_activity_zpin_app_share_review_contacts);
        setHeaderTitle(mHeaderTitle);
    }

    @Override
    public void onConfirmedToShare() {
        showProgressDialog("Sharing ...");
        // The review fragment is captured now because its user message is read later, once the
        // contact models are ready.
        final ZPReviewAndShareFragment reviewFragment = (ZPReviewAndShareFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAG_REVIEW_SEND);

        final ZPZallezoRestAPIInterface.ContactsServerUpdateListener contactsUpdateListener = new ZPZallezoRestAPIInterface.ContactsServerUpdateListener() {
            @Override
            public void onShareContactsCompleted(ZPException exception) {
                dismissProgressDialog();
                if (exception != null) {
                    ZPAlertHelper.showError(ZPInAppShareActivity.this, exception);
                } else {
                    // Action 653 is reported for the shared model before the success toast is
                    // shown and the screen closes.
                    ZPTransactions.getSharedInstance().handleAction(
                            mZallezoModel, 653,
                            null, ZPInAppShareActivity.this);
                    Toast.makeText(ZPInAppShareActivity.this, "Successfully shared via Zallezo", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };

        ZPContactManager.ZPContactModelsListener contactModelsListener = new ZPContactManager.ZPContactModelsListener() {
            @Override
            public void onContactModelsCreated(
                    List<ZPContactModel> contactModels,
                    Exception e) {
                // The share request is sent only when the models were built without an error.
                if (e == null) {
                    mContactsMgr.shareZallezo(ZPInAppShareActivity.this,
                            mZallezoModel.getZallezoCode(),
                            reviewFragment.getUserMessage(),
                            contactModels,
                            contactsUpdateListener);
                }
            }
        };
        // Starts the chain: lookup keys become contact models, then the share request is sent,
        // then the completion callback runs.
        mContactsMgr.getContactModelsFromLookupKeys(this, mSelectedLookupKeys, contactModelsListener);
    }

    @Override
    public int getSelectedContactsCount() {
        return mSelectedLookupKeys.size();
    }

    @Override
    public String getShareMessage() {
        return ZPUtils.getFBShareMessage();
    }

    @Override
    public String getShareUrl() {
        return mZallezoModel.getURLString();
    }

    // header callbacks
    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        // The header back arrow goes through onBackPressed, so the title is updated the same way
        // as for the back key.
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
    }

    public void setHeaderTitle(String title) {
        // The header is found by the FRAG_HEADER tag it was added with in onCreate.
        ZPHeaderFragment headerFragment = (ZPHeaderFragment) getSupportFragmentManager().findFragmentByTag(FRAG_HEADER);
        headerFragment.setTitle(title);
    }

    // ZPActivityInterface callbacks
    @Override
    public int getActionId() {
        // This activity reports no action id (-1) and no app menu entry.
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    @Override
    public void onLocalBroadcast(Intent broadcastIntent) {
    }
}
