/*
 * Reacts to a failed Firebase task in one of two roles chosen by the mode. In mode 0 the target is
 * a ClickDispatcher whose own target is a FileDeleteOnServerActivity. The progress dialog is
 * closed. For a non-private item, a missing file still clears its Database entry and local index,
 * while other errors show a toast. The activity then finishes in every case. In any other mode the
 * target is a CloudFileDownloader, which gets an error message and is cleaned up with false.
 */
package se.branefen.gpsorientering;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageException;

final class FileDeleteFailureListener implements OnFailureListener {
    public final int mode;
    final Object target;

    public FileDeleteFailureListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (mode) {
            case 0:
                // Uh-oh, an error occurred!
                ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).progressDialog.dismiss();
                if (!((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).isPrivate) {
                    // Reading the error code needs the StorageException cast; the code separates a
                    // missing object from every other failure.
                    int errorCode = ((StorageException) exception).getErrorCode();
                    // A file already gone from Storage is handled like a successful delete. The
                    // node users/<userId>/resources/<publishedFolder>/<idCode> is set to null, the
                    // item leaves the local sharing index, and result 219 is set.
                    if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        // File not in Storage. If only metadata left of the item, should just be deleted
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                        ref.child("users").child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).userId).child("resources").child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).publishedFolder).child(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).idCode).setValue(null);
                        SharingStore sharingStore = new SharingStore(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).getApplicationContext());
                        sharingStore.removeFile(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).itemType, true, ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).idCode);
                        sharingStore.save(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).getApplicationContext());
                        ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).setResult(219);
                    } else {
                        String msg = exception.getMessage();
                        Toast.makeText(((FileDeleteOnServerActivity) ((ClickDispatcher) target).target), ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).getString(R.string.failed_to_delete_data) + "\n" + msg, Toast.LENGTH_SHORT).show();
                    }
                }
                ((FileDeleteOnServerActivity) ((ClickDispatcher) target).target).finish();
                break;
            default:
                // Handle any errors
                if (((StorageException) exception).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                    ((CloudFileDownloader) target).errorMessage = ((CloudFileDownloader) target).context.getString(R.string.file_not_found) + "  " + ((CloudFileDownloader) target).context.getString(R.string.code) + ": " + ((CloudFileDownloader) target).mapName;
                } else {
                    ((CloudFileDownloader) target).errorMessage = exception.getMessage();
                }
                // Reports failure with false only after errorMessage is set on either branch, so
                // the message is in place before cleanup runs.
                CloudFileDownloader.cleanupAndNotify((CloudFileDownloader) target, false);
        }
    }
}
