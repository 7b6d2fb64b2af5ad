/*
 * Runs when a cloud storage file download succeeds: it decrypts and extracts the downloaded file
 * for the owner's current map name, then passes the outcome to cleanupAndNotify.
 */
package se.branefen.gpsorientering;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

final class FirebaseUploadSuccessListener implements OnSuccessListener {
    final CloudFileDownloader owner;
    final File file;

    @Override
    public final void onSuccess(Object taskSnapshot) {
        com.google.firebase.storage.FileDownloadTask.TaskSnapshot ts = (com.google.firebase.storage.FileDownloadTask.TaskSnapshot) taskSnapshot;
        boolean success = CloudFileDownloader.decryptAndExtract(owner,owner.mapName,file);
        CloudFileDownloader.cleanupAndNotify(owner,success);
    }

    FirebaseUploadSuccessListener(CloudFileDownloader owner, File file) {
        this.owner = owner;
        this.file = file;
    }
}
