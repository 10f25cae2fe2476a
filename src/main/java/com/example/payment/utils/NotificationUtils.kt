/*
 * Checks whether this app's notification listener service is enabled by reading a secure system
 * setting.
 */
package com.example.payment.utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.example.payment.services.PaymentNotificationService

fun isNotificationServiceEnabled(context: Context): Boolean {
    val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        ?: return false
    val cn = ComponentName(context, PaymentNotificationService::class.java)
    // Matches by substring of the flattened component name rather than by exact entry.
    return flat.contains(cn.flattenToString())
}
