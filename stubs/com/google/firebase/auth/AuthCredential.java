// Stands in for Firebase Auth's AuthCredential (com.google.firebase.auth): an email and password.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
