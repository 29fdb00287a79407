package com.zalberel.policeradiolib.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second purchase or details entry for the same SKU
     * replaces the first.
     */
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    Inventory(){
    }

    /** Returns the purchase of an in-app product. */
    public Purchase getPurchase(String sku){
        // Returns null when no purchase was recorded for the SKU.
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails d){
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p){
        purchases.put(p.getSku(), p);
    }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku){
        return skuDetails.get(sku);
    }

    /**
     * Collects the SKUs whose details have the given item type; the order follows the map and is
     * not defined. Returns an empty list when nothing matches.
     */
    List<String> getSkusOfType(String type){
        List<String> r = new ArrayList<String>();
        for (SkuDetails sd : skuDetails.values()) {
            if (sd.getItemType().equals(type)) {
                r.add(sd.getSku());
            }
        }
        return r;
    }
}
