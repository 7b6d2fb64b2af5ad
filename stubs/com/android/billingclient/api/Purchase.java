// Stands in for Play Billing's Purchase (com.android.billingclient.api); v_2 is the same class under its
// minified name. Only BillingStore's test hook makes one.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase extends v_2 {
    Purchase(String orderId, ArrayList<String> products, int purchaseState, String purchaseToken, boolean acknowledged, boolean autoRenewing) {
        super(orderId, products, purchaseState, purchaseToken, acknowledged, autoRenewing);
    }
}
