package com.Zallezo.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPUserIdInputFragment;
import com.Zallezo.Fragments.ZPVerifyEmail;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.R;

/**
 * Gates a share-invite screen behind sign-up and email verification: anonymous users get a
 * register prompt, registered users with unverified email get the verify-email dialog fragment,
 * and only verified users reach the invite screen; the verify-email callbacks below close the
 * activity on any outcome except a now-verified email.
 */
public class ZPInviteFriends extends ZPPostLoginActivity implements ZPActivityInterface, ZPHeaderFragment.OnHeaderFragmentInteractionListener, ZPUserIdInputFragment.OnPhonePrefixClickListener, ZPVerifyEmail.OnFragmentInteractionListener{
	
	private EditText mInviteEditText;
	private ZPUserManagerInterface mUser;
	/**
	 * Tag under which the verify-email dialog is added; onEmailChanged only acts on a dialog
	 * carrying this tag.
	 */
	private static final String FRAG_DLG_VERIFY_EMAIL_INVITE_FRIENDS = "com.zallezo.frag.dlg.verifyemailinvitefriends";
	private static int REQUEST_SIGNUP_ANON_USER_FOR_USING_INVITE_FRIENDS = 100;
	/**
	 * Set when the activity is rebuilt from saved state, so onActivityResult can tell whether the
	 * signup prompt was already shown again.
	 */
	private boolean mIsRestoreInstanceStateCalled = false;

	//Lifecycle Methods
	public ZPInviteFriends(){
		// One user manager instance serves every anonymous and verified check in this activity.
		mUser = ZPUserManagerProvider.getUser();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.initActivity(savedInstanceState, R.layout.zp_invite_friends,this);
		mInviteEditText   = (EditText) findViewById(R.id.invite_editext);
		String sText      = getResources().getString(R.string.invite_text);
		mInviteEditText.setText(sText);
		// The text is still read from this hidden field when the header's send item is tapped.
		mInviteEditText.setVisibility(View.GONE);
		// On recreation the header fragment comes back through the fragment manager, so it is
		// added only on a fresh start.
		if(savedInstanceState == null) {
			ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(),R.id.header_fragment_container,R.drawable.ic_back,R.drawable.ic_action_social_send_now,"Invite Friends");
			showAppropriateDialog();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  // A dialog built with AlertDialog.Builder is not a fragment and is not restored, so the
	  // signup prompt is shown again here for a still-anonymous user.
	  super.onRestoreInstanceState(savedInstanceState);
	  mIsRestoreInstanceStateCalled = true;
	  if( mUser.isAnonymous() ) {
		  showAppropriateDialog();
	  }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Example: an anonymous user whose activity was rebuilt during signup and who came back
	  // still anonymous already got the prompt in onRestoreInstanceState, so it is skipped here; a
	  // user who signed up moves on to verification or the invite screen.
	  if( !mIsRestoreInstanceStateCalled || !mUser.isAnonymous() ) {
		  showAppropriateDialog();
	  }
	  // Cleared so the next result, without a rebuild, is handled normally.
	  mIsRestoreInstanceStateCalled = false;
	}

	/**
	 * Order matters: the anonymous check comes first, since only a registered user has an email to
	 * verify.
	 */
	private void showAppropriateDialog() {
	  if( mUser.isAnonymous() )
		showSignupDialog();
	  else if( !mUser.isEmailVerified() )
		showVerifyEmailDialog();
	  else
		showInviteFriendsScreen();	
	}

	private void showInviteFriendsScreen() {
	}

	private void showSignupDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
		alertDialogBuilder
			.setTitle("Zallezo")
			.setMessage(getString(R.string.msg_register_to_invite_friends))
			.setCancelable(false)
			.setPositiveButton("Register",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Join registration flow
					mIsRestoreInstanceStateCalled = false;
					Intent signupIntent = ZPActivityFactory.createActivityIntent(ZPInviteFriends.this,"anonymoustosignup");
					startActivityForResult(signupIntent, REQUEST_SIGNUP_ANON_USER_FOR_USING_INVITE_FRIENDS);
				}
			  })
			.setNegativeButton("Later",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Declining registration leaves the screen, since inviting needs an account.
					finish();
				}
			});
	 
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}

	private void showVerifyEmailDialog() {
		ZPVerifyEmail.newInstance("new_verify_email_dialog_fragment").show(getSupportFragmentManager(),FRAG_DLG_VERIFY_EMAIL_INVITE_FRIENDS);
	}

 
 /********************Header Fragment Listener*******************/

	@Override
	public int getActionId() {
		return 1;  
	}

	@Override
	public void onLocalBroadcast(Intent intent) {	
	
	}

	@Override
	public boolean hasAppMenuEntry() {
		return true;
	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View v) {
		finish();
	 }

	 @Override
	 public void onHeaderFragmentRightItemClicked(View v) {
		ZPUtils.hideSoftKeyBoard(this,getCurrentFocus());
		String invite_text = mInviteEditText.getText().toString();
		// Whitespace-only text counts as empty and only shows a toast.
		if(invite_text.trim().length() == 0){
		    Toast.makeText(getApplicationContext(),"Write some text",Toast.LENGTH_SHORT).show();
		}else if(invite_text.trim().length() != 0){
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT,invite_text);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.msg_inv_frnds_subject));
			// The chooser lets the user pick any app that accepts plain text, with the subject
			// taken from resources.
			startActivity(Intent.createChooser(sharingIntent,"Share"));
		}
	 }

	 @Override
	 public void onHeaderFragmentRightOptionItemClicked(View v) {
		// There is no right option item
	 }

	 @Override
	 public void onPhonePrefixClicked() {
	 }

	 @Override
	 public void onEmailChanged(ZPVerifyEmail zpVerifyEmail, Exception result) {
		// A null exception means the email update succeeded.
		if( result == null ) {
			if( zpVerifyEmail.getTag().equals(FRAG_DLG_VERIFY_EMAIL_INVITE_FRIENDS) ) {
	          // Only a verified email opens the invite screen; otherwise the activity closes.
	          if( mUser.isEmailVerified() )
	        	  showInviteFriendsScreen();
	          else
	        	  finish();
	        }
		} else {
			// On failure the user acknowledges the message and the activity closes.
			showConfirmationDialog("Unable to update your email", getString(R.string.btn_ok), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	  }

	  @Override
	  public void onEmailAlreadyTaken(ZPVerifyEmail zpVerifyEmail,Exception anException) {
		// Names the chosen email in the message, then closes on OK.
		showConfirmationDialog(zpVerifyEmail.getSelectedEmail() + " username is already taken", getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
			  finish();
			}
	    });
     }

     @Override
     public void onVerifyEmailDialogDismissed() {
		// Dismissing verification without finishing it leaves the screen.
		finish();
     }

	 @Override
	 public void willShowFragment(ZPUserIdInputFragment fragment) {
		// Pre-fills the input with the user's current email.
		fragment.setCurrentEmail();
	 }
}
