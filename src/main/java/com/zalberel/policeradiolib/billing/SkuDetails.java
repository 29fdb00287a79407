/*
 * Pairs a SKU with the price string the billing helper reported for it.
 */
package com.zalberel.policeradiolib.billing;

public class SkuDetails {

    private String sku;
    private String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

}
