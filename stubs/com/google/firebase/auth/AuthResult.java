// Stands in for Firebase Auth's AuthResult (com.google.firebase.auth): the result of a successful
// sign-in task; the code reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
