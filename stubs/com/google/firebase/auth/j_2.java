// Stands in for Firebase Auth's FirebaseAuthException under its minified name
// (com.google.firebase.auth.j_2): a() is the error code, such as "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

public class j_2 extends Exception {
    private final String errorCode;

    j_2(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String a() {
        return errorCode;
    }
}
