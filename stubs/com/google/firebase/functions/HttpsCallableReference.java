// Stands in for Firebase Functions' HttpsCallableReference (com.google.firebase.functions), which the
// code reaches through o_2.k() without naming it: a() calls the function, which fails as unavailable.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    HttpsCallableReference() {
    }

    public Task<Object> a(Object data) {
        return Task.forException(new Exception("UNAVAILABLE"));
    }
}
