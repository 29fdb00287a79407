/*
 * Receives SKU details keyed by SKU, or a null map after a failed query.
 */
package com.zalberel.policeradiolib.billing;

import java.util.Map;

public interface SkuDetailsListener {

    void onSkuDetails(BillingService.Status result, Map<String, SkuDetails> details);

}
