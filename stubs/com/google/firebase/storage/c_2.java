// Stands in for Firebase Storage's FileDownloadTask.TaskSnapshot under its minified name
// (com.google.firebase.storage.c_2): the result of a finished get; the code reads nothing from it.
package com.google.firebase.storage;

public class c_2 {
    c_2() {
    }
}
