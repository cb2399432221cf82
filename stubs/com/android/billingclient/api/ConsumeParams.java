// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's ConsumeParams: the token of the purchase to consume. */
public final class ConsumeParams {
    final String m_purchaseToken;

    private ConsumeParams(String purchaseToken) {
        m_purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String m_purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            m_purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            // A null token builds here; Play Billing throws.
            return new ConsumeParams(m_purchaseToken);
        }
    }
}
