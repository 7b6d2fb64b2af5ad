// Stands in for Play Billing's QueryProductDetailsParams.Builder under its minified name
// (com.android.billingclient.api.y_2).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class y_2 {
    private List<a0_2> products = new ArrayList<>();

    y_2() {
    }

    /** setProductList */
    public y_2 b(List<a0_2> products) {
        this.products = products;
        return this;
    }

    /** build */
    public b0_2 a() {
        return new b0_2(products);
    }
}
