package com.android.billingclient.api;

/** Stand-in for Google Play Billing's UnfetchedProduct: an asked product the store does not have. */
public final class UnfetchedProduct {
    private final String m_productId;
    private final String m_productType;

    UnfetchedProduct(String productId, String productType) {
        m_productId = productId;
        m_productType = productType;
    }

    public String getProductId() {
        return m_productId;
    }

    public String getProductType() {
        return m_productType;
    }

    @Override
    public String toString() {
        return m_productId + " (" + m_productType + ")";
    }
}
