// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's BillingFlowParams: the products (and offers) a billing flow buys. */
public final class BillingFlowParams {
    final List<ProductDetailsParams> m_productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        m_productDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> m_productDetailsParamsList;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            m_productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * A null or empty product list builds here without complaint, while the real builder
         * throws IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(m_productDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails m_productDetails;
        final String m_offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            m_productDetails = productDetails;
            m_offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails m_productDetails;
            private String m_offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                m_productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                m_offerToken = offerToken;
                return this;
            }

            /**
             * This builds even with no product details set, which the real builder rejects.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_productDetails, m_offerToken);
            }
        }
    }
}
