/*
 * Receives the status and purchase from one purchase flow; BillingServiceImpl does not read the
 * returned boolean.
 */
package com.zalberel.policeradiolib.billing;

public interface PurchaseListener {

    boolean onPurchaseResult(BillingService.Status result, Purchase purchase);

}
