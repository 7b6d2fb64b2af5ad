// Stands in for Firebase Auth's FirebaseUser (com.google.firebase.auth), with its minified members: an
// account of the FirebaseAuth stand-in, read from its store at each call.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    private JSONObject account() {
        JSONObject account = FirebaseAuth.account(uid);
        return account != null ? account : new JSONObject();
    }

    public String getUid() {
        return uid;
    }

    public String B() {
        return uid;
    }

    public boolean isAnonymous() {
        return !account().has("email");
    }

    public FirebaseApp F() {
        return FirebaseApp.getInstance();
    }

    public FirebaseUserMetadata q() {
        return new FirebaseUserMetadata(account().optLong("created"));
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().o(this);
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().updateEmail(this, email);
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.getInstance().updatePassword(this, password);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        Task<AuthResult> task = FirebaseAuth.getInstance().y(this, credential);
        return task.isSuccessful() ? Task.forResult(null) : Task.forException(task.getException());
    }
}
