// Stands in for Firebase Storage's StorageTask (com.google.firebase.storage): a task whose success and
// failure listeners run on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class StorageTask<R> extends Task<R> {
    StorageTask(R result, Exception failure) {
        complete(result, failure);
    }
}
