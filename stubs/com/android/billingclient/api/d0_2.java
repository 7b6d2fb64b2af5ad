// Stands in for Play Billing's QueryPurchasesParams under its minified name (com.android.billingclient.api.d0_2).
package com.android.billingclient.api;

public class d0_2 {
    final String type;

    d0_2(String type) {
        this.type = type;
    }

    /** newBuilder */
    public static c0_2 a() {
        return new c0_2();
    }
}
