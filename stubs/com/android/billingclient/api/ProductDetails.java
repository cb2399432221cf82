// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's ProductDetails. Tests build entries for the stand-in store's
 * catalogue with the public constructors.
 */
public final class ProductDetails {
    public interface RecurrenceMode {
        int INFINITE_RECURRING = 1;
        int FINITE_RECURRING = 2;
        int NON_RECURRING = 3;
    }

    private final String m_productId;
    private final String m_productType;
    private final String m_title;
    private final String m_description;
    private final OneTimePurchaseOfferDetails m_oneTimeOffer;
    private final List<SubscriptionOfferDetails> m_subscriptionOffers;

    /** A one-time product passes null offers, a subscription a null one-time offer. */
    public ProductDetails(String productId, String productType, String title, String description,
            OneTimePurchaseOfferDetails oneTimeOffer, List<SubscriptionOfferDetails> subscriptionOffers) {
        // The real class has no such constructor and reads these values from the store's JSON.
        // Here they are stored unchecked, so nothing ties the product type to which offer argument
        // is null.
        m_productId = productId;
        m_productType = productType;
        m_title = title;
        m_description = description;
        m_oneTimeOffer = oneTimeOffer;
        m_subscriptionOffers = subscriptionOffers;
    }

    public String getProductId() {
        return m_productId;
    }

    public String getProductType() {
        return m_productType;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return m_oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return m_subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String m_formattedPrice;
        private final long m_priceAmountMicros;
        private final String m_priceCurrencyCode;

        public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            m_formattedPrice = formattedPrice;
            m_priceAmountMicros = priceAmountMicros;
            m_priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return m_formattedPrice;
        }

        public long getPriceAmountMicros() {
            return m_priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return m_priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String m_offerToken;
        private final PricingPhases m_pricingPhases;

        /**
         * Unlike the real class, which is built from JSON, this one takes its token and phases
         * from the caller and has no base plan id or offer id.
         */
        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhases) {
            m_offerToken = offerToken;
            m_pricingPhases = new PricingPhases(pricingPhases);
        }

        public String getOfferToken() {
            return m_offerToken;
        }

        public PricingPhases getPricingPhases() {
            return m_pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> m_pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            m_pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return m_pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String m_formattedPrice;
        private final long m_priceAmountMicros;
        private final String m_priceCurrencyCode;
        private final String m_billingPeriod;
        private final int m_billingCycleCount;
        private final int m_recurrenceMode;

        /** billingPeriod is an ISO 8601 period such as "P1M"; recurrenceMode is a RecurrenceMode value. */
        public PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode,
                String billingPeriod, int billingCycleCount, int recurrenceMode) {
            m_formattedPrice = formattedPrice;
            m_priceAmountMicros = priceAmountMicros;
            m_priceCurrencyCode = priceCurrencyCode;
            m_billingPeriod = billingPeriod;
            m_billingCycleCount = billingCycleCount;
            m_recurrenceMode = recurrenceMode;
        }

        public String getFormattedPrice() {
            return m_formattedPrice;
        }

        public long getPriceAmountMicros() {
            return m_priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return m_priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return m_billingPeriod;
        }

        public int getBillingCycleCount() {
            return m_billingCycleCount;
        }

        public int getRecurrenceMode() {
            return m_recurrenceMode;
        }
    }
}
