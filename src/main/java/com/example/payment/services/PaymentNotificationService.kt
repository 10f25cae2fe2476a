/*
 * Turns incoming-payment notifications from other apps into stored transactions. The listener
 * joins a notification's title, text, big text and ticker into one lowercase string and sends it
 * on only when it holds both an incoming-money phrase and a currency marker. The amount, sender
 * name and a 12-digit reference are then pulled out with regexes. The record is inserted locally,
 * and only a successful insert leads on to sync, speech, webhook and a received broadcast. A
 * failed insert gets a duplicate broadcast instead.
 */
package com.example.payment.services

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.example.payment.data.DatabaseHelper
import com.example.payment.data.FirebaseHelper
import com.example.payment.data.PreferencesHelper
import com.example.payment.data.models.Transaction
import com.example.payment.utils.VoiceHelper
import com.example.payment.utils.WebhookHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class PaymentNotificationService : NotificationListenerService() {

    /**
     * Null until onCreate builds them, so every use goes through a safe call.
     */
    private var voiceHelper: VoiceHelper? = null
    private var firebaseHelper: FirebaseHelper? = null
    private var webhookHelper: WebhookHelper? = null

    /**
     * Membership here matters only for the "paid you" phrase; the other keywords count for any
     * app's notification.
     */
    private val supportedApps = listOf(
        "com.google.android.apps.nbu.paisa.user",
        "com.google.android.apps.nbu.paisa.merchant",
        "com.phonepe.app",
        "com.phonepe.app.business",
        "net.one97.paytm",
        "com.paytm.business",
        "in.org.npci.upiapp", // BHIM
        "com.bharatpe.app",
        "com.dream11.mumbai.paisa.merchant"
    )

    override fun onCreate() {
        super.onCreate()
        voiceHelper = VoiceHelper(this)
        firebaseHelper = FirebaseHelper()
        webhookHelper = WebhookHelper(this)
    }

    override fun onDestroy() {
        voiceHelper?.shutdown()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        if (sbn == null) return

        val packageName = sbn.packageName ?: return
        val isPaymentApp = supportedApps.contains(packageName)
        
        val notification = sbn.notification
        val extras = notification.extras
        
        // Let's grab all extra texts to search for payment keywords
        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString() ?: ""
        // Missing extras become empty strings, so the join below never contains "null".
        val text = extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() ?: ""
        val bigText = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
        val tickerText = notification.tickerText?.toString() ?: ""

        // Lowercasing is required because the sender regexes in processPaymentNotification match
        // only lowercase letters.
        val fullText = "$title $text $bigText $tickerText".lowercase(Locale.getDefault())
        Log.d("Notify", "Received notification from $packageName: $fullText")

        // Simple heuristic for successful incoming payment
        val isIncomingMoney = fullText.contains("received") || 
                              fullText.contains("credited") || 
                              fullText.contains("payment of") ||
                              (isPaymentApp && fullText.contains("paid you"))
        
        // Finds the rupee sign, or "rs"/"inr" starting at a word boundary; it only gates the call,
        // and the amount itself is parsed later.
        val containsMoney = Pattern.compile("₹|\\b(rs|inr)").matcher(fullText).find()

        // If it's an incoming payment and contains money terms, parse it
        if (isIncomingMoney && containsMoney) {
            // The post time is used only to build the fallback transaction ID.
            processPaymentNotification(fullText, notification.`when`)
        }
    }

    private fun processPaymentNotification(text: String, postedAt: Long) {
        // Regex to find amount: e.g. "received ₹100.00", "received Rs. 100", "Rs.100"
        val amountRegex = Pattern.compile("(?:₹|\\brs\\.?|\\binr)\\s*(\\d[\\d,]*(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE)
        val amountMatcher = amountRegex.matcher(text)
        // Without an amount nothing is stored or announced.
        if (!amountMatcher.find()) return
        // For "received rs. 1,250.50 from abc stores on upi", group 1 is "1,250.50", which is
        // stored as "1250.50".
        val amount = amountMatcher.group(1).replace(",", "")

        // Try to extract sender name: "from John Doe", "by John"
        var senderName = "Customer"
        // The lazy capture stops at " on", " using", " rs", any non-letter or the end, so the
        // example above gives "abc stores", shown as "Abc Stores".
        val fromRegex = Pattern.compile("from\\s+([a-z\\s]+?)(?:\\s+(?:on|using|rs)\\b|[^a-z\\s]|$)")
        val fromMatcher = fromRegex.matcher(text)
        if (fromMatcher.find()) {
            val name = fromMatcher.group(1)?.trim() ?: ""
            // A bare "upi" after "from" is not taken as a name, and "Customer" is kept.
            if (name.isNotBlank() && name != "upi") {
                // Capitalize each word
                senderName = name.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
            }
        } else {
            // Tried only when no "from" match exists, and it runs greedily to the first
            // non-letter.
            val byRegex = Pattern.compile("by\\s+([a-z\\s]+)")
            val byMatcher = byRegex.matcher(text)
            if (byMatcher.find()) {
                val name = byMatcher.group(1)?.trim() ?: ""
                if (name.isNotBlank()) {
                    senderName = name.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
                }
            }
        }

        // Try to extract transaction ID or UTR from notification (12 digit number)
        var transactionId = "TXN$postedAt"
        // Takes the first standalone 12-digit run. If none is found, the ID stays "TXN" plus the
        // notification time in milliseconds.
        val utrRegex = Pattern.compile("\\b(\\d{12})\\b")
        val utrMatcher = utrRegex.matcher(text)
        if (utrMatcher.find()) {
            transactionId = utrMatcher.group(1) ?: transactionId
        }

        // Create transaction model
        val dateString = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        val timeString = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date())

        val transaction = Transaction(
            amount = amount,
            senderName = senderName,
            senderVpa = "Unknown UPI",
            transactionId = transactionId,
            date = dateString,
            time = timeString,
            status = "SUCCESS",
            source = "Auto Detect"
        )

        val dbHelper = DatabaseHelper(this)
        // A false result is treated as a duplicate and skips every side effect below.
        val inserted = dbHelper.insertTransaction(transaction)
        
        if (inserted) {
            val preferencesHelper = PreferencesHelper(this)
            val storeInfo = preferencesHelper.getStoreDetails()
            if (storeInfo != null) {
                // Sync runs only once store details exist, keyed by the UPI ID with dots changed
                // to underscores.
                firebaseHelper?.syncTransaction(transaction, storeInfo.upiId.replace(".", "_"))
            }
            
            // Voice Speech
            val speakMsg = "Smart POS par $amount rupaye prapt hue"
            // Speech depends on the user's sound preference; the webhook and broadcast do not.
            if (preferencesHelper.isPaymentSoundEnabled) voiceHelper?.speak(speakMsg)

            // Webhook
            webhookHelper?.sendWebhook(transaction)

            // Broadcast the received payment within this app
            val intent = Intent("com.example.payment.PAYMENT_RECEIVED")
            // This resolves to the service's own package name, not the notifying app's, so the
            // broadcast stays within this app.
            intent.setPackage(packageName)
            intent.putExtra("amount", amount)
            intent.putExtra("senderName", senderName)
            intent.putExtra("transactionId", transactionId)
            sendBroadcast(intent)
        } else {
            val intent = Intent("com.example.payment.PAYMENT_DUPLICATE")
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }
}
