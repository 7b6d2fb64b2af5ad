// Stands in for Play Billing's ProductDetails.PricingPhases under its minified name
// (com.android.billingclient.api.r_2).
package com.android.billingclient.api;

import java.util.List;

public class r_2 {
    private final List<q> pricingPhaseList;

    r_2(List<q> pricingPhaseList) {
        this.pricingPhaseList = pricingPhaseList;
    }

    /** getPricingPhaseList */
    public List<q> a() {
        return pricingPhaseList;
    }
}
