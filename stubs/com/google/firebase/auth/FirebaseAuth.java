// Stands in for Firebase Auth's FirebaseAuth (com.google.firebase.auth), with its minified members: local
// accounts kept in auth.json in the stand-ins' store folder (com.google.firebase.LocalStore), passwords as
// salted SHA-256. Anonymous sign-in gives a new uid; email accounts are created and signed in with their
// password; failures carry Firebase's error codes. Password reset mails are recorded there, not sent.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.LocalStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;

public class FirebaseAuth {
    private static final String FILE = "auth.json";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The app is ignored here, so every app gets the one shared instance; Firebase returns the
     * instance bound to the given app.
     */
    public static FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    private static JSONObject data() {
        return LocalStore.load(FILE);
    }

    private static JSONObject users() {
        JSONObject users = data().optJSONObject("users");
        return users != null ? users : LocalStore.put(data(), "users", new JSONObject()).optJSONObject("users");
    }

    /** The saved account of the uid, or null. */
    static JSONObject account(String uid) {
        synchronized (INSTANCE) {
            return users().optJSONObject(uid);
        }
    }

    private static void save() {
        LocalStore.save(FILE, data());
    }

    private static String uidOf(String email) {
        JSONObject users = users();
        for (Iterator<String> uids = users.keys(); uids.hasNext(); ) {
            String uid = uids.next();
            if (email.equalsIgnoreCase(users.optJSONObject(uid).optString("email"))) return uid;
        }
        return null;
    }

    private static String hash(String uid, String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Task<T> fail(String code, String message) {
        return Task.forException(new FirebaseAuthException(code, message));
    }

    private static FirebaseAuthException badEmail(String email) {
        return email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()
                ? new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.") : null;
    }

    private static FirebaseAuthException weakPassword(String password) {
        return password == null || password.length() < 6
                ? new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.") : null;
    }

    /** The error that signing in with the email and password gives, or null. */
    private static FirebaseAuthException checkPassword(String email, String password) {
        FirebaseAuthException invalid = badEmail(email);
        if (invalid != null) return invalid;
        String uid = uidOf(email);
        if (uid == null) {
            return new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!hash(uid, password).equals(account(uid).optString("password"))) {
            return new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        return null;
    }

    /** The error that giving the account this email and password gives, or null. */
    private static FirebaseAuthException checkNew(String email, String password) {
        FirebaseAuthException invalid = badEmail(email);
        if (invalid != null) return invalid;
        if (uidOf(email) != null) {
            return new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        return weakPassword(password);
    }

    private static Task<AuthResult> signIn(String uid) {
        LocalStore.put(data(), "current", uid);
        save();
        return Task.forResult(new AuthResult());
    }

    public synchronized FirebaseUser getCurrentUser() {
        String uid = data().optString("current", null);
        return uid != null && account(uid) != null ? new FirebaseUser(uid) : null;
    }

    public FirebaseUser e() {
        return getCurrentUser();
    }

    /** A new account with a new uid, created now. */
    private static String newAccount() {
        StringBuilder uid = new StringBuilder();
        SecureRandom random = new SecureRandom();
        while (uid.length() < 28) {
            uid.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(62)));
        }
        LocalStore.put(users(), uid.toString(), LocalStore.put(new JSONObject(), "created", System.currentTimeMillis()));
        return uid.toString();
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        FirebaseUser current = getCurrentUser();
        return current != null && current.isAnonymous() ? Task.forResult(new AuthResult()) : signIn(newAccount());
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseAuthException error = checkPassword(email, password);
        return error != null ? Task.forException(error) : signIn(uidOf(email));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseAuthException error = checkNew(email, password);
        if (error != null) return Task.forException(error);
        String uid = newAccount();
        LocalStore.put(account(uid), "email", email);
        LocalStore.put(account(uid), "password", hash(uid, password));
        return signIn(uid);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || uidOf(email) == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        JSONArray mails = data().optJSONArray("password_reset_mails");
        if (mails == null) mails = LocalStore.put(data(), "password_reset_mails", new JSONArray()).optJSONArray("password_reset_mails");
        JSONObject mail = new JSONObject();
        LocalStore.put(mail, "to", email);
        LocalStore.put(mail, "time", System.currentTimeMillis());
        mails.put(mail);
        save();
        return Task.forResult(null);
    }

    public synchronized void signOut() {
        data().remove("current");
        save();
    }

    /** Deletes the user's account, and signs out when it is the current user. */
    public synchronized Task<Void> o(FirebaseUser user) {
        // This stub does not require a recent sign-in; Firebase fails deleting an account whose
        // last sign-in is too old with ERROR_REQUIRES_RECENT_LOGIN.
        if (account(user.getUid()) == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        users().remove(user.getUid());
        if (user.getUid().equals(data().optString("current"))) data().remove("current");
        save();
        return Task.forResult(null);
    }

    /** Re-authenticates the user with an email credential. */
    public synchronized Task<AuthResult> y(FirebaseUser user, AuthCredential credential) {
        FirebaseAuthException error = checkPassword(credential.email, credential.password);
        if (error == null && !user.getUid().equals(uidOf(credential.email))) {
            error = new FirebaseAuthException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.");
        }
        return error != null ? Task.forException(error) : Task.forResult(new AuthResult());
    }

    /** Links an email credential to the user (an anonymous one), which keeps its uid. */
    public synchronized Task<AuthResult> p(FirebaseUser user, AuthCredential credential) {
        JSONObject account = account(user.getUid());
        if (account == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        if (account.has("email")) return fail("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
        FirebaseAuthException error = checkNew(credential.email, credential.password);
        if (error != null) return Task.forException(error);
        LocalStore.put(account, "email", credential.email);
        LocalStore.put(account, "password", hash(user.getUid(), credential.password));
        save();
        return Task.forResult(new AuthResult());
    }

    synchronized Task<Void> updateEmail(FirebaseUser user, String email) {
        JSONObject account = account(user.getUid());
        // This stub does not require a recent sign-in; Firebase can fail an email change with
        // ERROR_REQUIRES_RECENT_LOGIN when the user's last sign-in is too old.
        if (account == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        FirebaseAuthException invalid = badEmail(email);
        if (invalid != null) return Task.forException(invalid);
        String owner = uidOf(email);
        if (owner != null && !owner.equals(user.getUid())) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        LocalStore.put(account, "email", email);
        save();
        return Task.forResult(null);
    }

    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        JSONObject account = account(user.getUid());
        // This stub does not require a recent sign-in; Firebase can fail a password change with
        // ERROR_REQUIRES_RECENT_LOGIN when the user's last sign-in is too old.
        if (account == null) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        FirebaseAuthException weak = weakPassword(password);
        if (weak != null) return Task.forException(weak);
        LocalStore.put(account, "password", hash(user.getUid(), password));
        save();
        return Task.forResult(null);
    }
}
