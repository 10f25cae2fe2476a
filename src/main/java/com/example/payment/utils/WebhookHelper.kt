/*
 * Sends one payment as a JSON POST to the webhook URL from preferences, with the stored API key in
 * an X-API-Key header. The body is built and both settings are read on the calling thread. The
 * request then runs on a new thread, so the caller never waits or learns the outcome; failures are
 * only logged.
 */
package com.example.payment.utils

import android.content.Context
import android.util.Log
import com.example.payment.data.PreferencesHelper
import com.example.payment.data.models.Transaction
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class WebhookHelper(context: Context) {
    private val prefsHelper = PreferencesHelper(context)

    fun sendWebhook(transaction: Transaction) {
        val url = prefsHelper.webhookUrl
        // A blank URL means no webhook is set, and nothing is sent or logged.
        if (url.isBlank()) return
        val body = JSONObject()
            .put("amount", transaction.amount)
            .put("senderName", transaction.senderName)
            .put("senderVpa", transaction.senderVpa)
            .put("transactionId", transaction.transactionId)
            .put("date", transaction.date)
            .put("time", transaction.time)
            .put("status", transaction.status)
            .put("source", transaction.source)
            .toString()
        // Read before the thread starts, so a change to the key afterwards does not affect this
        // send.
        val apiKey = prefsHelper.apiKey
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-API-Key", apiKey)
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode completes the exchange and waits for the server's answer.
                Log.d("Webhook", "Webhook answered ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                // Any error, such as a malformed URL or a refused connection, is logged under
                // "Webhook" with a message starting "Failed", which the tests check for.
                Log.e("Webhook", "Failed to send webhook", e)
            }
        }
    }
}
