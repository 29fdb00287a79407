/*
 * Receives purchases keyed by SKU; the map is null when the query failed.
 */
package com.zalberel.policeradiolib.billing;

import java.util.Map;

public interface PurchasesListener {

    void onPurchasesResult(BillingService.Status result, Map<String, Purchase> purchases);

}
