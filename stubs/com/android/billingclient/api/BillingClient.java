// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's BillingClient. It talks to the stand-in {@link Store} instead
 * of Google Play. Like the real client, every listener is called later on the main looper.
 */
public class BillingClient {
    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener m_listener;
    private BillingClientStateListener m_stateListener;
    private boolean m_ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored; the real client binds to Google Play through it.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener m_listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        // The stand-in store always allows pending purchases, so the params change nothing.
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    /** Setup ends with the store's setup response code; only OK connects. */
    public void startConnection(final BillingClientStateListener listener) {
        final int code = Store.s_setupResponse;
        m_stateListener = listener;
        m_ready = code == BillingResponseCode.OK;
        if (m_ready) {
            Store.s_clients.add(this);
        }
        post(() -> listener.onBillingSetupFinished(new BillingResult(code, m_ready ? "" : "Setup failed")));
    }

    public void endConnection() {
        m_ready = false;
        Store.s_clients.remove(this);
    }

    /** The billing service went away: the client is no longer ready and its state listener is told. */
    void loseConnection() {
        endConnection();
        post(() -> m_stateListener.onBillingServiceDisconnected());
    }

    public boolean isReady() {
        return m_ready;
    }

    /**
     * This and the query, flow, acknowledge and consume calls answer even when not connected; Play
     * Billing answers SERVICE_DISCONNECTED then.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature) && Store.s_subscriptionsSupported) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        // Every other feature is unsupported here, unlike Play Billing, which answers by what the
        // installed Play Store supports.
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /** Answers the catalogue entries with the asked id and type; every other asked id is unfetched. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.m_productList) {
            ProductDetails details = Store.s_products.get(Store.key(product.m_productType, product.m_productId));
            if (details != null) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.m_productId, product.m_productType));
            }
        }
        final QueryProductDetailsResult result = new QueryProductDetailsResult(found, unfetched);
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), result));
    }

    /** Answers the held purchases of the asked product type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : Store.s_purchases.entrySet()) {
            if (params.m_productType.equals(Store.s_purchaseTypes.get(entry.getKey()))) {
                purchases.add(entry.getValue());
            }
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Shows no UI: answers OK, then reports the flow to the PurchasesUpdatedListener as cancelled
     * (not paid), unless a test set the store to complete this flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = Store.completeFlow(params.m_productDetailsParamsList.get(0).m_productDetails);
        final BillingResult result;
        final List<Purchase> purchases;
        if (purchase == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid");
            purchases = null;
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        post(() -> m_listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ownedResult(Store.s_purchases.containsKey(params.m_purchaseToken));
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Removes the purchase from the store when it holds the token. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Store.s_purchaseTypes.remove(params.m_purchaseToken);
        final BillingResult result = ownedResult(Store.s_purchases.remove(params.m_purchaseToken) != null);
        post(() -> listener.onConsumeResponse(result, params.m_purchaseToken));
    }

    private static BillingResult ownedResult(boolean owned) {
        return owned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase holds this token");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
