// Stands in for Play Billing's BillingResult under its minified name (com.android.billingclient.api.n_2):
// b() and getResponseCode() give the response code (0 OK, 1 USER_CANCELED, -1 SERVICE_DISCONNECTED).
package com.android.billingclient.api;

public class n_2 {
    private final int responseCode;

    n_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public int b() {
        return responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
