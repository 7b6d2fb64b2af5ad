// Stands in for Play Billing's QueryProductDetailsParams.Product under its minified name
// (com.android.billingclient.api.a0_2).
package com.android.billingclient.api;

public class a0_2 {
    final String id;
    final String type;

    a0_2(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /** newBuilder */
    public static z_2 a() {
        return new z_2();
    }
}
