// Not a Play Billing class: the purchases that the billing stand-in (d_2) reports as owned, and that
// Play would confirm to a server (the Functions stand-in asks ownedOf). It holds none unless a test's own
// call sets one with setOwnedForTest; no app code and no start calls it, so the app runs unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {
    private static final Map<String, List<Purchase>> owned = new HashMap<>();

    private BillingStore() {
    }

    /**
     * For tests only: from now on queryPurchases of the product type ("inapp" or "subs") also reports a
     * purchased (state 1) purchase of the product.
     */
    public static synchronized void setOwnedForTest(String productType, String productId, boolean acknowledged, boolean autoRenewing) {
        String id = UUID.randomUUID().toString();
        owned.computeIfAbsent(productType, t -> new ArrayList<>()).add(new Purchase("GPA." + id,
                new ArrayList<>(Collections.singletonList(productId)), 1, id, acknowledged, autoRenewing));
    }

    /** For tests only: no purchase is owned any more. */
    public static synchronized void clearForTest() {
        owned.clear();
    }

    /** The purchases set by a test that bought the product (either type). */
    public static synchronized List<Purchase> ownedOf(String productId) {
        List<Purchase> bought = new ArrayList<>();
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) if (purchase.b().contains(productId)) bought.add(purchase);
        }
        return bought;
    }

    static synchronized List<Purchase> owned(String productType) {
        return new ArrayList<>(owned.getOrDefault(productType, Collections.emptyList()));
    }
}
