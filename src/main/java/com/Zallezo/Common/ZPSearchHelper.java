/*
 * Turns a search response, given as a JSONObject or as JSON text, into ZPZallezoModel objects, one
 * per entry of its "result" array. It is reached through a lazily created shared instance.
 */
package com.Zallezo.Common;

import com.Zallezo.Model.ZPZallezoModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPSearchHelper {

    public static ZPSearchHelper sInstance;

    public static ZPSearchHelper getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPSearchHelper();
        }

        return sInstance;
    }

    //Can throw
    public ArrayList<ZPZallezoModel> getModelsFromSearchResult(JSONObject result) {
        // Stays null when the array is empty, so callers get null rather than an empty list.
        ArrayList<ZPZallezoModel> resultModels = null;

        try {
            JSONArray array = result.getJSONArray("result");

            if (array != null) {
                int count = array.length();

                if (count > 0) {
                    resultModels = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        // If entry i is not a JSON object, the catch returns the models built
                        // before it. For three entries with a bad second one, the list holds only
                        // the first.
                        resultModels.add(new ZPZallezoModel(array.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultModels;
    }

    //Can throw
    public ArrayList<ZPZallezoModel> getModelsFromSearchResult(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return  getModelsFromSearchResult(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed text gives null, just as an empty "result" array does.
            return null;
        }

    }
}
