/*
 * Shows the error message extra of its starting intent in InstallErrorDialog and finishes when
 * that dialog is dismissed or confirmed.
 */
package com.android.webapp.service.view

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Shows a failed install's message, from the failure notification's Details action. */
class InstallErrorActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the dialog shows an empty message.
        val message = intent.getStringExtra("com.android.webapp.service.extra.ERROR_MESSAGE") ?: ""
        setContent {
            ColorScheme(false) {
                InstallErrorDialog(message, onDismiss = { finish() })
            }
        }
    }
}
