// Stands in for Play Billing's BillingClient under its minified name (com.android.billingclient.api.d_2).
// It answers unpaid: it connects, reports the queried products with no purchase owned (BillingStore holds
// a purchase only when a test's own call sets one), and ends every other purchase flow USER_CANCELED.
// Listeners are called on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    static final int OK = 0, USER_CANCELED = 1, SERVICE_DISCONNECTED = -1;
    private final x_2 purchasesListener;
    private boolean ready;

    d_2(x_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** newBuilder */
    public static c_2 d(Application application) {
        return new c_2();
    }

    /** endConnection */
    public void a() {
        ready = false;
    }

    /** isReady */
    public boolean b() {
        return ready;
    }

    /**
     * launchBillingFlow: the flow ends with the purchase of the product that a test set in BillingStore,
     * else as if the user cancelled it.
     */
    public n_2 c(Activity activity, l_2 params) {
        if (!ready) return new BillingResult(SERVICE_DISCONNECTED);
        List<Purchase> bought = new ArrayList<>();
        for (i_2 product : params.productDetailsParams) bought.addAll(BillingStore.ownedOf(product.productDetails.b()));
        post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(bought.isEmpty() ? USER_CANCELED : OK),
                bought.isEmpty() ? null : bought));
        return new BillingResult(OK);
    }

    /** queryProductDetailsAsync: the queried products, as the query names them. */
    public void e(b0_2 params, u_2 listener) {
        List<t_2> products = new ArrayList<>();
        for (a0_2 product : params.products) products.add(new t_2(product.id, product.type));
        BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED);
        post(() -> listener.a(result, ready ? products : new ArrayList<>()));
    }

    /** queryPurchasesAsync: the purchases of the type that BillingStore holds. */
    public void f(d0_2 params, w_2 listener) {
        BillingResult result = new BillingResult(ready ? OK : SERVICE_DISCONNECTED);
        List<Purchase> purchases = ready ? BillingStore.owned(params.type) : new ArrayList<>();
        post(() -> listener.a(result, purchases));
    }

    /** startConnection */
    public void g(BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }
}
