// Stands in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): the one default app that the
// Firebase stand-ins serve; their data lives in LocalStore's folder.
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
