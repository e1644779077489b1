/* Stand-in for Google Play Billing (not available here): billing is unavailable, so nothing is ever bought and every query answers "not paid". */
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String productId;

    public ProductDetails(String productId) { this.productId = productId; }

    public String getProductId() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }

    public static class SubscriptionOfferDetails {
        public String getOfferToken() { return ""; }
    }
}
