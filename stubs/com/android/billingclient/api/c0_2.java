// Stands in for Play Billing's QueryPurchasesParams.Builder under its minified name
// (com.android.billingclient.api.c0_2).
package com.android.billingclient.api;

public class c0_2 {
    private String type;

    c0_2() {
    }

    /** setProductType: "inapp" or "subs" */
    public c0_2 b(String type) {
        this.type = type;
        return this;
    }

    /** build */
    public d0_2 a() {
        return new d0_2(type);
    }
}
