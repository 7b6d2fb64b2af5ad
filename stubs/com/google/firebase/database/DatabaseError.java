// Stands in for Firebase Realtime Database's DatabaseError (com.google.firebase.database). The local
// tree has no access rules, so no read is ever cancelled with one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
