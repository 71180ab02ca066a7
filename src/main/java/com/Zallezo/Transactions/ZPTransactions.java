package com.Zallezo.Transactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.Zallezo.Core.Common.ZPException;
import com.Zallezo.Core.Server.HttpClient.ZPHttpClientProvider;
import com.Zallezo.Core.Server.HttpClient.ZPRequestCompletedCallback;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPLocationManager;
import com.Zallezo.Managers.ZPZallezoManager;
import com.Zallezo.Model.ZPZallezoModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
    ZPTransactions
    This class is for tracking implementing Transactions.
*/
public class ZPTransactions {

	/**
	 * Created lazily by getSharedInstance, which is synchronized so only one instance is built.
	 */
	private static ZPTransactions sInstance;
	
    /**
     * Start times keyed by action code; a second startRecording for the same code before it is
     * stopped overwrites the first start time.
     */
    private SparseArray<Date> mActionRecording = null;
    
    /**
     * Static, but filled by the constructor, so the table exists only once an instance has been
     * created.
     */
    private static SparseArray<String> mMappedActions;
    
    protected ZPTransactions() {
        
        mActionRecording = new SparseArray<Date>();
        
        mMappedActions = new SparseArray<String>();
        
        mMappedActions.put(6, "ZP_EDIT");
        mMappedActions.put(7, "ZP_DELETE");
        mMappedActions.put(4, "ZP_SHARE");
        mMappedActions.put(3, "ZP_SMS");
        mMappedActions.put(5, "ZP_CALL");
        mMappedActions.put(1, "ZP_FAV");
        mMappedActions.put(2, "ZP_UNFAV");
        mMappedActions.put(8, "ZP_POINT_ON_MAP");
        mMappedActions.put(9, "ZP_NAVDIR");
        mMappedActions.put(10, "ZP_ADD_RECENTS");
        mMappedActions.put(11, "ZP_REM_RECENTS");
        mMappedActions.put(401, "ZP_CREATE_QUICK");
        mMappedActions.put(402, "ZP_CREATE_PERM");
        mMappedActions.put(403, "ZP_CREATE_FAILED");
        mMappedActions.put(15, "ZP_DETAILS_MAP_TAP");
        mMappedActions.put(18, "ZP_COPY_QUICK");
        mMappedActions.put(19, "ZP_EDIT_QUICK");
        mMappedActions.put(17, "ZP_NAVDIR_QUICK");
        mMappedActions.put(16, "ZP_SHARE_QUICK");
        mMappedActions.put(200, "SIGNUP");
        mMappedActions.put(201, "LOGIN");
        mMappedActions.put(202, "LOGOUT");
        mMappedActions.put(205, "SKIP");
        mMappedActions.put(404, "ZP_RECIEVE");
        mMappedActions.put(203, "USER_UPDATED");
        mMappedActions.put(405, "ZP_MAP_POS_CHANGED");
        mMappedActions.put(406, "ZP_EXTRA_INFO");
        
        mMappedActions.put(400, "PLAYSERVICE_NA");
        
        mMappedActions.put(501, "ANONYM_SIGN_UP");
        mMappedActions.put(502, "ANONYM_LOG_IN");

        mMappedActions.put(503, "ASK_LOC");
        // Codes 601 to 605 are put again further down; SparseArray.put replaces existing keys, so
        // the BZ_ names are the ones actually sent for these codes.
        mMappedActions.put(601, "TG_ZP_COUNT");
        mMappedActions.put(602, "TG_ZP_COUNT");
        mMappedActions.put(603, "TG_ZP_CUSTOM");
        mMappedActions.put(604, "TG_ZP_CUSTOM");
        
        mMappedActions.put(605, "TG_LOGIN");
        
        mMappedActions.put(606, "RECEIVED_PPN");
        mMappedActions.put(607, "OPENED_PPN");
        
        mMappedActions.put(552, "PIC_ADDED");
        mMappedActions.put(553, "PIC_UPDATED");
        mMappedActions.put(555, "PIC_FROM_CAMERA");
        mMappedActions.put(554, "PIC_FROM_GALLERY");
        
        mMappedActions.put(600, "BZ_OPENED");
        // These overwrite the TG_ names given to 601 to 605 above.
        mMappedActions.put(601, "BZ_OPENED_NEARBY");
        mMappedActions.put(602, "BZ_PICKED_NEARBY");
        mMappedActions.put(603, "BZ_ENTERED_ZC");
        mMappedActions.put(604, "BZ_CREATE_ZALLEZO");
        mMappedActions.put(605, "BZ_ADDED_TO_RECIEVED");
        
        mMappedActions.put(650, "IAS_OPEN_SVZ");
        mMappedActions.put(651, "IAS_OPEN_SVZ_ANON");
        mMappedActions.put(652, "IAS_OPEN_SVZ_UNVERF");
        mMappedActions.put(653, "IAS_SHARED_WITH_SVZ");
        mMappedActions.put(654, "IAS_WHATSAPP");
        mMappedActions.put(655, "IAS_FB");
        mMappedActions.put(656, "IAS_SMS");
        mMappedActions.put(657, "IAS_EMAIL");
        mMappedActions.put(658, "IAS_SYSTEM");
       
        mMappedActions.put(700, "CG_ADD_PIC");
        mMappedActions.put(701, "CG_PREMIUM_ZALLEZO");
        
        mMappedActions.put(750, "ON_DEMAND_V3_UPDATE");
        
    }
    
    /**
     * getSharedInstance
     * This method will return Transactions instance. Transactions instance is singleton.
     *
     */

	@SuppressLint("UseSparseArrays")
	public synchronized static ZPTransactions getSharedInstance() {
		if (sInstance == null) {
			sInstance = new ZPTransactions();
		}
		return sInstance;
	}

    /**
     * getActionName
     * This will convert ACTION_INT to ACTION_STR
     * @param action The ACTION_INT whose name is required.
     * @return String The ACTION_STR.
     */
    protected String getActionName(int action) {

        // Unmapped codes are sent as their decimal text, e.g. 999 becomes "999".
        String actionName = mMappedActions.get(action);
        
        if(actionName != null) {
            return actionName;
        }
        else {
            return String.valueOf(action);
        }
    }
    
    protected Map<String,Object> buildParams(ZPZallezoModel zallezoModel, int action, String zallezoActionData,Context context) {
    	
    	// Without a current user this returns null, and every handler then skips posting.
    	if(ZPUserManagerProvider.getUser().getCurrentUser() == null) {
    		return null;
    	}
    	
    	Map<String,Object> params = new HashMap<String,Object>();
    	
		if(zallezoModel != null) {
       	  params.put("zallezo", zallezoModel.getZallezoCode());
		}
				
		if(zallezoActionData != null) {
			params.put("action_data", zallezoActionData);
		}
		
		// Only authenticated users send their object id; others send the action without one.
		if(ZPUserManagerProvider.getUser().isAuthenticated() == true) {
			params.put("user_objectid",ZPUserManagerProvider.getUser().getObjectId());
		}
		
		// The whole shared device-info object is sent as its JSON string form.
		JSONObject clientInfo = ZPDeviceInfo.getInfoAsJSON(context);
    	
		if(clientInfo != null) {
    	  params.put("client_info",clientInfo.toString());
		}
    	
    	// GPS and AGPS states are read at the moment the action is sent, not when it started.
    	params.put("gps",ZPLocationManager.getSharedInstance().isGPSEnabled());
    	
    	params.put("agps",ZPLocationManager.getSharedInstance().isAGPSEnabled());
    	
    	params.put("action",getActionName(action));
    	
    	params.put("src", "client");
    	
    	params.put("zp_api_key","YOUR_ZP_API_KEY");
    	
    	return params;
    }
    
    private String TransactionsRoute = "/app/transactions";
    
    protected void postTransaction(Map<String,Object> params,Context context) {
    	
    	if(params == null) {
    		return;
    	}
    	
    	// Fire and forget: both callbacks are empty, so a failed post is neither retried nor
    	// reported.
    	ZPHttpClientProvider.getHttpClient().post(context,TransactionsRoute,params,new ZPRequestCompletedCallback() {
			
			@Override
			public void onSuccess(@NonNull Object obj,
					@NonNull HashMap<String, Object> stateParams) {
				
			}
			
			@Override
			public void onFailure(@NonNull ZPException e,
					@NonNull HashMap<String, Object> stateParams) {
				
			}
		});
    	
    }
    
    /**
     * handleAction
     * This method will create entry into Transactions table using action as ACTION_INT
     * @param zallezoModel The zallezo to which the action applies.
     * @param action The action that is to be added into Transactions table, futher it may be converted to ACTION_STR.
     * @param zallezoActionData Any string specific to the action.
     * @param context The context used to collect device info and post the request.
     */
    public void handleAction(ZPZallezoModel zallezoModel, int action,String zallezoActionData,Context context) {
    	
		Map<String,Object> params = buildParams(zallezoModel,action,zallezoActionData,context);
    	
    	if(params != null) {
    		postTransaction(params,context);
    	}
    	
    }
    
    public void handleActionWithZallezoCode(String zallezoCode, int action,String zallezoActionData,Context context) {
    	
		Map<String,Object> params = buildParams(null,action,zallezoActionData,context);
		
    	if(params != null) {
    		// Put after buildParams, so the code is sent even when it is null.
    		params.put("zallezo",zallezoCode);
    		postTransaction(params,context);
    	}
    }
    
    public void handleActionWithZallezoCode(String zallezoCode, int action,String zallezoActionData,int duration,Context context) {
    	
		Map<String,Object> params = buildParams(null,action,zallezoActionData,context);
		
    	if(params != null) {
    		params.put("zallezo",zallezoCode);
    		// Duration here is whatever the caller supplies, unlike stopRecordingAndUpdate, which
    		// sends milliseconds.
    		params.put("duration",duration);
    		postTransaction(params,context);
    	}
    }
    
    
    public void handleActionWithZallezoCode(String zallezoCode, int action,String zallezoActionData, JSONObject extraInfo,Context context) {
	
		Map<String,Object> params = buildParams(null,action,zallezoActionData,context);
		
  	    if(params != null) {
  	   	  params.put("zallezo",zallezoCode);
  	   	  params.put("extra_info", extraInfo);
  	   	  postTransaction(params,context);
  	    }
    }
    
    public void handleTrigger(Context context,int action,String zallezoCode,String zallezoActionData) {
    	
		Map<String,Object> params = buildParams(null,action,zallezoActionData,context);
		
   	    if(params != null) {
   	    	
   	    	// Unlike handleActionWithZallezoCode, a null code leaves the zallezo key out.
   	    	if(zallezoCode != null) {
   	    	  params.put("zallezo",zallezoCode);
   	    	}
   	    	// The duration key carries the count of the user's owned zipprs here.
   	    	params.put("duration", ZPZallezoManager.getSharedInstance().getZipprsCountOfOwnedZallezo());
   	    	
   	    	postTransaction(params,context);
   	    }
    }
    
    public void handleTrigger(Context context,int action,String zallezoCode,JSONObject extra) {
    	
		// zallezoCode is passed in the action-data position, so it is sent as action_data and no
		// zallezo key is set.
		Map<String,Object> params = buildParams(null,action,zallezoCode,context);
		
   	    if(params != null) {
   	    	if(extra != null) {
   	    		params.put("extra_info",extra);
   	    	}
   	    	
   	    	postTransaction(params,context);
   	    }
    }
    
    /**
    * startRecording
    * This method will remember the time at which the action started.
    * @param action The action whose duration is to be recorded.
    */
    public void startRecording(int action) {
    	
    	mActionRecording.put(action,new Date());
    	
    }
    
    /**
    * stopRecordingAndUpdate
    * This method will create entry into Transactions table using action as ACTION_INT, with the time elapsed since startRecording as duration.
    * @param zallezoModel The zallezo to which the action applies.
    * @param action The action that is to be added into Transactions table, futher it may be converted to ACTION_STR.
    * @param zallezoActionData Any string specific to the action.
    * @param context The context used to collect device info and post the request.
    */
   public void stopRecordingAndUpdate(ZPZallezoModel zallezoModel, int action,String zallezoActionData,Context context) {
	   
	   // Taken before the lookup and parameter building so their time is not counted.
	   Date endedDate = new Date();
	   
	   Date startedDate = mActionRecording.get(action);
	   
	   // The start entry is removed before buildParams, so a recording is used up even when no
	   // user is signed in and nothing is posted.
	   if(startedDate != null) {
	       mActionRecording.remove(action);
	   }
	   else {
		   // A stop without a matching start posts nothing.
		   return;
	   }
	   
	   // Wall-clock milliseconds, e.g. a start at 10:00:00.000 and a stop at 10:00:02.500 give
	   // 2500.
	   long timeDifference = endedDate.getTime() - startedDate.getTime();
	   
	   Map<String,Object> params = buildParams(zallezoModel,action,zallezoActionData,context);
	   
	   if(params != null) {
	      params.put("duration",timeDifference);
	      postTransaction(params,context);
	   }
	   
   }
   
}
