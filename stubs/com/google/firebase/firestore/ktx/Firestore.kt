// Stand-in for Cloud Firestore's Kotlin entry point: one in-memory instance per process.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

private val instance = FirebaseFirestore()

/**
 * Works without FirebaseApp initialization, unlike real Firestore.
 */
val Firebase.firestore: FirebaseFirestore get() = instance
