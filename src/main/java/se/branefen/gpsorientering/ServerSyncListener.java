/*
 * One listener serves three roles through an untyped activity field chosen by the caller:
 * purchases callback on a PremiumBilling, server status reader when mode is 1, and, for any other
 * mode, reader of pending transfer entries on a SynchronizeDeviceActivity. In mode 1 the
 * snapshot's server_version and server_maintenance go to NetworkUtils. In the other modes each
 * child becomes a SyncTask, and startTransfers runs after all of them are queued. It also runs
 * after a cancelled read, so the transfer step still follows.
 */
package se.branefen.gpsorientering;

import com.android.billingclient.api.n_2;
import com.google.firebase.database.DataSnapshot;

import java.util.List;
import java.util.Objects;

import app.mapimport.NetworkUtils;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

final class ServerSyncListener implements com.android.billingclient.api.w_2, ValueEventListener {
    public final int mode;
    final Object activity;

    @Override
    public final void a(n_2 billingResult, List list) {
        Objects.requireNonNull(billingResult);
        // A nonzero code or a null list is ignored; of the listed purchases only those whose e()
        // is false go to handlePurchases.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (com.android.billingclient.api.v_2 purchase : (List<com.android.billingclient.api.v_2>) list) {
                if (!purchase.e()) {
                    PremiumBilling.handlePurchases((PremiumBilling) activity, purchase);
                }
            }
        }
    }

    @Override
    public final void onCancelled(DatabaseError result) {
        switch (mode) {
            case 1:
                Objects.requireNonNull(result);
                return;
            default:
                Objects.requireNonNull(result);
                SynchronizeDeviceActivity.startTransfers((SynchronizeDeviceActivity) activity);
                return;
        }
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        switch (mode) {
            case 1:
                // The version must be present and numeric: a missing child gives a null value
                // whose toString throws, and non-numeric text makes parseInt throw.
                int serverVersion = Integer.parseInt(snapshot.child("server_version").getValue().toString());
                Boolean maintenance = (Boolean) snapshot.child("server_maintenance").getValue();
                NetworkUtils.setServerVersion(serverVersion);
                // When the flag is absent, setServerMaintenance is not called at all.
                if (maintenance != null) {
                    NetworkUtils.setServerMaintenance(maintenance);
                }
                return;
            default:
                for (DataSnapshot child : snapshot.getChildren()) {
                    SharingStore store = new SharingStore(((SynchronizeDeviceActivity) activity).getApplicationContext());
                    String type = child.child("type").getValue().toString();
                    int taskType;
                    // Maps the entry type to a task type: course 8, map 4, result 12, anything
                    // else -1.
                    if (type.equals("course")) {
                        taskType = 8;
                    } else if (type.equals("map")) {
                        taskType = 4;
                    } else if (type.equals("result")) {
                        taskType = 12;
                    } else {
                        taskType = -1;
                    }

                    String subcode;
                    if (child.child("subcode").exists()) {
                        subcode = child.child("subcode").getValue().toString();
                    } else {
                        subcode = "";
                    }

                    String code;
                    if (child.child("code").exists()) {
                        code = child.child("code").getValue().toString();
                    } else {
                        code = "";
                    }

                    String key = child.getKey();
                    // Skips entries whose key is already in updateList or that have no code; a
                    // missing subcode becomes the empty string.
                    if (!store.updateList.contains(key) && !code.equals("")) {
                        ((SynchronizeDeviceActivity) activity).addTask(new SyncTask(true, taskType, false, false, code, subcode));
                    }
                }

                SynchronizeDeviceActivity.startTransfers((SynchronizeDeviceActivity) activity);
        }
    }

    public ServerSyncListener(Object activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
