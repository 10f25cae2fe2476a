/*
 * Holds the payment screen's state as read-only StateFlows: store details from preferences, the
 * transaction list and today's totals from the local database, and the dark-mode flag.
 * Construction reads store details synchronously and starts an asynchronous transaction load.
 * Inserting a transaction saves it locally, reloads the list and totals, then syncs it to Firebase
 * when store details exist.
 */
package com.example.payment.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.payment.data.DatabaseHelper
import com.example.payment.data.FirebaseHelper
import com.example.payment.data.PreferencesHelper
import com.example.payment.data.models.StoreDetails
import com.example.payment.data.models.Transaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = DatabaseHelper(application)
    val prefsHelper = PreferencesHelper(application)
    private val firebaseHelper = FirebaseHelper()

    private val _transactions = MutableStateFlow<List<Transaction>>(emptyList())
    val transactions: StateFlow<List<Transaction>> = _transactions

    private val _storeDetails = MutableStateFlow<StoreDetails?>(null)
    val storeDetails: StateFlow<StoreDetails?> = _storeDetails

    private val _todaySales = MutableStateFlow(0.0)
    val todaySales: StateFlow<Double> = _todaySales

    private val _todayTransactionsCount = MutableStateFlow(0)
    val todayTransactionsCount: StateFlow<Int> = _todayTransactionsCount

    /**
     * Seeded from preferences so the first collected value already matches the stored setting.
     */
    private val _isDarkMode = MutableStateFlow(prefsHelper.isDarkModeEnabled)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode

    init {
        loadStoreDetails()
        loadTransactions()
    }

    fun toggleDarkMode(enabled: Boolean) {
        prefsHelper.isDarkModeEnabled = enabled
        _isDarkMode.value = enabled
    }

    private fun loadStoreDetails() {
        _storeDetails.value = prefsHelper.getStoreDetails()
    }

    fun saveStoreDetails(name: String, upiId: String, phone: String, address: String, logoUri: String?) {
        val details = StoreDetails(name, upiId, phone, address, logoUri)
        prefsHelper.saveStoreDetails(details)
        // Saving details always clears the first-time flag in preferences.
        prefsHelper.isFirstTime = false
        _storeDetails.value = details
    }

    fun loadTransactions() {
        viewModelScope.launch {
            val allTx = dbHelper.getAllTransactions()
            _transactions.value = allTx

            // Today's date is formatted as dd-MM-yyyy in the default locale and time zone, and the
            // same string is passed to both database queries.
            val todayFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val today = todayFormat.format(Date())
            _todaySales.value = dbHelper.getTodaySalesAmount(today)
            _todayTransactionsCount.value = dbHelper.getTodayTransactionCount(today)
        }
    }

    fun insertTransaction(transaction: Transaction) {
        viewModelScope.launch {
            val success = dbHelper.insertTransaction(transaction)
            if (success) {
                // This starts a separate coroutine, so the totals may not be refreshed yet when
                // the sync below runs.
                loadTransactions()
                // Sync to Firebase, keyed by the UPI id with dots replaced
                val details = _storeDetails.value
                // Without saved store details there is no key, so the transaction stays local
                // only.
                if (details != null) {
                    // For example, UPI id a.b@c becomes the key a_b@c. Nothing is synced if the
                    // local insert failed.
                    firebaseHelper.syncTransaction(transaction, details.upiId.replace(".", "_"))
                }
            }
        }
    }
}
