/*
 * Serves as two unrelated callbacks, chosen by how it is built. As a u_2 it gathers billing
 * results into PremiumBilling in two rounds, then reports a connectionState to readyListener. As a
 * database listener in mode 1 it syncs LivetrackActivity's remote names and runners from a
 * snapshot, and in any other mode it finishes a login on the UserAccountActivity reached through a
 * UserLoginCompleteListener. The stored object must match the mode used.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.List;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

final class ObjectCallback implements com.android.billingclient.api.u_2, ValueEventListener {

    public final int mode;
    final Object dialog;

    public ObjectCallback(Object obj, int value) {
        mode = value;
        dialog = obj;
    }

    @Override
    public final void a(com.android.billingclient.api.n_2 result, List productDetailsList) {
        // Any result other than 0 sets connectionState 3, whether it comes from the first round or
        // the second.
        if (result.b() == 0) {
            // A null productDetails marks the first round; the list is stored and queryProducts
            // runs again with true, so the second callback takes the append branch.
            if (((PremiumBilling)dialog).productDetails == null) { // First result, store it and query again
                ((PremiumBilling)dialog).productDetails = productDetailsList;
                PremiumBilling.queryProducts((PremiumBilling)dialog, true);
            }
            else { // Further result, append it
               for (Object obj : productDetailsList) {
                   ((PremiumBilling)dialog).productDetails.add((com.android.billingclient.api.t_2)obj);
               }
               ((PremiumBilling)dialog).connectionState = 2;
               ((PremiumBilling)dialog).readyListener.onStateChanged(((PremiumBilling)dialog).connectionState);
            }
        }
        else { // Get product details failed
           ((PremiumBilling)dialog).connectionState = 3;
           ((PremiumBilling)dialog).readyListener.onStateChanged(((PremiumBilling)dialog).connectionState);
        }
    }

    @Override
    public final void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        String uName;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        switch (mode) {
        case 1: // Livetrack takes snapshot of track map, add users
            Iterable<com.google.firebase.database.DataSnapshot> snapshots = dataSnapshot.getChildren();
            ((LivetrackActivity)dialog).remoteNames.clear();
            for(com.google.firebase.database.DataSnapshot snapshot : snapshots){
                String key = snapshot.getKey();
                String coded = snapshot.getValue().toString();
                ((LivetrackActivity)dialog).remoteNames.put(key, coded);
                // New runners are added only while addLiveUsers is set and fewer than 10 are
                // tracked, so this path never grows runners past 10; keys already present keep
                // their settings.
                if (((LivetrackActivity)dialog).addLiveUsers && (((LivetrackActivity)dialog).runners.size() < 10)) {
                    if (!((LivetrackActivity)dialog).runners.containsKey(key)) {   // Add user and flags
                    MapSettings md = new MapSettings();
                    // Each new runner gets its own listener and the first free lap count, with the
                    // key as its name and the stored value as its code.
                    md.map = LivetrackActivity.listenForRunner((LivetrackActivity)dialog, key);
                    md.lapCount = LivetrackActivity.firstFreeLapCount((LivetrackActivity)dialog);
                    md.courseName = key;
                    md.courseCode = coded;
                        ((LivetrackActivity)dialog).runners.put(key, md);
                        }
                    }
                }
            break;
        // Store user name and close the account view
        default:
            // The name child is read from the snapshot and stored with the email already held by
            // the activity.
            uName = dataSnapshot.child("name").getValue().toString();
            preferences = PreferenceManager.getDefaultSharedPreferences(((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).getApplicationContext());
            editor = preferences.edit();
            editor.putString("user_email", ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).userEmail);
            editor.putString("username", uName);
            editor.commit();
            ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).hideProgress();
            Toast.makeText(((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).getApplicationContext(), ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).getString(R.string.welcome) + " " + uName, Toast.LENGTH_LONG).show();
            ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).setResult(219);                                                 
            ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).finish();
            break;
        }
    }

    @Override
    public final void onCancelled(DatabaseError result) {
        // Livetrack failures are ignored, a failed login read only hides the progress
        if (mode != 1) {
            ((UserAccountActivity)((UserLoginCompleteListener)dialog).owner.target).hideProgress();
        }
    }
}
