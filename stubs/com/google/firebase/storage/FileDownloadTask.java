// Stands in for Firebase Storage's FileDownloadTask (com.google.firebase.storage): the task of a get to a
// local file. Its TaskSnapshot is the result of a finished get; the code reads nothing from it.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(TaskSnapshot result, Exception failure) {
        super(result, failure);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
