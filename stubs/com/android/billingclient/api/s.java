// Stands in for Play Billing's ProductDetails.SubscriptionOfferDetails under its minified name
// (com.android.billingclient.api.s).
package com.android.billingclient.api;

public class s {
    private final String offerId;
    private final String offerToken;
    private final r_2 pricingPhases;

    s(String offerId, String offerToken, r_2 pricingPhases) {
        this.offerId = offerId;
        this.offerToken = offerToken;
        this.pricingPhases = pricingPhases;
    }

    /** getOfferId */
    public String a() {
        return offerId;
    }

    /** getOfferToken */
    public String b() {
        return offerToken;
    }

    /** getPricingPhases */
    public r_2 c() {
        return pricingPhases;
    }
}
