package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.signout_anyway
import app.caltetor.core.design.resources.signout_sync_failed
import app.caltetor.core.design.resources.signout_sync_failed_unknown
import app.caltetor.core.design.resources.signout_sync_first
import app.caltetor.core.design.resources.signout_syncing
import app.caltetor.core.design.resources.signout_unsent_body
import app.caltetor.core.design.resources.signout_unsent_title
import app.caltetor.core.design.resources.signout_unsent_unknown
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Remembers a [SignOutState] bound to the composition's coroutine scope.
 * The guard is built lazily from the latest [pending], [flush] and [logout]
 * callbacks, so recompositions with new lambdas do not recreate the state.
 *
 * @param pending returns the number of unsent changes
 * @param flush sends the pending changes
 * @param logout performs the actual sign-out
 */
@Composable
public fun rememberSignOut(
    pending: suspend () -> Int,
    flush: suspend () -> Unit,
    logout: suspend () -> Unit,
): SignOutState {
    val scope = rememberCoroutineScope()
    // Each callback is held in updated state so the guard factory reads the callbacks from the
    // latest composition, not the first one.
    val currentPending by rememberUpdatedState(pending)
    val currentFlush by rememberUpdatedState(flush)
    val currentLogout by rememberUpdatedState(logout)

    // Keyed only on the scope, so new lambdas never rebuild the state; a new scope gives a fresh
    // state.
    return remember(scope) {
        // Reading the delegated properties here picks the callbacks current whenever the factory
        // runs.
        SignOutState(scope) { SignOutGuard(currentPending, currentFlush, currentLogout) }
    }
}

/**
 * Dialog shown while [state] reports unsent changes. Offers to sync first
 * or to sign out anyway; both buttons are disabled while a sync runs.
 */
@Composable
public fun UnsentChangesDialog(state: SignOutState) {
    // A null count means nothing is unsent, so no dialog is composed.
    val count = state.unsent ?: return

    AlertDialog(
        onDismissRequest = state::dismiss,
        confirmButton = {
            TextButton(
                onClick = state::syncFirst,
                enabled = !state.syncing,
            ) {
                // While a sync runs, the label switches to the progress text and the button stays
                // disabled, so a second sync cannot be started.
                Text(
                    text =
                        stringResource(
                            if (state.syncing) Res.string.signout_syncing else Res.string.signout_sync_first,
                        ),
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = state::signOutAnyway,
                enabled = !state.syncing,
                colors = ButtonDefaults.textButtonColors(contentColor = CaltetorStatus.colors.danger),
            ) {
                Text(text = stringResource(Res.string.signout_anyway))
            }
        },
        title = { Text(text = stringResource(Res.string.signout_unsent_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count is passed twice: first to pick the plural form, then as the format
                // argument.
                Text(
                    text =
                        if (count == SignOutGuard.UNKNOWN_COUNT) {
                            stringResource(Res.string.signout_unsent_unknown)
                        } else {
                            pluralStringResource(Res.plurals.signout_unsent_body, count, count)
                        },
                )

                if (state.syncFailed) {
                    // Announced politely so screen readers pick up the failure.
                    Text(
                        text =
                            if (count == SignOutGuard.UNKNOWN_COUNT) {
                                stringResource(Res.string.signout_sync_failed_unknown)
                            } else {
                                pluralStringResource(Res.plurals.signout_sync_failed, count, count)
                            },
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
