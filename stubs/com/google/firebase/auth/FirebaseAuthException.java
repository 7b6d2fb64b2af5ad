// Stands in for Firebase Auth's FirebaseAuthException (com.google.firebase.auth); every failure of the
// FirebaseAuth stand-in is one. Its minified name j_2 holds the error code.
package com.google.firebase.auth;

public class FirebaseAuthException extends j_2 {
    FirebaseAuthException(String errorCode, String message) {
        super(errorCode, message);
    }

    public String getErrorCode() {
        return a();
    }
}
