// Stand-in for Play Billing (com.android.billingclient.api.SkuDetails): a SKU that was asked for. The
// stand-in knows no store listing: the title is the SKU itself and the price is empty.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
