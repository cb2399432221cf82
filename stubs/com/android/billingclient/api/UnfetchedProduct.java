// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's UnfetchedProduct: an asked product the store does not have. */
public final class UnfetchedProduct {
    private final String m_productId;
    private final String m_productType;

    UnfetchedProduct(String productId, String productType) {
        m_productId = productId;
        m_productType = productType;
    }

    @Override
    public String toString() {
        return m_productId + " (" + m_productType + ")";
    }
}
