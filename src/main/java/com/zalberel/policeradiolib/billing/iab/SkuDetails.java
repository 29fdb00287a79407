/*
 * Parses a product listing's JSON once in the constructor, keeping its productId and price;
 * optString turns a missing field into an empty string, while malformed JSON throws JSONException.
 */
package com.zalberel.policeradiolib.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of an in-app product.
 */
public class SkuDetails {
    String itemType;
    String sku;
    String price;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }
}
