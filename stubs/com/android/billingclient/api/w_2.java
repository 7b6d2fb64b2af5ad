// Stands in for Play Billing's PurchasesResponseListener under its minified name
// (com.android.billingclient.api.w_2).
package com.android.billingclient.api;

import java.util.List;

public interface w_2 {
    void a(n_2 result, List<Purchase> purchases);
}
