/*
 * Writes one transaction to Firestore under the store's own path,
 * stores/{storeId}/transactions/{transactionId}. Because the transaction id is the document id,
 * syncing the same transaction again replaces the earlier copy instead of adding a second one. The
 * write does not wait for a result: success or failure only shows up in the log.
 */
package com.example.payment.data

import android.util.Log
import com.example.payment.data.models.Transaction
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class FirebaseHelper {
    private val db = Firebase.firestore
    private val COLLECTION_TRANSACTIONS = "transactions"
    private val COLLECTION_STORES = "stores"

    fun syncTransaction(transaction: Transaction, storeId: String) {
        try {
            db.collection(COLLECTION_STORES)
                .document(storeId)
                .collection(COLLECTION_TRANSACTIONS)
                .document(transaction.transactionId)
                .set(transaction)
                .addOnSuccessListener {
                    Log.d("Firebase", "Transaction synced successfully")
                }
                .addOnFailureListener { e ->
                    Log.e("Firebase", "Failed to sync transaction", e)
                }
        } catch (e: Exception) {
            // This catch only sees errors thrown while the request is built; network or permission
            // failures arrive later through the failure listener.
            Log.e("Firebase", "Firebase not initialized or configured", e)
        }
    }
}
