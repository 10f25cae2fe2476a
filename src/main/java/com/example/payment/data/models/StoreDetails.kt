/*
 * Store profile entered at setup; logoUri is null when no logo was chosen.
 */
package com.example.payment.data.models

data class StoreDetails(
    val name: String,
    val upiId: String,
    val phone: String,
    val address: String,
    val logoUri: String?
)
