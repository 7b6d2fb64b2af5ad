// Stands in for Play Billing's QueryProductDetailsParams under its minified name
// (com.android.billingclient.api.b0_2).
package com.android.billingclient.api;

import java.util.List;

public class b0_2 {
    final List<a0_2> products;

    b0_2(List<a0_2> products) {
        this.products = products;
    }

    /** newBuilder */
    public static y_2 a() {
        return new y_2();
    }
}
