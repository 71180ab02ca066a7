// Stand-in for the utilitieslib JSONUtils (the library is not served): a JSON tag check on
// org.json.
package com.arpaul.utilitieslib;

import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** True when the object has the tag with a value other than JSON null. */
    public static boolean hasJSONtag(JSONObject json, String tag) {
        return json != null && tag != null && json.has(tag) && !json.isNull(tag);
    }
}
