/*
 * Builds the app's whole Compose UI: the activity gets a MainViewModel, watches its dark-mode
 * state and wraps navigation in the theme and a full-screen surface. When dark mode changes, the
 * theme and everything under it redraw.
 */
package com.example.payment

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.payment.ui.theme.PaymentTheme
import com.example.payment.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() here is tied to the activity, so the same instance survives redraws and
            // rotation, and that one instance is handed to AppNavigation.
            val mainViewModel: MainViewModel = viewModel()
            // collectAsState turns the flow into Compose state, so each new dark-mode value
            // triggers a redraw.
            val isDarkMode by mainViewModel.isDarkMode.collectAsState()
            
            PaymentTheme(darkTheme = isDarkMode) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppNavigation(mainViewModel)
                }
            }
        }
    }
}
