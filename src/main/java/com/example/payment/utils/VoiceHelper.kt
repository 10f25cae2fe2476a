/*
 * Wraps TextToSpeech, preferring Hindi (India) and falling back to US English. The engine
 * initialises asynchronously, so speak calls made before the success callback are silently
 * dropped, as are all calls if initialisation fails.
 */
package com.example.payment.utils

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class VoiceHelper(context: Context) {
    private var tts: TextToSpeech? = null
    private var isReady = false

    init {
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = tts?.setLanguage(Locale("hi", "IN"))
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Fallback to English if Hindi is not supported on device
                    tts?.setLanguage(Locale.US)
                }
                // Only set on SUCCESS, so a failed engine leaves speak as a no-op.
                isReady = true
            }
        }
    }

    fun speak(text: String) {
        if (isReady) {
            // QUEUE_FLUSH cancels anything still being spoken, so only the latest text is heard.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
    }
}
