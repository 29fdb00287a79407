/*
 * Declares the billing operations the app uses; each one reports its outcome to a listener along
 * with a Status. In BillingServiceImpl, a null helper result maps to UNKNOWN.
 */
package com.zalberel.policeradiolib.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface BillingService {

    public enum Status {
        UNKNOWN,
        OK,
        FAILED,
        CANCELLED;

        /**
         * Enum constants are singletons, so this message is shared by every use of a constant and
         * holds whatever value was set last.
         */
        private String message;

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isOk() {
            return this == OK;
        }

        public boolean isFailed() {
            return this == FAILED;
        }

        public String getMessage() {
            return message;
        }

    }

    void connect();
    void launchPurchaseFlow(Activity activity, String skuId, int requestCode, String developerPayload, PurchaseListener listener);
    void checkStatus(StatusListener listener);
    void querySkuDetails(List<String> skus, SkuDetailsListener listener);
    void queryPurchases(List<String> skus, PurchasesListener listener);
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
