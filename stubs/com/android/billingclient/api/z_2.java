// Stands in for Play Billing's QueryProductDetailsParams.Product.Builder under its minified name
// (com.android.billingclient.api.z_2).
package com.android.billingclient.api;

public class z_2 {
    private String id;
    private String type;

    z_2() {
    }

    /** setProductId */
    public z_2 b(String id) {
        this.id = id;
        return this;
    }

    /** setProductType */
    public z_2 c(String type) {
        this.type = type;
        return this;
    }

    /** build */
    public a0_2 a() {
        return new a0_2(id, type);
    }
}
