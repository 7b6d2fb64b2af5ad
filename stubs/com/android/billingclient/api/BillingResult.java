// Stands in for Play Billing's BillingResult (com.android.billingclient.api); n_2 is the same class under
// its minified name. Every result the billing stand-in gives is one.
package com.android.billingclient.api;

public class BillingResult extends n_2 {
    BillingResult(int responseCode) {
        super(responseCode);
    }
}
