// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's QueryProductDetailsResult: found products and the asked ones not found. */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> m_productDetailsList;
    private final List<UnfetchedProduct> m_unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        m_productDetailsList = productDetailsList;
        m_unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return m_productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return m_unfetchedProductList;
    }
}
