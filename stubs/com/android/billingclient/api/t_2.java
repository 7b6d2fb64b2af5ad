// Stands in for Play Billing's ProductDetails under its minified name (com.android.billingclient.api.t_2):
// a product as the query named it. The stand-in knows no prices and no subscription offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class t_2 {
    private final String productId;
    private final String productType;

    t_2(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /** getOneTimePurchaseOfferDetails: null for a subscription. */
    public OneTimePurchaseOfferDetails a() {
        return "inapp".equals(productType) ? new OneTimePurchaseOfferDetails("") : null;
    }

    /** getProductId */
    public String b() {
        return productId;
    }

    /** getSubscriptionOfferDetails: null for a one-time product. */
    public List<s> d() {
        return "subs".equals(productType) ? new ArrayList<>() : null;
    }

    /** ProductDetails.OneTimePurchaseOfferDetails, which the code never names. */
    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** getFormattedPrice */
        public String a() {
            return formattedPrice;
        }
    }
}
