/*
 * Adapts the in-app billing helper to BillingService. Each call forwards to BillingHelper, then
 * turns its BillingResult and helper Purchase objects into this package's Status, Purchase and
 * SkuDetails before calling the listener. Inventory queries return maps keyed by SKU that contain
 * only the requested SKUs the inventory has an entry for. On a failed query the map passed to the
 * listener is null. checkStatus reports the result of the helper's setup.
 */
package com.zalberel.policeradiolib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalberel.policeradiolib.billing.iab.BillingHelper;
import com.zalberel.policeradiolib.billing.iab.BillingResult;
import com.zalberel.policeradiolib.billing.iab.Inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceImpl implements BillingService {

    private BillingHelper client;

    public BillingServiceImpl(Context context) {
        client = new BillingHelper(
                context,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        );
    }

    /**
     * The helper's message is written onto the shared enum constant, so a listener should read it
     * before another mapping overwrites it.
     */
    private BillingService.Status mapStatus(BillingResult result) {
        if (result == null) {
            return BillingService.Status.UNKNOWN;
        }

        BillingService.Status status;

        if (result.isSuccess()) {
            status = BillingService.Status.OK;
        } else if (result.getResponseCode() == -1005) {
            // -1005 is the response code of a purchase the user cancelled
            status = BillingService.Status.CANCELLED;
        } else {
            status = BillingService.Status.FAILED;
        }

        status.setMessage(result.getMessage());

        return status;
    }

    /**
     * The helper's integer states 0, 1 and 2 become PURCHASED, CANCELLED and REFUNDED; a null
     * purchase or any other value becomes UNKNOWN, which isEntitled treats as not owned.
     */
    private Purchase.PurchaseState mapPurchaseState(com.zalberel.policeradiolib.billing.iab.Purchase purchase) {

        if (purchase == null) {
            return Purchase.PurchaseState.UNKNOWN;
        }

        switch (purchase.getPurchaseState()) {
            case 0:
                return Purchase.PurchaseState.PURCHASED;
            case 1:
                return Purchase.PurchaseState.CANCELLED;
            case 2:
                return Purchase.PurchaseState.REFUNDED;
            default:
                return Purchase.PurchaseState.UNKNOWN;
        }

    }

    @Override
    public void connect() {
        client.dispose();
    }

    @Override
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, String developerPayload, final PurchaseListener listener) {
        client.launchPurchaseFlow(activity, sku, requestCode, new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, com.zalberel.policeradiolib.billing.iab.Purchase purchase) {
                // A Purchase is built even when the helper passes no purchase, so the listener
                // gets an UNKNOWN state rather than null; the SKU comes from the request.
                listener.onPurchaseResult(mapStatus(result), new Purchase(sku, mapPurchaseState(purchase)));
            }
        }, developerPayload);
    }

    @Override
    public void checkStatus(final StatusListener listener) {
        // The status passed on is the helper's setup result.
        client.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                listener.onStatus(mapStatus(result));
            }
        });
    }

    @Override
    public void querySkuDetails(final List<String> skus, final SkuDetailsListener listener) {
        // The first argument is true here and false in queryPurchases; otherwise the two queries
        // are the same.
        client.queryInventoryAsync(true, skus, new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                Map<String, SkuDetails> detailsMap = null;

                if (result.isSuccess()) {
                    // SKUs with no details are left out, so callers must handle missing keys. For
                    // example, querying [a, b] when only a has details gives a map holding just a
                    // and its price.
                    detailsMap = new HashMap<String, SkuDetails>(skus.size());
                    for (String sku : skus) {
                        com.zalberel.policeradiolib.billing.iab.SkuDetails details = inventory.getSkuDetails(sku);
                        if (details != null) {
                            detailsMap.put(sku, new SkuDetails(sku, details.getPrice()));
                        }
                    }
                }

                // When the query fails, detailsMap stays null and is passed on as null.
                listener.onSkuDetails(mapStatus(result), detailsMap);

            }
        });

    }

    @Override
    public void queryPurchases(final List<String> skus, final PurchasesListener listener) {
        client.queryInventoryAsync(false, skus, new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                Map<String, Purchase> purchasesMap = null;

                if (result.isSuccess()) {
                    // Only SKUs with a purchase record appear, so an absent key means no purchase,
                    // while a null map means the query failed.
                    purchasesMap = new HashMap<String, Purchase>(skus.size());
                    for (String sku : skus) {
                        com.zalberel.policeradiolib.billing.iab.Purchase purchase = inventory.getPurchase(sku);
                        if (purchase != null) {
                            purchasesMap.put(sku, new Purchase(sku, mapPurchaseState(purchase)));
                        }
                    }
                }

                listener.onPurchasesResult(mapStatus(result), purchasesMap);
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes straight to the helper, and the return value is the helper's answer on
        // whether the result was its own.
        return client.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives direct access to the wrapped helper.
     */
    public BillingHelper getClient() {
        return client;
    }

}
