/*
 * One listener serves two callers through an untyped activity field. The billing callbacks cast it
 * to PremiumBilling and the database callbacks cast it to SynchronizeDeviceActivity, so the
 * constructor argument must match the callbacks that will fire or the casts throw
 * ClassCastException. On user data it queues course download tasks. Both the data path and the
 * cancel path then hand control on to listenUserUpdates.
 */
package se.branefen.gpsorientering;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.firebase.database.DataSnapshot;

import java.util.Objects;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

final class DeviceSyncListener implements BillingClientStateListener, ValueEventListener {
    final Object activity;

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // Code 0 is success in the billing library, so products are queried at once; any other
        // code sets the state to 3 and reports it to the ready listener.
        if (billingResult.getResponseCode() == 0) {
            PremiumBilling.queryProducts((PremiumBilling) activity, false);
        } else {
            ((PremiumBilling) activity).connectionState = 3;
            ((PremiumBilling) activity).readyListener.onStateChanged(((PremiumBilling) activity).connectionState);
        }
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        Objects.requireNonNull(error);
        SynchronizeDeviceActivity.listenUserUpdates((SynchronizeDeviceActivity) activity);
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        SharingStore store = new SharingStore(((SynchronizeDeviceActivity) activity).getApplicationContext());
        for (DataSnapshot child : snapshot.getChildren()) {
            String code;
            if (child.child("code").exists()) {
                code = child.child("code").getValue().toString();
            } else {
                code = "";
            }

            // A task is queued only for codes the store reports as shared courses whose child key
            // is not yet in updateList; a child without a code is checked with the empty string.
            if (store.isCourseShared(code)) {
                String key = child.getKey();
                if (!store.updateList.contains(key)) {
                    ((SynchronizeDeviceActivity) activity).pendingTasks.add(new SyncTask(false, 8, store.isShared(code), false, code, ""));
                }
            }
        }

        SynchronizeDeviceActivity.listenUserUpdates((SynchronizeDeviceActivity) activity);
    }

    @Override
    public final void onBillingServiceDisconnected() {
        ((PremiumBilling) activity).connectionState = 0;
    }

    public DeviceSyncListener(Object activity) {
        this.activity = activity;
    }
}
