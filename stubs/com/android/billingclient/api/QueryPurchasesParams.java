// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's QueryPurchasesParams: the product type to list purchases of. */
public final class QueryPurchasesParams {
    final String m_productType;

    private QueryPurchasesParams(String productType) {
        m_productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String m_productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            m_productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            // A null type builds here; Play Billing throws.
            return new QueryPurchasesParams(m_productType);
        }
    }
}
