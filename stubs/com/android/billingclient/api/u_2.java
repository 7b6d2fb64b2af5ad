// Stands in for Play Billing's ProductDetailsResponseListener under its minified name
// (com.android.billingclient.api.u_2).
package com.android.billingclient.api;

import java.util.List;

public interface u_2 {
    void a(n_2 result, List<t_2> productDetails);
}
