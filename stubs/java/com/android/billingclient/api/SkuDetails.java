// Stand-in for Play Billing 4.x com.android.billingclient.api.SkuDetails: a subscription product
// the stand-in store knows (from productos.properties): its SKU and its price text. No product
// has a free trial.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** The price as the store shows it, currency included, e.g. "$99.00 MXN". */
    public String getPrice() {
        return price;
    }

    /** Empty: no product of the stand-in store has a free trial. */
    public String getFreeTrialPeriod() {
        return "";
    }
}
