// Stands in for Play Billing's BillingFlowParams.Builder under its minified name (com.android.billingclient.api.g_2).
package com.android.billingclient.api;

import java.util.List;

public class g_2 {
    private List<i_2> productDetailsParams;

    g_2() {
    }

    /** setProductDetailsParamsList */
    public g_2 c(List<i_2> productDetailsParams) {
        this.productDetailsParams = productDetailsParams;
        return this;
    }

    /** setObfuscatedAccountId */
    public g_2 b(String obfuscatedAccountId) {
        return this;
    }

    /** build */
    public l_2 a() {
        return new l_2(productDetailsParams);
    }
}
