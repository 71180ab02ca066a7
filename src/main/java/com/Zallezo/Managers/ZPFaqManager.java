/*
 * Serves question and answer strings from a bundled JSON asset whose result array holds objects
 * with ques and ans keys. The first getSharedInstance call loads the asset into a static array,
 * and the getters then read from it by index.
 */
package com.Zallezo.Managers;

import com.Zallezo.Common.ZPApplication;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPFaqManager {

    private static ZPFaqManager sInstance;
    private static JSONArray mFaqs;
    private final static String QUESTION_KEY = "ques", ANSWER_KEY = "ans";


    public static synchronized ZPFaqManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ZPFaqManager();
            loadJson();
        }
        return sInstance;
    }

    public static void loadJson() {
        String json = null;
        try {
            InputStream is = ZPApplication.getContext().getAssets().open("frequently_asked_questions.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

            JSONObject obj = new JSONObject(json);
            // On an I/O or parse failure mFaqs stays as it was, normally null, and getCount then
            // returns 0.
            mFaqs = (JSONArray) obj.get("result");
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCount() {
        return mFaqs != null? mFaqs.length():0;
    }

    private boolean isIndexProper(int index) {
        return mFaqs != null && index >= 0 && index < mFaqs.length();
    }

    /**
     * An out-of-range index, a missing array or a missing key each yield an empty string; with a
     * three-entry list, index 3 returns empty.
     */
    private String jsonValue(int index, String key) {
        if (isIndexProper(index)) {
            try {
                JSONObject faq = mFaqs.getJSONObject(index);
                return faq.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public String getQuestion(int index) {
        return jsonValue(index, QUESTION_KEY);
    }

    public String getAnswer(int index) {
        return jsonValue(index, ANSWER_KEY);
    }

}
