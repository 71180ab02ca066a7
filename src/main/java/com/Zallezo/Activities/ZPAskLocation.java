/*
 * Lets the user type a title, shows a URL built from it as they type, and on OK or the keyboard
 * Send action shares text built from the title, reports the action to ZPTransactions and closes. A
 * tip dialog is shown once, guarded by a static flag read from preferences when the class loads.
 * titleEditTextProxy mirrors the typed text, and tapping it moves focus to the real field and
 * opens the keyboard.
 */
package com.Zallezo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Zallezo.Common.ZPApplication;
import com.Zallezo.Common.ZPPreferences;
import com.Zallezo.Common.ZPUtils;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Fragments.ZPShareTipDialog;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPTransactions;

public class ZPAskLocation extends ZPPostLoginActivity implements View.OnClickListener,TextView.OnEditorActionListener,ZPActivityInterface,ZPHeaderFragment.OnHeaderFragmentInteractionListener
{
	/**
	 * Read once per class load. showTip clears it in memory, so the tip is not shown again in this
	 * process, and submit writes false to preferences so later processes skip it too.
	 */
	static boolean canShowTip;
	TextView urlText;
	EditText titleEditText;
	TextView titleEditTextProxy;
	
	static
	{
		// A missing key means the tip has never been dismissed by a submit, so it starts as true.
		if(!ZPPreferences.contains("com.zallezo.canshowaskloctip"))
			canShowTip=true;
		else
			canShowTip=ZPPreferences.getBoolean("com.zallezo.canshowaskloctip");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must come first: initActivity runs super.onCreate and sets the layout, and the base
		// onResume throws if it was never called.
		super.initActivity(savedInstanceState, R.layout.zp_ask_location, this);
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(R.drawable.ic_back, null, getString(R.string.msg_ask_loc));
		// When the activity is recreated, the fragment manager restores the header itself, so
		// adding it again would create a duplicate.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.header_layout, headerFragment , "com.zallezo.header").commit();
		findViewById(R.id.ok_button).setOnClickListener(this);
		if(canShowTip)
			showTip();
		urlText=(TextView)findViewById(R.id.url_text);
		titleEditText=(EditText)findViewById(R.id.title_edit_text);
		titleEditTextProxy=(TextView)findViewById(R.id.title_edit_text_proxy);
		titleEditText.setOnEditorActionListener(this);
		((EditText)findViewById(R.id.title_edit_text)).addTextChangedListener(titleTextWatcher);
		titleEditTextProxy.setOnClickListener(this);
		// An empty title gives the URL preview an initial value before anything is typed.
		String url=ZPUtils.prepareAskLocationUrl("");
		urlText.setText(url);

	}

	@Override
	public int getActionId() {
		return -1;
	}

	@Override
	public boolean hasAppMenuEntry() {
		return false;
	}

	@Override
	public void onHeaderFragmentLeftItemClicked(View v) {
		onBackPressed();
	}

	@Override
	public void onHeaderFragmentRightItemClicked(View v) {
		
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View v) {
		
	}

	@Override
	public void onLocalBroadcast(Intent intent) {
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ok_button:
			{
				submit();
				break;
			}
			case R.id.title_edit_text_proxy:
			{
				// Posting defers focusing and showing the keyboard until the current click has
				// been handled on the UI thread.
				titleEditText.post(new Runnable() {
					
					@Override
					public void run() {
						titleEditText.requestFocusFromTouch();
					    InputMethodManager imm = (InputMethodManager)ZPApplication.getContext().getSystemService(INPUT_METHOD_SERVICE);
					    imm.showSoftInput(titleEditText, 0);
					}
				});
				
				break;
			}
		}
		
	}
	
	protected void submit()
	{
		ZPUtils.hideSoftKeyBoard(this, getCurrentFocus());
		// Trimming means whitespace-only input counts as empty and gets the toast instead of being
		// shared.
		String message=((TextView)findViewById(R.id.title_edit_text)).getText().toString().trim();
		if(TextUtils.isEmpty(message))
		{
			Toast.makeText(this, getString(R.string.err_title_required), Toast.LENGTH_SHORT).show();
			return;
		}
		// The same trimmed message feeds both the shared text and the URL sent with the
		// transaction.
		ZPUtils.shareText(ZPUtils.prepareAskLocationText(message), null);
		ZPTransactions.getSharedInstance().handleActionWithZallezoCode("", 503, ZPUtils.prepareAskLocationUrl(message), this);
		// The tip flag is only persisted on this path, after a non-empty title has been shared.
		ZPPreferences.putBoolean("com.zallezo.canshowaskloctip", false);
		finish();
	}

	public void showTip()
	{
		ZPShareTipDialog dialog=new ZPShareTipDialog();
		dialog.showShareTip(true);
		dialog.showCongratsMessage(false);
		dialog.setMessage(getString(R.string.msg_ask_loc_tip));
		dialog.show(getSupportFragmentManager(),"com.zallezo.askloctip");
		canShowTip=false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_SEND submits; returning false reports the action as not consumed.
		switch (actionId) 
		{
			case EditorInfo.IME_ACTION_SEND:
				submit();
		}
		return false;
	}

	/**
	 * Each edit rebuilds the URL from the full current text s, not the changed range, and copies
	 * that text to the proxy view.
	 */
	protected TextWatcher titleTextWatcher = new TextWatcher() 
    {
    	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) 
		{
			String newUrl=ZPUtils.prepareAskLocationUrl(s.toString());
			urlText.setText(newUrl);
			titleEditTextProxy.setText(s);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
    };

    
}
