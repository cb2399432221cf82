// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's QueryProductDetailsParams: the products a query asks for. */
public final class QueryProductDetailsParams {
    final List<Product> m_productList;

    private QueryProductDetailsParams(List<Product> productList) {
        m_productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> m_productList;

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            m_productList = productList;
            return this;
        }

        /**
         * A null, empty or mixed-type product list passes here, while the real builder rejects it
         * with IllegalArgumentException.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_productList);
        }
    }

    public static final class Product {
        final String m_productId;
        final String m_productType;

        private Product(String productId, String productType) {
            m_productId = productId;
            m_productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String m_productId;
            private String m_productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                m_productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_productType = productType;
                return this;
            }

            /**
             * A missing id or type passes here, while the real builder throws.
             */
            public Product build() {
                return new Product(m_productId, m_productType);
            }
        }
    }
}
