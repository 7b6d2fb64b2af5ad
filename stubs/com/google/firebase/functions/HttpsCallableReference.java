// Stands in for Firebase Functions' HttpsCallableReference (com.google.firebase.functions), which the
// code reaches through o_2.k() without naming it (the function's name is not in the code). It does what
// the purchase-checking server function does with the one call the app makes, {order_id, product_id,
// purchase_token}: a purchase that Play holds (the billing stand-in's BillingStore, which only a test's own
// call fills) is confirmed, and the signed-in user's account node becomes premium for the days that the
// product's id names ("...premium10days"). Any other call fails as unavailable.
package com.google.firebase.functions;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpsCallableReference {
    HttpsCallableReference() {
    }

    public Task<Object> a(Object data) {
        Map<?, ?> call = data instanceof Map ? (Map<?, ?>) data : new java.util.HashMap<>();
        String product = String.valueOf(call.get("product_id"));
        boolean held = false;
        for (Purchase purchase : BillingStore.ownedOf(product)) held |= purchase.d().equals(call.get("purchase_token"));
        Matcher days = Pattern.compile("(\\d+)days$").matcher(product);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (!held || !days.find() || user == null) return Task.forException(new Exception("UNAVAILABLE"));
        DatabaseReference account = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/account");
        account.child("type").setValue("premium");
        account.child("expire_time").setValue(System.currentTimeMillis() + Long.parseLong(days.group(1)) * 86400000L);
        return Task.forResult("OK");
    }
}
