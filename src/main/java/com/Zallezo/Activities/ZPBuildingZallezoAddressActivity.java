/*
 * Collects a title and a flat number for a building Zallezo picked on the nearby-buildings screen,
 * then creates a personal Zallezo from them through the REST provider. The building model arrives
 * as the "zallezoModel" parcelable extra. Two input fragments, told apart by their tags, report to
 * willShowInputFragment, which keeps the title field. They also report to onButtonClicked, which
 * validates both values, writes them into a copy of the model's address and sends the model. The
 * skip button instead records the building code through ZPTransactions and adds the building to
 * recents. Each exit through finish() broadcasts the end of the flow so the nearby screen closes
 * as well.
 */
package com.Zallezo.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Address.ZPAddress;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Firewall.ZPFirewall;
import com.Zallezo.Fragments.ZPBuildingZallezoUserInputFragment;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Managers.ZPZallezoRestAPIProvider;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.Notifications.ZPAlertHelper;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;
import com.Zallezo.Transactions.ZPTransactions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of the building flow. The user gives a title and a flat number inside the building
 * Zallezo picked on the previous screen, or skips and keeps the building code in received Zipprs.
 */
public class ZPBuildingZallezoAddressActivity extends ZPPostLoginActivity implements View.OnClickListener, ZPActivityInterface, ZPBuildingZallezoUserInputFragment.InteractionListener, ZPHeaderFragment.OnHeaderFragmentInteractionListener {

    /**
     * Fragment tags; willShowInputFragment compares against the title tag to recognise the title
     * field.
     */
    private static final String FRAG_FLAT_TITLE = "com.zallezo.frag.title";
    private static final String FRAG_FLAT_NUMBER = "com.zallezo.frag.flatnum";
    /**
     * Building selected on the previous screen; onButtonClicked changes its address and title in
     * place before sending it, and puts both back if creation fails.
     */
    ZPZallezoModel zallezoModel;
    /**
     * EditText of the title fragment, captured in willShowInputFragment; onButtonClicked reads the
     * title from it, so that callback must have run for the title fragment first.
     */
    private EditText mZallezoTitle;
    ZPBuildingZallezoUserInputFragment inputFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState,R.layout.zp_activity_building_zallezo_address,this);

        // The header is built on every create but added only on the first, since after recreation
        // the fragment manager restores the one already added.
        ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(
                Integer.valueOf(R.drawable.ic_back), null, "Enter Additional Info");
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.header_layout, headerFragment).commit();

        TextView codeInfoText = (TextView) findViewById(R.id.building_zallezo_code_text);
        codeInfoText.setText(Html.fromHtml(getString(R.string.msg_building_zallezo_code_info)));

        TextView zallezoInfoText = (TextView) findViewById(R.id.create_building_zallezo_info);
        zallezoInfoText.setText(Html.fromHtml(getString(R.string.msg_create_building_zallezo_info)));

        // When the extra is absent the large title text is left as laid out.
        zallezoModel = getIntent().getParcelableExtra("zallezoModel");
        TextView zallezoTitle = (TextView) findViewById(R.id.building_zallezo_title);
        if (zallezoModel != null) {
            zallezoTitle.setText(zallezoModel.getTitle());
            zallezoTitle.setTextSize(30f);
        }

        findViewById(R.id.skip_building_zallezo).setOnClickListener(this);

        // Input fragments are added only on first creation; restored ones keep their tags, which
        // willShowInputFragment uses to tell them apart.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_input_fragment_flat_title,
                            ZPBuildingZallezoUserInputFragment.newInstance("Title: Ex: Home/Office", "DONE"), FRAG_FLAT_TITLE)
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_input_fragment_flat_number,
                            ZPBuildingZallezoUserInputFragment.newInstance("Flat/Unit/Villa #: Ex: B209", "DONE"), FRAG_FLAT_NUMBER)
                    .commit();
        }
    }

    @Override
    public void onLocalBroadcast(Intent intent) {}

    @Override
    public void finish() {
        // Sending this before super.finish() lets ZPBuildingZallezoNearbyActivity, which listens
        // for this action, close itself too, so both the skip and the create paths end the whole
        // flow.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zallezo.finishedbuildingzipprflow"));
        super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skip_building_zallezo) {
            // Skipping needs a connection; without one a toast is shown and nothing is recorded.
            if(!ZPDeviceInfo.isConnectedToNetwork(this)) {
                Toast.makeText(this, R.string.err_nw_not_connected, Toast.LENGTH_SHORT).show();
                return;
            }

           String message = "For future reference, "+zallezoModel.getZallezoCode()+" will be added to your list of received Zipprs.";
            // The action runs only once the user confirms: the building's code is recorded with
            // action code 605 and an empty second code, the building goes into recents, and
            // finish() closes the flow.
            ZPAlertHelper.showConfirmationDialog(this,message, getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ZPTransactions.getSharedInstance().handleActionWithZallezoCode(zallezoModel.getZallezoCode() ,
                                    605, "" ,ZPBuildingZallezoAddressActivity.this) ;

                            ZPZallezoManager.getSharedInstance().addToRecents(zallezoModel);

                            finish();
                        }
                    });
        }
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View view) {
        // On Back Pressed
        onBackPressed();
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View view) {

    }

    @Override
    public int getActionId() {
        return -1;
    }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

    /**
     * Called for each input fragment as it is shown. Both get a capitalised-words text field with
     * suggestions off. Only the title fragment loses its button, so the flat-number fragment's
     * done button is the one left to trigger onButtonClicked. inputFragment ends up holding
     * whichever fragment was shown last.
     */
    @Override
    public void willShowInputFragment(ZPBuildingZallezoUserInputFragment fragment) {
        inputFragment = fragment;
        final EditText inputView = fragment.getInputView();
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        if(fragment.getTag().equals(FRAG_FLAT_TITLE)) {
            fragment.setPositiveActionButtonVisibility(View.GONE);
            mZallezoTitle = inputView;
        }
    }

    /**
     * value is the flat number from the fragment whose button was pressed. Checks run in order:
     * blank title, blank flat number, title over 50 characters, then an anonymous user. Length is
     * measured on the untrimmed text, so a 50-character title passes and a 51-character one fails.
     */
    @Override
    public void onButtonClicked(ZPBuildingZallezoUserInputFragment from, String value) {


        String title = mZallezoTitle.getText().toString();
        if (TextUtils.isEmpty(title.trim())) {
            Toast.makeText(this, "Please enter a title..", Toast.LENGTH_SHORT).show();
            return;
        }
        String fFlatno = value;
        if(TextUtils.isEmpty(fFlatno.trim()))
        {
            Toast.makeText(this,"Please enter your Apartment Number..",Toast.LENGTH_SHORT).show();
            return;
        }
        if (title.length() > 50) {
            Toast.makeText(this, "Zallezo title cannot be more than 50 characters.", Toast.LENGTH_SHORT).show();
            return;
        } else if (ZPFirewall.isActionAllowed(402)== ZPFirewall.OperationStatus.NotAllowedForAnonymousUser) {

            // Anonymous users cannot create this Zallezo; trigger 601 is logged and the register
            // prompt is shown in its place.
            ZPTransactions.getSharedInstance().handleTrigger(this, 601, null, "");

            ZPUtils.showRegisterAlertDialog(this, ZPUtils.getRegisterToCreateMoreZipprsText());
            return;
        }
        JSONObject addressObj = null;
        try {
            // Parsing the string gives a separate JSONObject, so the puts below do not touch the
            // model's current address. If parsing fails, the Zallezo is sent with the old address
            // and only the new title.
            addressObj = new JSONObject(zallezoModel.getAddress().toJSONObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Back up in case of error.
        final ZPAddress originalAddress = zallezoModel.getAddress();
        // Captured after the copy is made and before the model changes, so the failure branch can
        // put back the exact address object and building title.
        final String originalTitle = zallezoModel.getTitle();

        try {

            if (addressObj != null) {

                // The building's own title is written before setTitle below replaces it with the
                // user's title; reversing the order would store the user's title as the building
                // name. For example, building "Sky Towers" with flat "B209" and title "Home" gives
                // user_buildingname "Sky Towers" and a model title of "Home".
                addressObj.put("user_aptnum", value);
                addressObj.put("user_buildingname", zallezoModel.getTitle());

                // The model's address is replaced only when the copy was made.
                zallezoModel.setAddress(new ZPAddress(addressObj, "ZPBuildingZallezoAddressActivity"),"ZPBuildingZallezoAddressActivity:if");
            }

            zallezoModel.setTitle(mZallezoTitle.getText().toString());
            showProgressDialog("Creating new Zallezo...");

            ZPZallezoRestAPIProvider.getSharedInstance().createZallezo(
                    this, zallezoModel, new ZPZallezoRestAPIInterface.CreateZallezoCallback() {
                        @Override
                        public void onZallezoCreated(ZPZallezoModel createdZallezo, ZPException exception) {
                            // The progress dialog is hidden on both outcomes.
                            dismissProgressDialog();
                            if (exception == null) {
                                // On success the Zallezo returned by the server, not the edited
                                // building model, is stored, logged with action 604 and handed to
                                // the congrats screen before this flow closes.
                                ZPZallezoManager.getSharedInstance().addToPersonal(createdZallezo);

                                // The new Zallezo's code goes first and the building's code second.
                                ZPTransactions.getSharedInstance().handleActionWithZallezoCode(createdZallezo.getZallezoCode() ,
                                        604, zallezoModel.getZallezoCode() ,ZPBuildingZallezoAddressActivity.this) ;

                                Intent zallezoCongratsIntent = ZPActivityFactory.createActivityIntent(
                                        ZPBuildingZallezoAddressActivity.this,
                                        "zipprcongrats");
                                zallezoCongratsIntent.putExtra("zallezoModel", createdZallezo);
                                startActivity(zallezoCongratsIntent);
                                finish();
                            } else {
                                // Reset the zallezo model.
                                zallezoModel.setAddress(originalAddress,"ZPBuildingZallezoAddressActivity: else");
                                zallezoModel.setTitle(originalTitle);

                                // With the model restored, the error is shown and the screen stays
                                // open so the user can try again.
                                ZPAlertHelper.showError(ZPBuildingZallezoAddressActivity.this, exception);
                            }

                        }
                    });
        } catch (JSONException e1) {
            // A failed put happens before setAddress, so the model keeps its address and no
            // request is sent; the exception is only printed.
            e1.printStackTrace();
        }

    }


}
