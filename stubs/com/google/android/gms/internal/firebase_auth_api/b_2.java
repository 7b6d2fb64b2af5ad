// Stands in for com.google.android.gms.internal.firebase_auth_api.b_2, an outlined StringBuilder
// helper that R8 placed in a Firebase Auth package: a StringBuilder started with the given text.
package com.google.android.gms.internal.firebase_auth_api;

public final class b_2 {
    private b_2() {
    }

    public static StringBuilder c(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder d(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
