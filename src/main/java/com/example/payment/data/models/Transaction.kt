/*
 * One payment, with every field as text, the amount included, as the database stores it.
 */
package com.example.payment.data.models

data class Transaction(
    val amount: String,
    val senderName: String,
    val senderVpa: String,
    val transactionId: String,
    val date: String,
    val time: String,
    val status: String,
    val source: String
)
