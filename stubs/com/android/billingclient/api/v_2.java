// Stands in for Play Billing's Purchase under its minified name (com.android.billingclient.api.v_2).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class v_2 {
    private final String orderId;
    private final ArrayList<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final boolean autoRenewing;

    /**
     * Built here from separate fields, whereas Play Billing's Purchase is built from the
     * purchase's JSON and its signature.
     */
    v_2(String orderId, ArrayList<String> products, int purchaseState, String purchaseToken, boolean acknowledged, boolean autoRenewing) {
        this.orderId = orderId;
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    /** getOrderId */
    public String a() {
        return orderId;
    }

    /** getProducts */
    public List<String> b() {
        return products;
    }

    /** getPurchaseState: 1 purchased, 2 pending */
    public int c() {
        return purchaseState;
    }

    /** getPurchaseToken */
    public String d() {
        return purchaseToken;
    }

    /** isAcknowledged */
    public boolean e() {
        return acknowledged;
    }

    /** isAutoRenewing */
    public boolean f() {
        return autoRenewing;
    }
}
