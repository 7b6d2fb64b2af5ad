/*
 * Handles a successful task by casting its result to a Uri, preparing the owner's upload, and then
 * branching. Private items, and items already marked as shared in SharingStore, go on to
 * buildFileList. Any other item is registered as shared by this user, and the owner is finished
 * with a null result. Type 8 writes the display name under downloaded_courses and type 4 under
 * downloaded_maps; types 8, 4 and 12 are added to SharingStore and saved; any other type is only
 * finished.
 */
package se.branefen.gpsorientering;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

final class DownloadSuccessListener implements OnSuccessListener {

    final CourseUploader owner;

    DownloadSuccessListener(CourseUploader owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Object result) {
        Uri downloadUrl = (Uri)result;
        owner.prepareUpload();
        // Private items and items already shared by this user go straight
        // to building the file list
        SharingStore sharedStore = new SharingStore(owner.context);
        // Both this branch and the next call buildFileList and skip the registration below.
        if(owner.isPrivate) {
            CourseUploader.buildFileList(owner);
        } else if(sharedStore.isShared(owner.itemId)) {
            CourseUploader.buildFileList(owner);
        }
        else {
            // Register the item as shared by this user
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // The type codes map to database lists: 8 to downloaded_courses and 4 to
            // downloaded_maps; 12 is recorded only in the local SharingStore.
            switch(owner.type) {
                case 8: {
                    ref.child("users").
                            child(owner.userId).
                            child("resources").
                            child("downloaded_courses").
                            child(owner.itemId).
                            setValue(owner.displayName);
                    sharedStore.addFile(owner.type,false, owner.itemId,
                            owner.name, owner.resultTitle);
                    // The store is saved right after addFile, so the item counts as shared on the
                    // next check.
                    sharedStore.save(owner.context);
                    break;
                }
                case 4: {
                    ref.child("users").
                            child(owner.userId).
                            child("resources").
                            child("downloaded_maps").
                            child(owner.itemId).
                            setValue(owner.displayName);
                    sharedStore.addFile(owner.type,false, owner.itemId,
                            owner.name, owner.resultTitle);
                    sharedStore.save(owner.context);
                    break;
                }
                case 12: {
                    sharedStore.addFile(owner.type,false, owner.itemId,
                            owner.name, owner.resultTitle);
                    sharedStore.save(owner.context);
                    break;
                }
            }
            // Runs after the switch for every type, including values with no case.
            owner.finishWithResult(null);
        }
    }

}
