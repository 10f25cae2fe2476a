/*
 * Drives the real MainActivity, its Compose screens and PaymentNotificationService under
 * Robolectric. It then checks what ends up in preferences, SQLite, Firebase.firestore documents,
 * toasts, speech, broadcasts and a local HTTP server. Helpers seed state: launch saves a store
 * unless told not to, and post creates the service and feeds it notifications. The view model
 * factory's static is cleared before each test and every launch is closed after it, so each test
 * works against its own Application.
 */
package com.example.payment

import android.app.*
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.*
import com.example.payment.data.*
import com.example.payment.data.models.*
import com.example.payment.services.PaymentNotificationService
import com.example.payment.viewmodel.MainViewModel
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    // An empty rule, because each test launches the activity itself through ActivityScenario.
    @get:Rule
    val compose = createEmptyComposeRule()
    // These are getters, so each use picks up the current test's Application and the current day.
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = PreferencesHelper(app)
    private val today get() = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
    private val upiApp = "com.phonepe.app"
    private var scenario: ActivityScenario<MainActivity>? = null

    // Fixes the VPA, time, status and source; note that the id comes first here but fourth in
    // Transaction.
    private fun tx(id: String, amount: String, date: String, sender: String) =
        Transaction(amount, sender, "Unknown UPI", id, date, "10:00 AM", "SUCCESS", "Manual")

    // The view model factory keeps the first test's Application in a static; each test has a new one.
    @Before
    fun forgetOldApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .run { isAccessible = true; set(null, null) }

    @After
    fun close() {
        // Closing the activity disposes the dashboard, which unregisters its receiver.
        scenario?.close()
    }

    private fun launch(storeSaved: Boolean = true): ActivityScenario<MainActivity> {
        // Saving details and clearing isFirstTime makes AppNavigation start on the dashboard; with
        // storeSaved false, the prefs stay fresh and setup opens.
        if (storeSaved) {
            prefs.saveStoreDetails(StoreDetails("Ravi Stores", "ravi.shop@upi", "98765", "MG Road", null))
            prefs.isFirstTime = false
        }
        // waitForIdle lets the first composition finish before any assertion.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }
    }

    // Substring matching lets "Choose logo" find "Choose logo (optional)" and "Today's sales" find
    // the formatted total.
    private fun text(text: String) = compose.onNodeWithText(text, substring = true)

    private fun viewModel(): MainViewModel {
        var viewModel: MainViewModel? = null
        // onActivity runs on the main thread, so the result is carried out through a captured
        // variable.
        scenario!!.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        return viewModel!!
    }

    // Both the stored preference and the view model's flow must agree.
    private fun assertDarkMode() = assertTrue(prefs.isDarkModeEnabled && viewModel().isDarkMode.value)

    private fun post(pkg: String, vararg texts: String): TextToSpeech {
        // Robolectric's lifecycle creates the service; the service's speech engine is then the
        // last one ShadowTextToSpeech saw.
        val service = Robolectric.buildService(PaymentNotificationService::class.java).create().get()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric never initializes speech on its own, so success is reported by hand to let
        // the service speak.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        for (text in texts) {
            val notification = Notification.Builder(app, "upi").setContentTitle("Payment")
                .setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).build()
            // Each text becomes its own notification from the given package, delivered in order.
            service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0L))
        }
        // Idling the main looper runs work the service posted, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle()
        return tts
    }

    // Keeps the part after the last dot: "com.example.payment.PAYMENT_RECEIVED" becomes
    // "PAYMENT_RECEIVED".
    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.action!!.substringAfterLast('.') }

    @Test
    fun startOpensDashboardInSavedTheme() {
        prefs.isDarkModeEnabled = true
        launch()
        text("Today's sales").assertExists()
        assertDarkMode()
    }

    @Test
    fun setupRequiresEveryFieldKeepsLogoAndOpensDashboard() {
        launch(storeSaved = false)
        text("Save").performClick()
        text("Store name is required").assertExists()
        assertNull(prefs.getStoreDetails())
        mapOf("Store name" to "Ravi Stores", "UPI ID" to "ravi.shop@upi", "Phone" to "98765", "Address" to "MG Road")
            .forEach { (label, value) -> compose.onNodeWithText(label).performTextInput(value) }
        text("Choose logo").performClick()
        scenario!!.onActivity {
            val request = shadowOf(it).peekNextStartedActivityForResult()
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://logo")))
        }
        text("Save").performClick()
        text("Today's sales").assertExists()
        assertEquals(StoreDetails("Ravi Stores", "ravi.shop@upi", "98765", "MG Road", "content://logo"), prefs.getStoreDetails())
        assertFalse(prefs.isFirstTime)
    }

    @Test
    fun dashboardShowsTodaysFiguresListAndAccessButton() {
        DatabaseHelper(app).apply {
            insertTransaction(tx("A1", "100", today, "Asha"))
            insertTransaction(tx("B2", "50.5", today, "Bala"))
            insertTransaction(tx("C3", "999", "01-01-2020", "Old"))
        }
        launch()
        text("Ravi Stores").assertExists()
        // Only today's rows count: 100 + 50.5 gives 150.50 and 2 payments, while the 2020 row of
        // 999 is still listed.
        text("Today's sales: ₹150.50").assertExists()
        text("Today's payments: 2").assertExists()
        text("₹999 from Old").assertExists()
        assertEquals(listOf("C3", "B2", "A1"), viewModel().transactions.value.map { it.transactionId })
        // A fresh Application has no listener enabled, so the access button shows.
        text("Enable notification access").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun manualPaymentNeedsANumberThenIsListedAndSynced() {
        val listener = ComponentName(app, PaymentNotificationService::class.java).flattenToString()
        // Lists the service in the secure setting of enabled listeners, so the access warning
        // stays hidden.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        launch()
        text("Notification access is off").assertDoesNotExist()
        text("Amount").performTextInput("abc")
        text("Add payment").performClick()
        text("Enter a valid amount").assertExists()
        assertTrue(DatabaseHelper(app).getAllTransactions().isEmpty())
        // Replacement, not input, so the earlier "abc" does not remain in front of "75".
        text("Amount").performTextReplacement("75")
        text("Payer name").performTextInput("Meena")
        text("Add payment").performClick()
        text("₹75 from Meena").assertExists()
        text("Today's payments: 1").assertExists()
        // The path uses the store's UPI ID with the dot turned into an underscore ("ravi.shop@upi"
        // becomes "ravi_shop@upi") and a manual id beginning with TXN.
        assertTrue(Firebase.firestore.documents.keys.any { it.startsWith("stores/ravi_shop@upi/transactions/TXN") })
    }

    @Test
    fun settingsKeepChoicesSwitchThemeAndEditStore() {
        launch()
        text("Settings").performClick()
        // Clicking the label flips the switch through the toggleable row.
        text("Payment sound").performClick()
        text("Dark mode").performClick()
        text("API key").performTextInput("secret")
        text("Webhook URL").performTextInput("https://x.example")
        assertFalse(prefs.isPaymentSoundEnabled)
        assertDarkMode()
        assertEquals("secret" to "https://x.example", prefs.apiKey to prefs.webhookUrl)
        text("Edit store details").performClick()
        // Setup opens prefilled with the saved UPI ID.
        text("ravi.shop@upi").assertExists()
    }

    @Test
    fun dashboardReactsToPaymentBroadcasts() {
        launch()
        // Stored after launch, so only the reload triggered by the broadcast can bring it on
        // screen.
        DatabaseHelper(app).insertTransaction(tx("L1", "40", today, "Kiran"))
        // setPackage makes the broadcast explicit to this app, and idling the looper delivers it
        // before the assertions.
        fun send(action: String) = app.sendBroadcast(Intent("com.example.payment.$action").setPackage(app.packageName)
            .putExtra("amount", "40").putExtra("senderName", "Kiran")).also { shadowOf(Looper.getMainLooper()).idle() }
        send("PAYMENT_RECEIVED")
        assertEquals("Received ₹40 from Kiran", ShadowToast.getTextOfLatestToast())
        text("₹40 from Kiran").assertExists()
        send("PAYMENT_DUPLICATE")
        assertEquals("Duplicate payment ignored", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun receivedPaymentIsStoredSyncedSpokenAndBroadcast() {
        prefs.saveStoreDetails(StoreDetails("Shop", "shop.pay@upi", "1", "Road", null))
        // Shows the parsing: "₹1,250.00" becomes amount "1250.00", "ravi kumar" becomes "Ravi
        // Kumar", and the 12-digit ref becomes the transaction id.
        val tts = post(upiApp, "You received ₹1,250.00 from ravi kumar. UPI Ref 123456789012")
        val stored = DatabaseHelper(app).getAllTransactions().single()
        assertEquals(listOf("1250.00", "Ravi Kumar", "123456789012"), listOf(stored.amount, stored.senderName, stored.transactionId))
        assertEquals(stored, Firebase.firestore.documents["stores/shop_pay@upi/transactions/123456789012"])
        assertEquals("Smart POS par 1250.00 rupaye prapt hue", shadowOf(tts).lastSpokenText)
        val intent = shadowOf(app).broadcastIntents.single()
        assertEquals("com.example.payment.PAYMENT_RECEIVED", intent.action)
        assertEquals("1250.00 Ravi Kumar", intent.getStringExtra("amount") + " " + intent.getStringExtra("senderName"))
    }

    @Test
    fun sameUtrAgainIsNotStoredButBroadcastAsDuplicate() {
        // The second copy carries the same ref, so the database keeps one row and the service
        // reports a duplicate.
        post(upiApp, "Received Rs. 10 from asha ref 555555555555", "Received Rs. 10 from asha ref 555555555555")
        assertEquals(1, DatabaseHelper(app).getAllTransactions().size)
        assertEquals(listOf("PAYMENT_RECEIVED", "PAYMENT_DUPLICATE"), broadcasts())
    }

    @Test
    fun onlyPaymentNotificationsCountAndSoundOffStaysSilent() {
        // None of these may produce a broadcast: a message app's text here, or the debit and the
        // credit without an amount below.
        post("com.whatsapp", "Orders 2 and 3 received")
        post(upiApp, "You paid ₹40 to ravi", "Money credited in INR account")
        assertTrue(broadcasts().isEmpty())
        prefs.isPaymentSoundEnabled = false
        val credit = "INR 500 credited to your account"
        // With sound off nothing is spoken, and the same credit posted twice still leaves one
        // stored row.
        assertNull(shadowOf(post("com.bank.sms", credit, credit)).lastSpokenText)
        val stored = DatabaseHelper(app).getAllTransactions().single()
        // Without a ref, the service gives the payment a TXN id.
        assertTrue(stored.amount == "500" && stored.transactionId.startsWith("TXN"))
    }

    @Test
    fun webhookPostsPaymentJsonWithApiKeyOnlyWhenUrlIsSet() {
        // Sent while no URL is set, so no request may reach the server started below.
        post(upiApp, "Received ₹5 from raj")
        val requests = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hook") {
            // Header and body are joined by a space and split again on the first one, so spaces
            // inside the JSON survive.
            requests.add(it.requestHeaders.getFirst("X-API-Key") + " " + it.requestBody.reader().readText())
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        prefs.webhookUrl = "http://127.0.0.1:${server.address.port}/hook"
        prefs.apiKey = "secret"
        post(upiApp, "Received ₹70 from meena ref 222222222222")
        // The webhook runs on its own thread, so this waits up to ten seconds; !! fails the test
        // if nothing arrived.
        val (key, body) = requests.poll(10, TimeUnit.SECONDS)!!.split(" ", limit = 2)
        assertTrue(ShadowLog.getLogsForTag("Webhook").none { it.msg.startsWith("Failed") })
        server.stop(0)
        assertEquals("secret", key)
        assertEquals("70 222222222222", JSONObject(body).run { getString("amount") + " " + getString("transactionId") })
    }
}
