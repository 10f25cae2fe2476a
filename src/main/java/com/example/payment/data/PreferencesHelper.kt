/*
 * Stores onboarding state, the store profile and app settings in a private SharedPreferences file.
 * Each value is read with a default, and core-ktx edit blocks save changes in the background.
 * Store details are saved as one group and read back as a whole. Reading them gives null until
 * every required field has been stored.
 */
package com.example.payment.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.example.payment.data.models.StoreDetails

class PreferencesHelper(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("SmartPosPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_IS_FIRST_TIME = "is_first_time"
        private const val KEY_STORE_NAME = "store_name"
        private const val KEY_UPI_ID = "upi_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_ADDRESS = "address"
        private const val KEY_LOGO_URI = "logo_uri"
        
        // Settings
        private const val KEY_PAYMENT_SOUND = "payment_sound"
        private const val KEY_DARK_MODE = "dark_mode"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_WEBHOOK_URL = "webhook_url"
    }

    /**
     * Defaults to true, so a fresh install counts as first-time until something sets this to
     * false.
     */
    var isFirstTime: Boolean
        get() {
            return prefs.getBoolean(KEY_IS_FIRST_TIME, true)
        }
        set(value) {
            prefs.edit { putBoolean(KEY_IS_FIRST_TIME, value) }
        }

    fun saveStoreDetails(details: StoreDetails) {
        // All five fields go into one edit block, so they are saved as a single batch.
        prefs.edit {
            putString(KEY_STORE_NAME, details.name)
            putString(KEY_UPI_ID, details.upiId)
            putString(KEY_PHONE, details.phone)
            putString(KEY_ADDRESS, details.address)
            putString(KEY_LOGO_URI, details.logoUri)
        }
    }
    
    fun getStoreDetails(): StoreDetails? {
        val name = prefs.getString(KEY_STORE_NAME, null)
        val upi = prefs.getString(KEY_UPI_ID, null)
        val phone = prefs.getString(KEY_PHONE, null)
        val address = prefs.getString(KEY_ADDRESS, null)
        val logo = prefs.getString(KEY_LOGO_URI, null)
        
        // Name, UPI ID, phone and address are required; the logo may be missing. If any required
        // field was never saved, the caller gets null, not a half-filled StoreDetails.
        if (name == null || upi == null || phone == null || address == null) return null
        
        return StoreDetails(name, upi, phone, address, logo)
    }

    var isPaymentSoundEnabled: Boolean
        get() {
            // Payment sound is on by default; dark mode below is off by default.
            return prefs.getBoolean(KEY_PAYMENT_SOUND, true)
        }
        set(value) {
            prefs.edit { putBoolean(KEY_PAYMENT_SOUND, value) }
        }

    var isDarkModeEnabled: Boolean
        get() {
            return prefs.getBoolean(KEY_DARK_MODE, false)
        }
        set(value) {
            prefs.edit { putBoolean(KEY_DARK_MODE, value) }
        }

    var apiKey: String
        get() {
            // getString is typed as nullable even with a default, so the elvis makes sure the
            // caller gets a String. An empty string means no key has been set.
            return prefs.getString(KEY_API_KEY, "") ?: ""
        }
        set(value) {
            prefs.edit { putString(KEY_API_KEY, value) }
        }

    var webhookUrl: String
        get() {
            // Same rule as apiKey: an empty string means no webhook URL has been saved.
            return prefs.getString(KEY_WEBHOOK_URL, "") ?: ""
        }
        set(value) {
            prefs.edit { putString(KEY_WEBHOOK_URL, value) }
        }
}
