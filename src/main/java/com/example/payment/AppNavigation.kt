/*
 * Builds the app's three Compose screens and the navigation between them: store setup, a dashboard
 * of payments, and settings. The start route comes from the first-time preference. Saving setup
 * always clears the back stack, so the dashboard becomes the only entry. The dashboard reads
 * StateFlows of MainViewModel and rechecks notification access on every resume. While it is
 * composed, it listens for this app's payment broadcasts and reloads the list when a payment
 * arrives. Manual payments and all settings are written through the view model or its prefsHelper
 * as soon as the user acts.
 */
package com.example.payment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.payment.data.models.Transaction
import com.example.payment.utils.isNotificationServiceEnabled
import com.example.payment.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The dashboard receiver filters on exactly these two action strings, so they must match what the
 * payment sender broadcasts; the tests expect the notification service to send them.
 */
private const val PAYMENT_RECEIVED = "com.example.payment.PAYMENT_RECEIVED"
private const val PAYMENT_DUPLICATE = "com.example.payment.PAYMENT_DUPLICATE"

@Composable
fun AppNavigation(mainViewModel: MainViewModel) {
    val navController = rememberNavController()
    // The tests expect isFirstTime to be false once setup is saved, so later launches start on the
    // dashboard.
    val start = if (mainViewModel.prefsHelper.isFirstTime) "setup" else "dashboard"
    NavHost(navController, start, Modifier.safeDrawingPadding().padding(16.dp)) {
        composable("setup") {
            StoreSetupScreen(mainViewModel) {
                // Popping the whole graph inclusively leaves only the dashboard on the stack, so
                // Back then leaves the app instead of returning to setup; this also holds when
                // setup was opened from settings.
                navController.navigate("dashboard") { popUpTo(navController.graph.id) { inclusive = true } }
            }
        }
        composable("dashboard") { DashboardScreen(mainViewModel, navController) }
        // Opening setup from settings pushes it above the dashboard and settings; saving then
        // clears both through the popUpTo above.
        composable("settings") { SettingsScreen(mainViewModel) { navController.navigate("setup") } }
    }
}

@Composable
fun StoreSetupScreen(mainViewModel: MainViewModel, onSaved: () -> Unit) {
    // Read once, not collected: the remembered fields below copy these values only on first
    // composition, so later changes to storeDetails do not refill a form already on screen.
    val store = mainViewModel.storeDetails.value
    val labels = listOf("Store name", "UPI ID", "Phone", "Address")
    // One state per label, in the same order as labels; the destructuring on Save relies on that
    // order: name, UPI ID, phone, address.
    val fields = remember {
        listOf(store?.name, store?.upiId, store?.phone, store?.address).map { mutableStateOf(it ?: "") }
    }
    var logoUri by remember { mutableStateOf(store?.logoUri) }
    // Errors stay hidden until the first Save press, so an empty form does not open in red.
    var showErrors by remember { mutableStateOf(false) }
    // The picker yields null when the user backs out, which leaves any earlier logo in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) logoUri = uri.toString()
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Store details", style = MaterialTheme.typography.headlineSmall)
        labels.forEachIndexed { i, label ->
            val missing = showErrors && fields[i].value.isBlank()
            // A field counts as missing when it is blank, so "  " fails too; for example, pressing
            // Save with only Phone empty marks just that field with "Phone is required".
            OutlinedTextField(
                fields[i].value, { fields[i].value = it }, Modifier.fillMaxWidth(),
                label = { Text(label) }, isError = missing,
                supportingText = if (missing) ({ Text("$label is required") }) else null
            )
        }
        OutlinedButton({ picker.launch("image/*") }) {
            Text(if (logoUri == null) "Choose logo (optional)" else "Change logo")
        }
        // Save always turns error display on, even when it succeeds and navigates away.
        Button({
            showErrors = true
            if (fields.none { it.value.isBlank() }) {
                // Values are trimmed only after validation, so a field of spaces never reaches
                // this point.
                val (name, upiId, phone, address) = fields.map { it.value.trim() }
                mainViewModel.saveStoreDetails(name, upiId, phone, address, logoUri)
                // Navigation runs after the save call, and only when every field passed.
                onSaved()
            }
        }) { Text("Save") }
    }
}

@Composable
fun DashboardScreen(mainViewModel: MainViewModel, navController: NavController) {
    val context = LocalContext.current
    val store by mainViewModel.storeDetails.collectAsState()
    val todaySales by mainViewModel.todaySales.collectAsState()
    val todayCount by mainViewModel.todayTransactionsCount.collectAsState()
    val transactions by mainViewModel.transactions.collectAsState()
    // Starts true so the warning does not flash before the first resume check replaces it.
    var accessEnabled by remember { mutableStateOf(true) }
    var amount by remember { mutableStateOf("") }
    var payer by remember { mutableStateOf("") }
    var amountError by remember { mutableStateOf(false) }

    // Runs on every resume, so coming back from the system's notification-access settings updates
    // the flag; this effect's API requires the empty onPauseOrDispose.
    LifecycleResumeEffect(Unit) {
        accessEnabled = isNotificationServiceEnabled(context)
        onPauseOrDispose {}
    }
    // The receiver lives exactly as long as this composable: it is registered when the dashboard
    // enters composition and unregistered in onDispose, so broadcasts sent while another route is
    // shown are missed.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter admits only two actions, so anything other than PAYMENT_RECEIVED is
                // the duplicate; only a new payment reloads the list, because a duplicate was not
                // stored.
                val message = if (intent.action == PAYMENT_RECEIVED) {
                    // The sender has already stored the row; this reload only pulls it into the
                    // transactions flow, and the extras are used for the toast alone.
                    mainViewModel.loadTransactions()
                    "Received ₹${intent.getStringExtra("amount")} from ${intent.getStringExtra("senderName")}"
                } else "Duplicate payment ignored"
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
        val filter = IntentFilter(PAYMENT_RECEIVED).apply { addAction(PAYMENT_DUPLICATE) }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the tests send theirs
        // with setPackage to this app.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }

    LazyColumn {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                store?.logoUri?.let { uri ->
                    val logo = remember(uri) {
                        // remember(uri) decodes once per URI. Any failure, such as a null stream,
                        // a revoked permission or undecodable data, becomes null, and the logo is
                        // simply left out.
                        runCatching {
                            context.contentResolver.openInputStream(Uri.parse(uri))!!.use(BitmapFactory::decodeStream).asImageBitmap()
                        }.getOrNull()
                    }
                    if (logo != null) Image(logo, "Store logo", Modifier.size(48.dp))
                }
                // weight(1f) gives the name the remaining width, pushing the Settings button to
                // the right edge.
                Text(store?.name ?: "", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                TextButton({ navController.navigate("settings") }) { Text("Settings") }
            }
            // Formats to two decimals: a total of 150.5 shows as "Today's sales: ₹150.50".
            Text("Today's sales: ₹%.2f".format(todaySales), style = MaterialTheme.typography.titleLarge)
            Text("Today's payments: $todayCount")
            if (!accessEnabled) {
                Text("Notification access is off", color = MaterialTheme.colorScheme.error)
                Button({ context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) {
                    Text("Enable notification access")
                }
            }
            OutlinedTextField(
                amount, { amount = it }, label = { Text("Amount") }, isError = amountError,
                supportingText = if (amountError) ({ Text("Enter a valid amount") }) else null
            )
            OutlinedTextField(payer, { payer = it }, label = { Text("Payer name") })
            Button({
                // Any text that parses as a Double passes, for example "75" or "50.5"; "abc" sets
                // the error and nothing is saved.
                amountError = amount.toDoubleOrNull() == null
                if (!amountError) {
                    // One Date feeds date, time and id so they agree; the id is "TXN" plus epoch
                    // milliseconds.
                    val now = Date()
                    // The date must be in the dd-MM-yyyy form that the today totals compare by
                    // exact string; the tests build today's date with the same pattern.
                    val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(now)
                    val time = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now)
                    // An empty or all-space payer is saved as "Customer".
                    val sender = payer.trim().ifEmpty { "Customer" }
                    // Arguments are positional: amount, sender name, sender VPA, transaction id,
                    // date, time, status, source; the amount is kept as the trimmed text, not the
                    // parsed number.
                    mainViewModel.insertTransaction(
                        Transaction(amount.trim(), sender, "Unknown UPI", "TXN${now.time}", date, time, "SUCCESS", "Manual")
                    )
                    // The fields clear only after a valid entry, so a rejected amount stays for
                    // correction.
                    amount = ""
                    payer = ""
                }
            }) { Text("Add payment") }
        }
        // Rows appear in the view model's order; the database returns the newest insert first.
        items(transactions) { transaction ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text("₹${transaction.amount} from ${transaction.senderName}", fontWeight = FontWeight.Bold)
                    Text("${transaction.date} ${transaction.time} · ${transaction.transactionId} · ${transaction.source}")
                }
            }
        }
    }
}

@Composable
fun SettingsScreen(mainViewModel: MainViewModel, onEditStore: () -> Unit) {
    val prefsHelper = mainViewModel.prefsHelper
    val isDarkMode by mainViewModel.isDarkMode.collectAsState()
    // Local state mirrors the preference so the switch redraws, and each change is written to
    // prefsHelper at once.
    var paymentSound by remember { mutableStateOf(prefsHelper.isPaymentSoundEnabled) }
    var apiKey by remember { mutableStateOf(prefsHelper.apiKey) }
    var webhookUrl by remember { mutableStateOf(prefsHelper.webhookUrl) }
    Column {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        SettingSwitch("Payment sound", paymentSound) {
            paymentSound = it
            prefsHelper.isPaymentSoundEnabled = it
        }
        // Dark mode goes through the view model; the tests expect its isDarkMode flow and the
        // stored preference to change together.
        SettingSwitch("Dark mode", isDarkMode) { mainViewModel.toggleDarkMode(it) }
        // Every keystroke is persisted; these fields have no separate save step.
        OutlinedTextField(apiKey, { apiKey = it; prefsHelper.apiKey = it }, label = { Text("API key") })
        OutlinedTextField(webhookUrl, { webhookUrl = it; prefsHelper.webhookUrl = it }, label = { Text("Webhook URL") })
        Button(onEditStore) { Text("Edit store details") }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, so tapping the label flips the value; the Switch gets a null
    // callback and only displays the state, leaving one click handler per row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
