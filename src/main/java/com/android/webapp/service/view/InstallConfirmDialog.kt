/*
 * Shows a Material3 alert dialog that asks the user to confirm installing a web app. The dialog
 * shows the app icon, a title and a message, all built from formatted string resources. It holds
 * no state of its own: the caller supplies the data and decides what confirm and dismiss do.
 */
package com.android.webapp.service.view

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.webapp.service.R

/**
 * A dialog that asks the user to confirm installation of a new web app.
 */
@Composable
fun InstallConfirmDialog(
    appName: String,
    startUrl: String,
    icon: Bitmap,
    callingAppName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest shares onDismiss with the CANCEL button, so dismissing the dialog outside
    // the buttons counts as a cancel and never as a confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onConfirm) { Text("INSTALL") } },
        dismissButton = { Button(onDismiss) { Text("CANCEL") } },
        icon = {
            Image(
                bitmap = icon.asImageBitmap(),
                contentDescription =
                    stringResource(
                        R.string.install_confirm_icon_description,
                        appName,
                    ),
                modifier = Modifier.size(48.dp),
            )
        },
        title = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The title resource is formatted with the web app's name as its only argument.
                Text(
                    stringResource(R.string.install_confirm_title, appName),
                    textAlign = TextAlign.Center
                )
            }
        },
        text = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The arguments go in the order callingAppName, then startUrl. They must match the
                // placeholder order in install_confirm_message, or the names will appear swapped
                // in the message.
                Text(
                    stringResource(
                        R.string.install_confirm_message,
                        callingAppName, startUrl),
                    textAlign = TextAlign.Start)
            }
        })
}
