// Stands in for Firebase Storage's StorageTask under its minified name (com.google.firebase.storage.e0_2):
// a task whose success and failure listeners run on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class e0_2<R> extends Task<R> {
    e0_2(R result, Exception failure) {
        complete(result, failure);
    }

    public void b(OnFailureListener listener) {
        addOnFailureListener(listener);
    }

    public void c(OnSuccessListener<? super R> listener) {
        addOnSuccessListener(listener);
    }
}
