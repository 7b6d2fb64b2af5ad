/*
 * Handles a dialog button press on CalibrateMapActivity, choosing the action by the mode fixed at
 * construction. Mode 0 removes the map. Without a network it shows a toast and closes the
 * activity. If removal from the server is pending, it hands off to FileDeleteOnServerActivity.
 * Otherwise it clears the signed-in user's downloaded-map entry in Firebase, drops the map from
 * the SharingStore cache and deletes the local files. Any other mode shows a cancellable spinner
 * and starts a CourseUploader, reading and writing the activity's fields directly.
 */
package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import app.mapimport.NetworkUtils;

final class MapActionClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 selects removal; every other value falls to the upload branch.
     */
    public final int mode;
    final CalibrateMapActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                // The check comes before both removal paths, so even a purely local removal is
                // refused while offline.
                if (!NetworkUtils.isNetworkAvailable()) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else if (activity.removeFromServerPending) {
                    // Remove map from server
                    Intent intent = new Intent(this.activity, FileDeleteOnServerActivity.class);
                    Bundle extras = new Bundle();
                    // Item type 4 is the same value given to removeFile and to the uploader below.
                    extras.putInt("itemtype", 4);
                    extras.putString("idcode", activity.mapCalibration.getMapId());
                    extras.putString("subfolder", "");
                    extras.putBoolean("prompt_user", false);
                    intent.putExtras(extras);
                    // The outcome comes back to the activity's onActivityResult under request code
                    // 50.
                    activity.startActivityForResult(intent, 50);
                } else {
                    // Remove locally
                    // Remove from any downloaded maps in database
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // With no signed-in user the database step is skipped, but the cache and files
                    // are still removed.
                    if (user != null) {
                        database.getReference().child("users").child(user.getUid())
                                .child("resources").child("downloaded_maps").
                                child(activity.mapCalibration.getMapId()).setValue(null);
                    }

                    // Remove from app map cache
                    SharingStore store = new SharingStore(activity.getApplicationContext());
                    store.removeFile(4, false, activity.mapCalibration.getMapId());
                    store.save(activity.getApplicationContext());

                    // Remove local map files
                    activity.deleteMapFiles();
                }
            break;
            default:
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                activity.progressDialog.setMessage(activity.getString(R.string.uploading_map));
                activity.progressDialog.setOnCancelListener(activity.cancelListener);
                activity.progressDialog.show();
                // Perform the upload action
                String mapName = activity.mapName;
                CourseUploader uploader = new CourseUploader();
                uploader.start(activity, activity, false, 4, mapName, activity.mapCalibration.getMapId(), "");
            break;
        }
    }

    public MapActionClickListener(CalibrateMapActivity calibrateMapActivity, int i) {
         mode = i;
         activity = calibrateMapActivity;
    }
}
