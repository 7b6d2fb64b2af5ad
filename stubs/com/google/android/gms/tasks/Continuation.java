// Stands in for Play services' Continuation (com.google.android.gms.tasks): what Task.continueWith runs.
package com.google.android.gms.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
