// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's ProductDetailsResponseListener. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
