/*
 * Wraps one store item's JSON object and reads its fields through getters that fall back to a
 * default instead of throwing: "" for text, 0 for price and false for availability. It travels
 * between screens as a Parcelable by writing the whole JSON as one string and parsing it again on
 * the other side. The web view activity reads it back from an Intent extra this way.
 */
package com.Zallezo.ZallezoStore;

import android.os.Parcel;
import android.os.Parcelable;

import com.arpaul.utilitieslib.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPZallezoStoreItem implements Parcelable {

    /**
     * Every getter reads from this object, and the JSON constructor stores the caller's object as
     * is, so later edits to it show through the getters.
     */
    public JSONObject mZallezoStoreItem;

    public ZPZallezoStoreItem() {
        mZallezoStoreItem = new JSONObject();
    }

    public ZPZallezoStoreItem(JSONObject mZallezoStoreItem) {
        this.mZallezoStoreItem = mZallezoStoreItem;
    }

    public String getId() {
        return getString("client_id");
    }

    public String getCurrencySymbol() {
        return getString("currency_symbol");
    }

    public String getMerchantName() {
        return getString("display_name");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * getInt throws when the key is missing or the value is not a number, so a missing price and a
     * price of 0 both return 0.
     */
    public int getPrice() {
        try {
            return mZallezoStoreItem.getInt("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getCallToAction() {
        return getString("call_to_action");
    }

    public String getThumbImg() {
        return getString("thumbnail_image_url");
    }

    public String getRegularImg() {
        return getString("regular_image_url");
    }

    public String getHiResImg() {
        return getString("hires_image_url");
    }

    public String getOfferImg() {
        return getString("offer_img");
    }

    public String getOrderUrl() {
        return getString("order_url");
    }

    /**
     * A missing or non-boolean value counts as unavailable.
     */
    public boolean isProductAvailable() {
        try {
            return mZallezoStoreItem.getBoolean("product_available");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "" either when JSONUtils reports the tag absent or when reading it throws, so text
     * getters never return null.
     */
    private String getString(String tag) {
        try {
            if (JSONUtils.hasJSONtag(mZallezoStoreItem, tag)) {
                return mZallezoStoreItem.getString(tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Only the JSON text is written and the flags are ignored, so createFromParcel must read
        // exactly one string back.
        dest.writeString(mZallezoStoreItem.toString());
    }

    public static final Parcelable.Creator<ZPZallezoStoreItem> CREATOR = new Parcelable.Creator<ZPZallezoStoreItem>() {

        public ZPZallezoStoreItem createFromParcel(Parcel in) {
            JSONObject jsonObject;
            try {
                // Text that fails to parse makes this return null rather than throw, so the
                // receiver can get a null item.
                jsonObject = new JSONObject(in.readString());
            } catch (JSONException e) {
                return null;
            }
            return new ZPZallezoStoreItem(jsonObject);
        }

        public ZPZallezoStoreItem[] newArray(int size) {
            return null;
        }
    };

    @Override
    public String toString() {
        return mZallezoStoreItem.toString();
    }

}
