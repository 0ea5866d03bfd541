/*
 * A sample host app built on the shared auth, design and race-control code. At start it restores
 * the session and, when a sign-in link is given, logs in with that link's token. It then picks the
 * sign-in form or the signed-in screens from the repository's AuthState flow. The signed-in part
 * picks one screen from its flags (limited account, open race, account data, otherwise the race
 * list) and draws the export, delete and unsent-changes dialogs on top. Each suspend call either
 * turns a failure into a message or null, or rethrows CancellationException, so leaving
 * composition still cancels the work.
 */
package app.caltetor.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthRepository
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.auth.AuthState
import app.caltetor.core.auth.DataExportResult
import app.caltetor.core.auth.DeleteAccountResult
import app.caltetor.core.auth.MagicLink
import app.caltetor.core.auth.UserDto
import app.caltetor.core.design.AccountDataRow
import app.caltetor.core.design.AccountDataScreen
import app.caltetor.core.design.AccountDeletionFailure
import app.caltetor.core.design.AccountDeletionOutcome
import app.caltetor.core.design.DataExportDialog
import app.caltetor.core.design.DataExportOutcome
import app.caltetor.core.design.DeleteAccountDialog
import app.caltetor.core.design.LimitedAccountScreen
import app.caltetor.core.design.UnsentChangesDialog
import app.caltetor.core.design.rememberSignOut
import app.caltetor.core.racecontrol.ErgRaceControlScreen
import app.caltetor.core.racecontrol.ErgRaceSummaryCard
import app.caltetor.core.racecontrol.ergRaces
import app.caltetor.proto.v1.erg.RaceSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private const val APP_NAME = "Caltetor example"

/**
 * The host's part: restores the session (or signs in with the [magicLink] given on the command
 * line), then shows the sign-in form or the signed-in screens.
 */
@Composable
fun ExampleApp(session: AuthSession, magicLink: String?) {
    val repository = session.repository
    // The auth state as Compose state, so signing in or out recomposes this function.
    val state by repository.state.collectAsState()
    var restored by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Runs once when the app enters composition.
    LaunchedEffect(Unit) {
        repository.restore()
        // Set before the link login, so the spinner gives way to the form while that login is
        // still running.
        restored = true
        if (magicLink != null) {
            val token = MagicLink.tokenFrom(magicLink)
            // Text that holds no token gets a message of its own. Otherwise the message is null on
            // success, and the switch to LoggedIn shows that success.
            message = if (token == null) "Not a sign-in link: $magicLink"
            else failureOf { repository.loginWithMagicLink(token) }
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        val signedIn = state as? AuthState.LoggedIn
        when {
            // The spinner stays until restore finishes, so a restorable session never shows the
            // sign-in form first.
            !restored -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            signedIn == null -> SignInScreen(repository, message)
            else -> SignedIn(session, signedIn.userId)
        }
    }
}

/** Email and password sign-in, and a button that has the server mail a sign-in link. */
@Composable
private fun SignInScreen(repository: AuthRepository, initialMessage: String?) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Keyed on initialMessage, so a new message from outside replaces whatever the form was
    // showing.
    var message by remember(initialMessage) { mutableStateOf(initialMessage) }

    // Busy for exactly the length of the action; finally clears it even when the action throws.
    // The message takes the action's result, so a null result clears the previous message.
    fun run(action: suspend () -> String?) {
        scope.launch {
            busy = true
            try { message = action() } finally { busy = false }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 360.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(APP_NAME, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { run { failureOf { repository.login(email.trim(), password) } } },
                enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in") }
            TextButton(
                onClick = {
                    run {
                        // A successful request gives null from failureOf, so the elvis puts the
                        // hint in its place.
                        failureOf { repository.requestMagicLink(email.trim()) }
                            ?: "If the address is known, a sign-in link is on its way. Start the example again with the link as its second argument."
                    }
                },
                enabled = !busy && email.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Email me a sign-in link") }
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * The signed-in screens: the race list, a race, the account data page (or the limited account
 * screen while the account is limited), the data export and delete dialogs, and sign-out.
 */
@Composable
private fun SignedIn(session: AuthSession, userId: String) {
    val repository = session.repository
    val limited by repository.accountLimited.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on userId, so signing in as another account starts again from null.
    var user by remember(userId) { mutableStateOf<UserDto?>(null) }
    var race by remember { mutableStateOf<RaceSummary?>(null) }
    var accountData by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // The example keeps no local changes, so nothing is ever unsent.
    val signOut = rememberSignOut(pending = { 0 }, flush = {}, logout = { repository.logout() })

    // The email, the password flag and the account type of the signed-in account.
    LaunchedEffect(userId) {
        // On failure the user stays null, and the delete dialog below then never opens.
        user = try {
            repository.refreshAccountType()
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition cancels the effect instead of storing null.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    val current = race
    // Checked in order: a limited account wins over an open race and over the account data page.
    when {
        limited -> LimitedAccountScreen(
            appName = APP_NAME,
            email = user?.email,
            // An upgrade happens outside the app; re-reading the account type picks it up.
            onUpgrade = { scope.launch { runCatching { repository.refreshAccountType() } } },
            onSignOut = signOut::request,
            onDownloadData = { exporting = true },
            onDeleteAccount = { deleting = true },
        )
        // Going back clears the race, and the when falls through to the next case.
        current != null -> ErgRaceControlScreen(session, current, onBack = { race = null })
        accountData -> AccountDataScreen(
            onBack = { accountData = false },
            onDownloadData = { exporting = true },
            onDeleteAccount = { deleting = true },
        )
        else -> RaceList(session, onOpen = { race = it }, onAccountData = { accountData = true }, onSignOut = signOut::request)
    }

    if (exporting) {
        // The repository result is mapped to the outcome type the dialog expects.
        DataExportDialog(onRequest = { repository.requestDataExport().toOutcome() }, onDismiss = { exporting = false })
    }
    val account = user
    // The dialog needs the account's email and password flag, so it stays closed until the user
    // has loaded.
    if (deleting && account != null) {
        // A deleted account wipes the session, which closes these screens; a demoted one signs out.
        DeleteAccountDialog(
            email = account.email,
            hasPassword = account.hasPassword,
            onDelete = { proof ->
                val result = if (account.hasPassword) repository.deleteAccount(password = proof)
                else repository.deleteAccount(emailConfirmation = proof)
                result.toOutcome()
            },
            onDemoted = { deleting = false; signOut.request() },
            onDismiss = { deleting = false },
        )
    }
    // Kept outside the when, so a sign-out request from any screen reaches the same dialog.
    UnsentChangesDialog(signOut)
}

/** The erg races of the signed-in account, each opening its race control. */
@Composable
private fun RaceList(
    session: AuthSession,
    onOpen: (RaceSummary) -> Unit,
    onAccountData: () -> Unit,
    onSignOut: () -> Unit,
) {
    var races by remember { mutableStateOf<List<RaceSummary>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Every bump of this counter restarts the effect below, which loads the list again.
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(reload) {
        try {
            // The error is cleared only by a successful load.
            races = ergRaces(session).races
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The races already on screen stay, and the error is shown above them.
            error = "Couldn't load the races (${e.message})."
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Erg races") },
                actions = {
                    TextButton(onClick = { reload++ }) { Text("Refresh") }
                    TextButton(onClick = onSignOut) { Text("Sign out") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The account data row is always first, before the error and the races.
            item { AccountDataRow(onClick = onAccountData) }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Items are keyed by race id, so a reload keeps each race's item state with the right
            // race.
            items(races, key = { it.id }) { race -> ErgRaceSummaryCard(race, onOpen = { onOpen(race) }) }
        }
    }
}

/** Runs [action] and returns null, or a line telling why it failed. */
private suspend fun failureOf(action: suspend () -> Unit): String? =
    try {
        action()
        // Null means the action succeeded.
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "Failed: ${e.message ?: e::class.simpleName}"
    }

/**
 * Maps every repository result one to one onto the dialog's outcome; a failure carries no detail.
 */
private fun DataExportResult.toOutcome(): DataExportOutcome = when (this) {
    is DataExportResult.Queued -> DataExportOutcome.Queued(email, keepDays)
    DataExportResult.Offline -> DataExportOutcome.Offline
    is DataExportResult.Failed -> DataExportOutcome.Failed
}

/**
 * Every kind of deletion failure maps to an AccountDeletionFailure. A server failure becomes
 * ServerError, and any detail it held is dropped.
 */
private fun DeleteAccountResult.toOutcome(): AccountDeletionOutcome = when (this) {
    DeleteAccountResult.Deleted -> AccountDeletionOutcome.Deleted
    is DeleteAccountResult.Demoted -> AccountDeletionOutcome.Demoted(clubs)
    DeleteAccountResult.InvalidConfirmation -> AccountDeletionOutcome.Failed(AccountDeletionFailure.InvalidConfirmation)
    DeleteAccountResult.TooManyAttempts -> AccountDeletionOutcome.Failed(AccountDeletionFailure.TooManyAttempts)
    DeleteAccountResult.Offline -> AccountDeletionOutcome.Failed(AccountDeletionFailure.Offline)
    is DeleteAccountResult.Failed -> AccountDeletionOutcome.Failed(AccountDeletionFailure.ServerError)
}
