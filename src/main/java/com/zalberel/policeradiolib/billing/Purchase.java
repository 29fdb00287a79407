/*
 * Holds a SKU and its mapped purchase state; isEntitled is true only for PURCHASED, so UNKNOWN,
 * CANCELLED and REFUNDED grant nothing.
 */
package com.zalberel.policeradiolib.billing;

public class Purchase {

    public enum PurchaseState {
        UNKNOWN,
        PURCHASED,
        CANCELLED,
        REFUNDED
    }

    private String sku;
    private PurchaseState state;

    public Purchase(String sku, PurchaseState state) {
        this.sku = sku;
        this.state = state;
    }

    public String getSku() {
        return sku;
    }

    public boolean isEntitled() {
        return state == PurchaseState.PURCHASED;
    }

}
