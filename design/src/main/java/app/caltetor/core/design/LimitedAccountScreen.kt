/*
 * Renders a full-screen, scrollable notice for a limited account, and hands every action to
 * caller-supplied callbacks. One saveable flag switches between this notice and AccountDataScreen.
 * The "Account data…" button sets the flag, and that screen's back callback clears it. Both data
 * handlers must be non-null for the button to appear or the sub-screen to show, so passing only
 * one hides the entry. Text comes from shared Compose resources, except the three button labels,
 * which are literal strings.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.limited_account_body
import app.caltetor.core.design.resources.limited_account_club
import app.caltetor.core.design.resources.limited_account_hint
import app.caltetor.core.design.resources.limited_account_signed_in_as
import app.caltetor.core.design.resources.limited_account_title
import org.jetbrains.compose.resources.stringResource

/**
 * Limited account screen: shows [appName], an explanation, the optional [clubFeatures] list,
 * Upgrade and Sign out actions, and the signed-in [email] when known. When both
 * [onDownloadData] and [onDeleteAccount] are supplied, an account data sub-screen is reachable.
 */
@Composable
fun LimitedAccountScreen(
    appName: String,
    email: String?,
    onUpgrade: () -> Unit,
    onSignOut: () -> Unit,
    onDownloadData: (() -> Unit)? = null,
    onDeleteAccount: (() -> Unit)? = null,
    clubFeatures: List<LimitedAccountFeature> = emptyList(),
) {
    // Local navigation state for the account data sub-screen; rememberSaveable keeps it
    // across configuration changes.
    var showAccountData by rememberSaveable { mutableStateOf(false) }
    // The null checks repeat here so the handlers smart-cast to non-null for the call below. If a
    // recomposition drops either handler while the flag is true, the main screen is drawn instead,
    // but the flag stays true, so the sub-screen returns once both handlers are supplied again.
    if (showAccountData && onDownloadData != null && onDeleteAccount != null) {
        AccountDataScreen(
            onBack = { showAccountData = false },
            onDownloadData = onDownloadData,
            onDeleteAccount = onDeleteAccount,
        )
        // The early return keeps the main Surface out of composition while the sub-screen is
        // shown, so only one of the two screens exists at a time.
        return
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        // Padding comes after verticalScroll in the modifier chain, so the 24dp inset scrolls with
        // the content instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                appName,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Caps the title, body, features and buttons at 480dp so they don't stretch on wide
            // windows; the app name above sits outside this cap.
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Heading semantics let accessibility services jump straight to this title.
                Text(
                    stringResource(Res.string.limited_account_title),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(Res.string.limited_account_body),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // Club features are listed in a single Club-styled section, one row each.
                if (clubFeatures.isNotEmpty()) {
                    // club = true selects MenuSection's Club styling; each feature's own onClick
                    // is passed through unchanged.
                    MenuSection(title = stringResource(Res.string.limited_account_club), club = true) {
                        clubFeatures.forEach { feature ->
                            MenuRow(label = feature.label, onClick = feature.onClick)
                        }
                    }
                }
                Text(
                    stringResource(Res.string.limited_account_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                // heightIn(min = 48.dp) keeps each button at least 48dp tall, and fillMaxWidth
                // makes it span the capped 480dp column.
                Button(
                    onClick = onUpgrade,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text("Upgrade")
                }
                OutlinedButton(
                    onClick = onSignOut,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text("Sign out")
                }
                // Account data entry is shown only when the caller supplied both handlers.
                if (onDownloadData != null && onDeleteAccount != null) {
                    // Only flips local state; no caller callback runs until the user acts on the
                    // sub-screen.
                    TextButton(
                        onClick = { showAccountData = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text("Account data…")
                    }
                }
                // A null email drops the signed-in line entirely; otherwise the address fills the
                // resource string's format argument.
                if (email != null) {
                    Text(
                        stringResource(Res.string.limited_account_signed_in_as, email),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
