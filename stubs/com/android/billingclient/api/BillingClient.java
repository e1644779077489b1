/* Stand-in for Google Play Billing (not available here): billing is unavailable, so nothing is ever bought and every query answers "not paid". */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import playbilling.AcknowledgeParams;
import playbilling.AcknowledgeResponseListener;
import playbilling.BillingClientStateListener;
import playbilling.ConsumeParams;
import playbilling.ConsumeResponseListener;
import playbilling.ProductDetailsResponseListener;
import playbilling.PurchaseUpdateListener;
import playbilling.PurchasesResponseListener;
import playbilling.QueryPurchasesParams;

/**
 * Reports BILLING_UNAVAILABLE for every request, calling listeners synchronously on the caller's
 * thread with empty product and purchase lists, unlike Google Play Billing, which connects to the
 * Play Store and answers asynchronously; isReady is always false.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
    }

    private final PurchaseUpdateListener listener;

    private BillingClient(PurchaseUpdateListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchaseUpdateListener listener;

        public Builder setListener(PurchaseUpdateListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(unavailable());
    }

    public boolean isReady() { return false; }

    public BillingResult isFeatureSupported(String feature) { return unavailable(); }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        responseListener.onProductDetailsResponse(unavailable(), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike the library, the purchase listener is called here before launchBillingFlow
        // returns.
        if (listener != null) listener.onPurchasesUpdated(unavailable(), null);
        return unavailable();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(unavailable(), new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeResponseListener responseListener) {
        responseListener.onAcknowledgeResponse(unavailable());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        responseListener.onConsumeResponse(unavailable(), params.getPurchaseToken());
    }

    public void endConnection() { }
}
