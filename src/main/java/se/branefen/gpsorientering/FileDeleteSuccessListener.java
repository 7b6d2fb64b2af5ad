/*
 * Reacts to a successful Firebase task in one of two roles chosen by the mode. In mode 0 the
 * target is a ClickDispatcher wrapping a FileDeleteOnServerActivity. The progress dialog is
 * closed, and for a non-private item the Database entry and local sharing index entry are removed
 * and result 219 is set. The activity finishes either way. In any other mode the value is an
 * upload snapshot and the target a CourseUploader. The local SharingStore index is updated, and
 * the uploader is finished with a null result.
 */
package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

final class FileDeleteSuccessListener extends Object implements OnSuccessListener {
    public final int mode;
    final Object target;

    @Override
    public final void onSuccess(Object o) {
        switch (mode) {
            case 0:
                // The cast only checks that the value is a Void; nothing reads it.
                Void arg = (Void) o;
                ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).progressDialog.dismiss();
                // Delete item data in Database unless private
                if (!((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).isPrivate) {
                    // Delete data in Database
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                    // Setting null removes the node
                    // users/<userId>/resources/<publishedFolder>/<idCode> in the Realtime
                    // Database.
                    ref.child("users").child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).userId).child("resources").child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).publishedFolder).child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).idCode).setValue(null);
                    // Update index with server files
                    SharingStore sharingStore = new SharingStore(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).getApplicationContext());
                    sharingStore.removeFile(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).itemType, true, ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).idCode);
                    sharingStore.save(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).getApplicationContext());
                    ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).setResult(219);
                }
                ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).finish();
                break;
            default:
                com.google.firebase.storage.UploadTask.TaskSnapshot arg0 = (com.google.firebase.storage.UploadTask.TaskSnapshot) o;
                // Private items are taken out of the private list, while public items are added to
                // the shared file list instead.
                if (((CourseUploader) target).isPrivate) {
                    // Private item: update local index
                    SharingStore sharingStore = new SharingStore(((CourseUploader) target).context);
                    sharingStore.removePrivateItem(((CourseUploader) target).itemId);
                    // An update is logged only when the uploader is marked finished. The current
                    // time in milliseconds becomes both an entry in the store's updateList and a
                    // key under users/<userId>/updated_resources holding type, subcode and code
                    // children.
                    if (((CourseUploader) target).finished) {
                        // For example, a time of 1700000000000 ms gives the key "1700000000000",
                        // used for all three children.
                        String timestamp = Long.toString(new Date().getTime());
                        sharingStore.updateList.add(timestamp);
                        // Register update in Database
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                        ref.child("users").child(((CourseUploader) target).userId).child("updated_resources").child(timestamp).child("type").setValue(((CourseUploader) target).category);
                        ref.child("users").child(((CourseUploader) target).userId).child("updated_resources").child(timestamp).child("subcode").setValue(((CourseUploader) target).resultTitle);
                        ref.child("users").child(((CourseUploader) target).userId).child("updated_resources").child(timestamp).child("code").setValue(((CourseUploader) target).itemId);
                    }
                    // Saved once, after both the removal and any updateList entry are made.
                    sharingStore.save(((CourseUploader) target).context);
                } else {
                    // Public item: add to local index
                    SharingStore sharingStore = new SharingStore(((CourseUploader) target).context);
                    sharingStore.addFile(((CourseUploader) target).type, true, ((CourseUploader) target).itemId, ((CourseUploader) target).name, ((CourseUploader) target).resultTitle);
                    sharingStore.save(((CourseUploader) target).context);
                }
                ((CourseUploader) target).finishWithResult(null);
        }
    }

    public FileDeleteSuccessListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
