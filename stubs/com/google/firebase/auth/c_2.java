// Stands in for Firebase Auth's EmailAuthProvider under its minified name (com.google.firebase.auth.c_2).
package com.google.firebase.auth;

public class c_2 {
    private c_2() {
    }

    public static AuthCredential a(String email, String password) {
        return EmailAuthProvider.getCredential(email, password);
    }
}
