/*
 * Collects a requested premium code of four letters plus four digits, with comments, and sends it
 * to Parse as a PremiumRequest object. The activity must implement
 * OnPremiumZallezoFragmentListener to handle the info button, and initialSetup must supply the
 * user's name before a submit. submitRequest first rejects a code already among the user's own
 * codes by swapping the form for an error panel. It then checks length, letters and empty fields,
 * showing a toast for each failure. Finally it saves the request in the background behind a
 * progress dialog.
 */
package com.Zallezo.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;
import com.Zallezo.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class ZPPremiumZallezoDialogFragment extends DialogFragment {

    EditText alphabetsText,digitsText;
    /**
     * Name sent with the request. It is null until initialSetup is called, and an empty name
     * blocks submission.
     */
    String givenName;
    private OnPremiumZallezoFragmentListener mListener;

    public ZPPremiumZallezoDialogFragment() {
        // Required empty public constructor
    }

    public void initialSetup(String name) {
        givenName = name;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPremiumZallezoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.zp_fragment_premium_zallezo, container, false);
        ZPTypeface.apply("Roboto-Light", view);


        // Drops the dialog's title bar so the layout fills the window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        alphabetsText = (EditText)view.findViewById(R.id.alphabets_text);
        alphabetsText.requestFocus();
        digitsText = (EditText)view.findViewById(R.id.digits_text);

        // Letters are typed in capitals, and the length filter caps the field at four characters,
        // spaces included.
        alphabetsText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(4);
        alphabetsText.setFilters(FilterArray);




        View submitButton = view.findViewById(R.id.sendrequest_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest();
            }
        });

        final View infoButton = view.findViewById(R.id.rightButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPremiumInfoItemClicked(view);
            }
        });

        return view;
    }


    protected void submitRequest() {


        final String alphabetCode = alphabetsText.getText().toString();
        final String digitCode = digitsText.getText().toString();
        // Spaces are stripped from the letters before joining, so "AB C" with "1234" becomes
        // "ABC1234" and "ABCD" with "1234" becomes "ABCD1234". This lookup runs before any format
        // check.
        String finalPremiumCode = (alphabetCode.replaceAll(" ","").trim() + digitCode).trim();
        if(ZPZallezoManager.getSharedInstance().isZallezoExists(finalPremiumCode, ZPConstants.Types.MyZallezo)) {
            final ZPZallezoModel zallezoModel = ZPZallezoManager.getSharedInstance().getModel(finalPremiumCode);
            final String errorMessage = "Hi there! You have already created " +
                    zallezoModel.getTitle() + ": " + zallezoModel.getZallezoCode() + ". " + "Make it unique by creating a code with your name and lucky number. " +
                    "For example, the Zallezo office code is ZPPR9090";
            TextView errorTextView = (TextView)getView().findViewById(R.id.error_text);
            errorTextView.setText(errorMessage);
            // The close button restores the form before dismissing, so the panels are reset even
            // though the dialog closes.
            getView().findViewById(R.id.form_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.error_layout).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getView().findViewById(R.id.form_layout).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.error_layout).setVisibility(View.GONE);
                    dismiss();
                }
            });
            return;
        }
        // Needs exactly four letters after removing spaces and exactly four digit characters. For
        // example, "ABC" with "1234" shows the white-space error.
        if (!(alphabetCode.replaceAll(" ","").trim().length() == 4 && digitCode.length() == 4)) {
            Toast.makeText(getActivity(),R.string.err_no_white_spaces, Toast.LENGTH_SHORT).show();

            return;
        }
        // With spaces removed this accepts letters only, so "AB1C" fails here with the
        // special-character error.
        if(!alphabetCode.replaceAll(" ","").trim().matches("[a-zA-Z ]+")){
            Toast.makeText(getActivity(),R.string.err_special_chars, Toast.LENGTH_SHORT).show();
            return;
        }

        ZPUtils.hideSoftKeyBoard(getActivity(),getActivity().getCurrentFocus());
        View view = getView();
        // Re-reads the fields through ZPUtils, and these values feed both the empty check and the
        // saved request.
        final String alphabetCode1 = ZPUtils.getTextFromTextView(view, R.id.alphabets_text);
        final String digitCode1 = ZPUtils.getTextFromTextView(view,R.id.digits_text);
        final String comments = ZPUtils.getTextFromTextView(view,R.id.comments);

        if(givenName.isEmpty() || alphabetCode1.isEmpty() || digitCode1.isEmpty() ||  comments.isEmpty()) {
            Toast.makeText(getActivity(),R.string.err_all_fields_mandatory, Toast.LENGTH_SHORT).show();
            return;
        }



        final ProgressDialog progressDialog = ZPUtils.createProgressDialog(getActivity());
        progressDialog.setMessage("Sending...");
        progressDialog.show();

        // Uppercased when stored, so "abcd" and "1234" are saved as "ABCD1234".
        final String desiredCode = alphabetCode1+digitCode1;

        final ParseObject premiumRequest = new ParseObject("PremiumRequest");
        ZPUtils.hideSoftKeyBoard(getActivity(),getActivity().getCurrentFocus());
        premiumRequest.put("given",givenName.toUpperCase());
        premiumRequest.put("desired",desiredCode.toUpperCase());
        premiumRequest.put("comments",comments);
        premiumRequest.put("user", ZPUserManagerProvider.getUser().getCurrentUser());
        premiumRequest.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The save finishes asynchronously, so the activity and dialog are checked first
                // because the fragment may have been detached by then. The progress dialog is
                // dismissed on both paths.
                if(e == null) {
                    progressDialog.dismiss();
                    if(getActivity()!=null)
                    Toast.makeText(getActivity(), "Your premium zallezo request has been received", Toast.LENGTH_SHORT).show();
                    if(ZPPremiumZallezoDialogFragment.this.getDialog()!=null)
                    ZPPremiumZallezoDialogFragment.this.getDialog().dismiss();
                }
                else {
                    progressDialog.dismiss();
                    if(getActivity()!=null)
                    Toast.makeText(getActivity(),R.string.err_unable_to_send_req, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    public interface OnPremiumZallezoFragmentListener {
           void onPremiumInfoItemClicked(final  View view);
        }

}
