// Stands in for Firebase Auth's FirebaseUserMetadata (com.google.firebase.auth), which the code reaches
// through FirebaseUser.q() without naming it: i() is the account's creation time in milliseconds.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long i() {
        return creationTimestamp;
    }
}
