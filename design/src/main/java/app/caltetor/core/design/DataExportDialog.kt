/*
 * Shows a Compose dialog that asks for a data export and then shows how it went, driven by two
 * remembered state values, busy and outcome. Pressing the confirm button starts onRequest in a
 * coroutine and stores what it returns. A Queued outcome replaces the form with a success dialog
 * that has only a Close button. An Offline or Failed outcome keeps the form and adds an error line
 * under the intro, so the user can press the request button again.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.common_cancel
import app.caltetor.core.design.resources.common_close
import app.caltetor.core.design.resources.data_export_failed
import app.caltetor.core.design.resources.data_export_intro
import app.caltetor.core.design.resources.data_export_offline
import app.caltetor.core.design.resources.data_export_request
import app.caltetor.core.design.resources.data_export_requesting
import app.caltetor.core.design.resources.data_export_sent
import app.caltetor.core.design.resources.data_export_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog that requests a data export and reports its outcome. While a request is running the
 * dialog cannot be dismissed and its buttons are disabled.
 *
 * @param onRequest requests the export and yields its outcome.
 * @param onDismiss invoked when the dialog is closed.
 */
@Composable
fun DataExportDialog(
    onRequest: suspend () -> DataExportOutcome,
    onDismiss: () -> Unit,
) {
    // The scope belongs to this composition, so a running request is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Stays null until the first request returns. It is only written from the launched coroutine.
    var outcome by remember { mutableStateOf<DataExportOutcome?>(null) }

    // Once the outcome is Queued, nothing sets it again, so the success view stays until the
    // caller removes the dialog.
    val queued = outcome as? DataExportOutcome.Queued
    if (queued != null) {
        // Success: show where the export was sent, then a single Close.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_close)) } },
            title = { Text(stringResource(Res.string.data_export_title)) },
            text = {
                Text(
                    stringResource(Res.string.data_export_sent, queued.email, queued.keepDays),
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
        // Returning here skips the request form, so the two dialogs never show at the same time.
        return
    }

    // A null outcome, or any other variant, gives no error line. During a retry the previous error
    // stays visible until onRequest returns.
    val failureText = when (outcome) {
        DataExportOutcome.Offline -> stringResource(Res.string.data_export_offline)
        DataExportOutcome.Failed -> stringResource(Res.string.data_export_failed)
        else -> null
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        // The finally block clears busy even if onRequest throws. In that case
                        // outcome keeps its previous value and the buttons become usable again.
                        try { outcome = onRequest() } finally { busy = false }
                    }
                },
            ) {
                // The label is recomposed from busy, so it shows the requesting text for as long
                // as the coroutine runs.
                Text(
                    stringResource(
                        if (busy) Res.string.data_export_requesting
                        else Res.string.data_export_request,
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) }
        },
        title = { Text(stringResource(Res.string.data_export_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(Res.string.data_export_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (failureText != null) {
                    Text(
                        failureText,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}
