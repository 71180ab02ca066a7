/*
 * Narrows a JSON reply to one origin-to-destination pair. The constructor first hands the full
 * reply to the base handler, then, if a first element with status "OK" is found, replaces the
 * handler's data with that element, so the two text getters read its distance and duration.
 */
package com.Zallezo.Model;

import com.Zallezo.Common.ZPJSONHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPTimeDistance extends ZPJSONHandler {

	public ZPTimeDistance(JSONObject data) {
		super(data);
		
		JSONObject dataObj = getFirstElement();
		if (dataObj!=null) {
			// Without this swap, for instance when either status is not "OK", the getters keep
			// reading from the full reply.
			super.setData(dataObj);
		}
		
	}
	
	public String getDistanceText() {
		return (String)getObjectForKeyPath("distance.text");
	}
	
	public String getTimeText() {
		return (String) getObjectForKeyPath("duration.text");
	}
	
	protected JSONObject getFirstElement() {
		String status = getString("status");
		
		if (!status.equals("OK")) {
			return null;
		}
		
		JSONArray rows = getRows();
		if (rows!=null) {
			try {
				JSONObject rowObj = rows.getJSONObject(0);
				JSONArray elements = rowObj.getJSONArray("elements");
				
				if (elements!=null && elements.length()>0) {
					
					JSONObject elemObj  =  elements.getJSONObject(0);
					String vstatus = elemObj.getString("status");

					if (vstatus.equals("OK")) {
						return elemObj;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return null;
	}

	protected JSONArray getRows() {
		return getJSONArray("rows");
	}

}
