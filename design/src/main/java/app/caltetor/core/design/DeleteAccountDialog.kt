/*
 * Shows the confirmation dialog for deleting a registered account. It lists what is removed and
 * asks for proof: the password, or the account email typed back. The destructive button is enabled
 * only when that proof passes a local check. The button runs the suspend onDelete in a coroutine
 * and handles the result in one of three ways: a failure reason appears under the field, a
 * demotion swaps in a second dialog listing clubs, and a plain deletion changes nothing here. All
 * state lives in remembered Compose state, and busy locks the input, the buttons and dismissal
 * while the request runs.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.account_delete_confirm
import app.caltetor.core.design.resources.account_delete_deleting
import app.caltetor.core.design.resources.account_delete_export_first
import app.caltetor.core.design.resources.account_delete_failed
import app.caltetor.core.design.resources.account_delete_field_email
import app.caltetor.core.design.resources.account_delete_intro
import app.caltetor.core.design.resources.account_delete_item_chats
import app.caltetor.core.design.resources.account_delete_item_profile
import app.caltetor.core.design.resources.account_delete_item_training
import app.caltetor.core.design.resources.account_delete_kept
import app.caltetor.core.design.resources.account_delete_member_note
import app.caltetor.core.design.resources.account_delete_offline
import app.caltetor.core.design.resources.account_delete_prompt_email
import app.caltetor.core.design.resources.account_delete_prompt_password
import app.caltetor.core.design.resources.account_delete_title
import app.caltetor.core.design.resources.account_delete_too_many
import app.caltetor.core.design.resources.account_delete_wrong_email
import app.caltetor.core.design.resources.account_delete_wrong_password
import app.caltetor.core.design.resources.account_demoted_body
import app.caltetor.core.design.resources.account_demoted_signout
import app.caltetor.core.design.resources.account_demoted_title
import app.caltetor.core.design.resources.common_cancel
import app.caltetor.core.design.resources.common_ok
import app.caltetor.core.design.resources.login_password
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The guarded registered-account delete. The dialog spells out what goes and
 * gates the button behind proof of identity.
 *
 * @param hasPassword `true` asks for the password, `false` for the account
 *   email typed back.
 */
@Composable
fun DeleteAccountDialog(
    email: String,
    hasPassword: Boolean,
    onDelete: suspend (proof: String) -> AccountDeletionOutcome,
    onDemoted: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope belongs to the composition, so a running deletion is cancelled if the dialog
    // leaves the composition. The finally block below still resets busy in that case.
    val scope = rememberCoroutineScope()
    // Holds the typed proof, either the password or the email, depending on hasPassword. This
    // exact text is passed to onDelete.
    var proof by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null means no error is shown. Every edit to the field clears it, so a stale error never sits
    // under new input.
    var failure by remember { mutableStateOf<AccountDeletionFailure?>(null) }
    // Once non-null, this replaces the whole delete dialog with DemotedDialog. An empty list still
    // counts as demoted, and nothing here sets it back to null.
    var demotedClubs by remember { mutableStateOf<List<String>?>(null) }

    // Colors the confirm button text so the destructive action stands out.
    val danger = CaltetorStatus.colors.danger

    // The early return skips drawing the delete dialog, so only the demotion notice is on screen.
    // Its dismissal goes to onDemoted, not onDismiss.
    demotedClubs?.let { clubs ->
        DemotedDialog(clubs = clubs, onDone = onDemoted)
        return
    }

    val confirmed =
        if (hasPassword) proof.isNotEmpty()
        else proof.trim().equals(email.trim(), ignoreCase = true)

    // Turns the failure reason into display text. InvalidConfirmation uses wording that matches
    // the mode, and a null failure gives no text.
    val failureText = when (failure) {
        null -> null
        AccountDeletionFailure.InvalidConfirmation -> stringResource(
            if (hasPassword) Res.string.account_delete_wrong_password
            else Res.string.account_delete_wrong_email,
        )
        AccountDeletionFailure.TooManyAttempts -> stringResource(Res.string.account_delete_too_many)
        AccountDeletionFailure.Offline -> stringResource(Res.string.account_delete_offline)
        AccountDeletionFailure.ServerError -> stringResource(Res.string.account_delete_failed)
    }

    // Back presses and taps outside are ignored while busy, so the dialog cannot close in the
    // middle of a request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(Res.string.account_delete_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(Res.string.account_delete_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Bullet list of the data categories that deletion removes. Each line gets a
                // literal bullet prefix.
                Column {
                    listOf(
                        Res.string.account_delete_item_training,
                        Res.string.account_delete_item_profile,
                        Res.string.account_delete_item_chats,
                    ).forEach { item ->
                        Text(
                            "\u2022 ${stringResource(item)}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Text(
                    stringResource(Res.string.account_delete_member_note),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    stringResource(Res.string.account_delete_kept),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    stringResource(Res.string.account_delete_export_first),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The email prompt passes the account email as a format argument, so the user sees
                // exactly what to type back.
                Text(
                    if (hasPassword) stringResource(Res.string.account_delete_prompt_password)
                    else stringResource(Res.string.account_delete_prompt_email, email),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // isError and supportingText are both derived from failureText. Clearing failure
                // on change removes the red state and the message together.
                OutlinedTextField(
                    value = proof,
                    onValueChange = { proof = it; failure = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            stringResource(
                                if (hasPassword) Res.string.login_password
                                else Res.string.account_delete_field_email,
                            )
                        )
                    },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (hasPassword) KeyboardType.Password else KeyboardType.Email,
                    ),
                    visualTransformation =
                        if (hasPassword) PasswordVisualTransformation() else VisualTransformation.None,
                    isError = failureText != null,
                    supportingText = failureText?.let { current ->
                        { Text(current) }
                    },
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = confirmed && !busy,
                colors = ButtonDefaults.textButtonColors(contentColor = danger),
                onClick = {
                    scope.launch {
                        // Set inside the coroutine before the suspend call. This disables the
                        // field, both buttons and dismissal, and switches the confirm label.
                        busy = true
                        try {
                            // Deleted leaves the dialog as it is, apart from busy resetting. It
                            // stays on screen unless the caller removes it. Demoted and Failed
                            // each store their payload, and that triggers recomposition.
                            when (val outcome = onDelete(proof)) {
                                AccountDeletionOutcome.Deleted -> {
                                    // Nothing further to show.
                                }
                                is AccountDeletionOutcome.Demoted ->
                                    demotedClubs = outcome.clubs
                                is AccountDeletionOutcome.Failed ->
                                    failure = outcome.reason
                            }
                        } finally {
                            // Runs even if onDelete throws or the scope is cancelled, so the
                            // controls are never left locked. Any exception still propagates to
                            // the scope.
                            busy = false
                        }
                    }
                },
            ) {
                // Shows the in-progress label only while busy is true. Otherwise it shows the
                // normal confirm label.
                Text(
                    stringResource(
                        if (busy) Res.string.account_delete_deleting
                        else Res.string.account_delete_confirm,
                    )
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) }
        },
    )
}

/**
 * Shown when deletion returned [AccountDeletionOutcome.Demoted]; lists the
 * affected clubs.
 */
@Composable
private fun DemotedDialog(clubs: List<String>, onDone: () -> Unit) {
    // Has no cancel path: dismissing and pressing OK both call onDone. The account outcome has
    // already happened by the time this dialog appears.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(Res.string.account_demoted_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Club names are joined with a comma and space, so ["Rowers", "Harriers"] becomes
                // "Rowers, Harriers". An empty list inserts an empty string into the message.
                Text(
                    stringResource(Res.string.account_demoted_body, clubs.joinToString(", ")),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    stringResource(Res.string.account_demoted_signout),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text(stringResource(Res.string.common_ok)) } },
    )
}
