/*
 * Base for screens shown before login; while its receiver is registered, a login or signup local
 * broadcast finishes the screen. It reports action id -1 and no menu entry.
 */
package com.Zallezo.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

 public class ZPPreloginActivity extends ZPBaseActivity implements ZPActivityInterface {

    private BroadcastReceiver mLocalBroadcastReciever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action finishes the screen, and finish also unregisters the receiver.
			if(intent.getAction().equals("con.zallezo.login")||
					intent.getAction().equals("con.zallezo.signup")){
				finish();
			}
				
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up with 0 as the layout id.
        super.initActivity(savedInstanceState,0,this);

    }
     
     @Override
    protected void onResume() {
    	super.onResume();
    	// Registered on every resume. The receiver stays registered through pause and stop and is
    	// removed in finish or onDestroy.
    	registerLocalReceivers();
    	
    	
    }
     
    @Override
    public void finish() {
    	super.finish();
    	unregisterLocalReceiver();
    }

    @Override
    protected void onDestroy() {
    	// Unregistering again here covers a destroy that did not pass through finish.
    	unregisterLocalReceiver();
    	super.onDestroy();
    }
     
     protected void registerLocalReceivers(){
	    	
    	LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReciever,
			        new IntentFilter("con.zallezo.login"));
    	LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReciever,
			        new IntentFilter("con.zallezo.signup"));

     }
	    @Override
	    protected void unregisterLocalReceiver() {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReciever);
		}

     
     @Override
     public int getActionId(){
         return -1;
     }

    @Override
    public boolean hasAppMenuEntry() {
        return false;
    }

	@Override
	public void onLocalBroadcast(Intent intent) {
		
	}
}
