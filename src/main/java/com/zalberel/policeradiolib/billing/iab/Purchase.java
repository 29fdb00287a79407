package com.zalberel.policeradiolib.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its JSON data and the store's signature of it.
 */
public class Purchase {
    String itemType;
    String sku;
    int purchaseState;
    String token;
    String originalJson;
    String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The store's raw state: 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }
}
