// Stands in for Play Billing's ProductDetails.PricingPhase under its minified name
// (com.android.billingclient.api.q).
package com.android.billingclient.api;

public class q {
    private final String formattedPrice;

    q(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    /** getFormattedPrice */
    public String a() {
        return formattedPrice;
    }
}
