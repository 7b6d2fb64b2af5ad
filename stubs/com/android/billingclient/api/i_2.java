// Stands in for Play Billing's BillingFlowParams.ProductDetailsParams under its minified name
// (com.android.billingclient.api.i_2).
package com.android.billingclient.api;

public class i_2 {
    final t_2 productDetails;

    i_2(t_2 productDetails) {
        this.productDetails = productDetails;
    }

    /** newBuilder */
    public static h a() {
        return new h();
    }
}
