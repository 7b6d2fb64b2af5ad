// Stands in for Play Billing's PurchasesUpdatedListener under its minified name
// (com.android.billingclient.api.x_2).
package com.android.billingclient.api;

import java.util.List;

public interface x_2 {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
