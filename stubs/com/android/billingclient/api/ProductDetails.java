// Stand-in for Google Play Billing 7.x (a billing service, not rebuilt here); see BillingClient.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
