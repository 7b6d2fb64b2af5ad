// Stands in for Play Billing's BillingClient.Builder under its minified name (com.android.billingclient.api.c_2).
package com.android.billingclient.api;

public class c_2 {
    private x_2 listener;

    c_2() {
    }

    /** setListener */
    public c_2 c(x_2 listener) {
        this.listener = listener;
        return this;
    }

    /** enablePendingPurchases */
    public c_2 b() {
        return this;
    }

    /** build */
    public d_2 a() {
        return new d_2(listener);
    }
}
