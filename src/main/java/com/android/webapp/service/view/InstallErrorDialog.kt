/*
 * Shows an install error as a Material 3 alert with a fixed title, the given message and an OK
 * button.
 */
package com.android.webapp.service.view

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.google.android.webapp.service.R

@Composable
fun InstallErrorDialog(message: String, onDismiss: () -> Unit) {
    // The OK button and dismissal by tapping outside or pressing back both call onDismiss; the
    // dialog stays shown until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.error_dialog_title)) },
        text = { Text(message) },
    )
}
