// Stands in for Play Billing's BillingFlowParams under its minified name (com.android.billingclient.api.l_2).
package com.android.billingclient.api;

import java.util.List;

public class l_2 {
    final List<i_2> productDetailsParams;

    l_2(List<i_2> productDetailsParams) {
        this.productDetailsParams = productDetailsParams;
    }

    /** newBuilder */
    public static g_2 a() {
        return new g_2();
    }
}
