// Stands in for Play Billing's BillingFlowParams.ProductDetailsParams.Builder under its minified name
// (com.android.billingclient.api.h).
package com.android.billingclient.api;

public class h {
    private t_2 productDetails;

    h() {
    }

    /** setProductDetails */
    public h c(t_2 productDetails) {
        this.productDetails = productDetails;
        return this;
    }

    /** setOfferToken */
    public h b(String offerToken) {
        return this;
    }

    /** build */
    public i_2 a() {
        return new i_2(productDetails);
    }
}
