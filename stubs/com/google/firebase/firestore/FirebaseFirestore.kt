// Stand-in for Cloud Firestore, which no registry here serves: documents kept in memory by their
// path, with only the members FirebaseHelper calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore {
    val documents = mutableMapOf<String, Any>()

    fun collection(path: String) = CollectionReference(this, path)
}

class CollectionReference(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference(private val db: FirebaseFirestore, private val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")

    /**
     * Keeps the object unserialized and completes at once; real Firestore serializes and completes
     * asynchronously.
     */
    fun set(data: Any): Task<Void> {
        db.documents[path] = data
        return Tasks.forResult(null)
    }
}
