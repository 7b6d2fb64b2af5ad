package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.List;

import listeners.MapInfo;
import listeners.PurchaseResult;

final class ObjectCallback implements com.android.billingclient.api.u_2, MapInfo {

    public final int mode;
    final Object dialog;

    public ObjectCallback(Object obj, int value) {
        mode = value;
        dialog = obj;
    }

    @Override
    public final void a(com.android.billingclient.api.n_2 result, List productDetailsList) {
        if (result.b() == 0) {
            if (((BillingManager)dialog).productDetails == null) { // First result, store it and query again
                ((BillingManager)dialog).productDetails = productDetailsList;
                BillingManager.queryProducts((BillingManager)dialog, true);
            }
            else { // Further result, append it
               for (Object obj : productDetailsList) {
                   ((BillingManager)dialog).productDetails.add((com.android.billingclient.api.t_2)obj);
               }
               ((BillingManager)dialog).connectionState = 2;
               ((BillingManager)dialog).readyListener.onConnectionStateChanged(((BillingManager)dialog).connectionState);
            }
        }
        else { // Get product details failed
           ((BillingManager)dialog).connectionState = 3;
           ((BillingManager)dialog).readyListener.onConnectionStateChanged(((BillingManager)dialog).connectionState);
        }
    }

    @Override
    public final void handleSnapshot(com.google.firebase.database.c_2 dataSnapshot) {
        String uName;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        switch (mode) {
        case 1: // Livetrack takes snapshot of track map, add users
            Iterable<com.google.firebase.database.c_2> snapshots = dataSnapshot.d();
            ((LivetrackActivity)dialog).liveUserCodes.clear();
            for(com.google.firebase.database.c_2 snapshot : snapshots){
                String key = snapshot.e();
                String coded = snapshot.g().toString();
                ((LivetrackActivity)dialog).liveUserCodes.put(key, coded);
                if (((LivetrackActivity)dialog).addLiveUsers && (((LivetrackActivity)dialog).liveUsers.size() < 10)) {
                    if (!((LivetrackActivity)dialog).liveUsers.containsKey(key)) {   // Add user and flags
                    MapSettings md = new MapSettings();
                    md.map = LivetrackActivity.liveIconPosition((LivetrackActivity)dialog, key);
                    md.lapCount = LivetrackActivity.distanceBar((LivetrackActivity)dialog);
                    md.courseName = key;
                    md.courseCode = coded;
                        ((LivetrackActivity)dialog).liveUsers.put(key, md);
                        }
                    }
                }
            break;
        // Store user name and close the account view
        default:
            uName = dataSnapshot.b("name").g().toString();
            preferences = PreferenceManager.getDefaultSharedPreferences(((UserAccountActivity)((AccountTaskListener)dialog).owner.target).getApplicationContext());
            editor = preferences.edit();
            editor.putString("user_email", ((UserAccountActivity)((AccountTaskListener)dialog).owner.target).userEmail);
            editor.putString("username", uName);
            editor.commit();
            ((UserAccountActivity)((AccountTaskListener)dialog).owner.target).hideProgress();
            Toast.makeText(((UserAccountActivity)((AccountTaskListener)dialog).owner.target).getApplicationContext(), ((UserAccountActivity)((AccountTaskListener)dialog).owner.target).getString(R.string.welcome) + " " + uName, Toast.LENGTH_LONG).show();
            ((UserAccountActivity)((AccountTaskListener)dialog).owner.target).setResult(219);                                                 
            ((UserAccountActivity)((AccountTaskListener)dialog).owner.target).finish();
            break;
        }
    }

    @Override
    public final void handleFailure(PurchaseResult result) {
        // Failures are ignored
    }
}
