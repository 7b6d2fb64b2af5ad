// Stands in for Firebase Functions' FirebaseFunctions under its minified name
// (com.google.firebase.functions.o_2). Its callable (HttpsCallableReference) confirms only a purchase
// that a test's own call set in the billing stand-in; every other call fails.
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

public class o_2 {
    private o_2() {
    }

    public static o_2 l(FirebaseApp app, String region) {
        return new o_2();
    }

    public HttpsCallableReference k() {
        return new HttpsCallableReference();
    }
}
