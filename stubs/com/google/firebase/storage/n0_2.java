// Stands in for Firebase Storage's UploadTask.TaskSnapshot under its minified name
// (com.google.firebase.storage.n0_2): the result of a finished put; the code reads nothing from it.
package com.google.firebase.storage;

public class n0_2 {
    n0_2() {
    }
}
