// Stands in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api); x_2 is the same
// type under its minified name.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener extends x_2 {
}
