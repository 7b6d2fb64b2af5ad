// Stands in for Firebase Auth's FirebaseAuthException (com.google.firebase.auth); every failure of the
// FirebaseAuth stand-in is one, with its error code, such as "ERROR_USER_NOT_FOUND".
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String errorCode;

    FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
