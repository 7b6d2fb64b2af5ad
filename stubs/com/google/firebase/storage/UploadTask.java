// Stands in for Firebase Storage's UploadTask (com.google.firebase.storage): the task of a put of a local
// file. Its TaskSnapshot is the result of a finished put; the code reads nothing from it.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(TaskSnapshot result, Exception failure) {
        super(result, failure);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
