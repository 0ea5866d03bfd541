/*
 * Compose UI tests for the account screens and dialogs: each sets one composable with recording
 * callbacks, drives it by visible text and asserts on the callbacks, the enabled state of buttons
 * and the messages shown. The export and delete dialogs are given suspending handlers whose
 * answers the test supplies, which lets it inspect the busy state and each outcome in turn.
 */
package app.caltetor.core.design

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.CompletableDeferred
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class AccountScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun limitedAccountOffersItsActionsClubFeaturesAndTheAccountDataSubScreen() {
        // Each callback appends its own word, so the final list checks that each action reached
        // its own callback.
        val calls = mutableListOf<String>()
        rule.setContent {
            LimitedAccountScreen(
                appName = "App", email = "me@club.org",
                onUpgrade = { calls += "upgrade" }, onSignOut = { calls += "signout" },
                onDownloadData = { calls += "download" }, onDeleteAccount = { calls += "delete" },
                clubFeatures = listOf(LimitedAccountFeature("Club calendar") { calls += "calendar" }),
            )
        }
        rule.onNodeWithText("Signed in as me@club.org").assertExists()
        rule.onNodeWithText("Club").assertExists()
        rule.onNodeWithText("Club calendar").performClick()
        rule.onNodeWithText("Upgrade").performClick()
        rule.onNodeWithText("Sign out").performClick()
        // Download and Delete are reached through the account data sub-screen, so it is opened
        // before they are clicked.
        rule.onNodeWithText("Account data…").performClick()
        rule.onNodeWithText("Download my data").performClick()
        rule.onNodeWithText("Delete account").performClick()
        assertEquals(listOf("calendar", "upgrade", "signout", "download", "delete"), calls)
    }

    @Test
    fun accountDataRowOpensThePage() {
        var opened = false
        rule.setContent { AccountDataRow(onClick = { opened = true }) }
        rule.onNodeWithText("Account data").performClick()
        rule.runOnIdle { assertEquals(true, opened) }
    }

    @Test
    fun exportDialogIsLockedWhileBusyThenShowsFailureAndTheQueuedEmail() {
        // onRequest reads reply when it is called, so assigning a new deferred later changes the
        // answer to the next request.
        var reply = CompletableDeferred<DataExportOutcome>()
        rule.setContent { DataExportDialog(onRequest = { reply.await() }, onDismiss = {}) }
        rule.onNodeWithText("Request").performClick()
        // While the reply is pending the button shows Requesting… and both buttons are disabled.
        rule.onNodeWithText("Requesting…").assertIsNotEnabled()
        rule.onNodeWithText("Cancel").assertIsNotEnabled()
        reply.complete(DataExportOutcome.Offline)
        rule.onNodeWithText("You are offline. Connect and try again.").assertExists()
        rule.onNodeWithText("Cancel").assertIsEnabled()
        // Already completed, so the second request answers at once with Queued.
        reply = CompletableDeferred(DataExportOutcome.Queued("me@club.org", 7))
        rule.onNodeWithText("Request").performClick()
        rule.onNodeWithText("The export is on its way to me@club.org. The link works for 7 days.").assertExists()
        // Once the export is queued the Request button is gone.
        rule.onNodeWithText("Request").assertDoesNotExist()
    }

    @Test
    fun deleteNeedsTheTypedBackEmailAndReportsFailuresAndDemotion() {
        val proofs = mutableListOf<String>()
        // Each Delete press takes the next outcome: first a failed confirmation, then a demotion.
        val outcomes = ArrayDeque(listOf(
            AccountDeletionOutcome.Failed(AccountDeletionFailure.InvalidConfirmation),
            AccountDeletionOutcome.Demoted(listOf("Rowing Club", "Canoe Club")),
        ))
        rule.setContent {
            DeleteAccountDialog(
                email = "Me@Club.org", hasPassword = false,
                onDelete = { proofs += it; outcomes.removeFirst() }, onDemoted = {}, onDismiss = {},
            )
        }
        val field = rule.onNode(hasSetTextAction())
        // One character short of the account email keeps Delete disabled.
        field.performTextReplacement("me@club.or")
        rule.onNodeWithText("Delete").assertIsNotEnabled()
        field.performTextReplacement("  me@CLUB.org ")
        rule.onNodeWithText("Delete").assertIsEnabled().performClick()
        // The first outcome is shown as a message and the dialog stays open for another try.
        rule.onNodeWithText("The email does not match your account.").assertExists()
        rule.onNodeWithText("Delete").performClick()
        // Club names are joined with ", " inside the demotion message.
        rule.onNodeWithText("You are the only admin of Rowing Club, Canoe Club, so your account became a limited account instead.")
            .assertExists()
        rule.onNodeWithText("Account not deleted").assertExists()
        // onDelete gets the text exactly as typed, spaces and case included.
        assertEquals(listOf("  me@CLUB.org ", "  me@CLUB.org "), proofs)
    }

    @Test
    fun deleteDialogCancelsAndTheDemotedDialogsOkCallsOnDone() {
        val calls = mutableListOf<String>()
        rule.setContent {
            DeleteAccountDialog(
                email = "me@club.org", hasPassword = true,
                onDelete = { AccountDeletionOutcome.Demoted(listOf("Rowing Club")) },
                onDemoted = { calls += "done" }, onDismiss = { calls += "cancel" },
            )
        }
        // Cancel only calls onDismiss; the dialog stays on screen here because the test does not
        // remove it.
        rule.onNodeWithText("Cancel").performClick()
        // With hasPassword = true the field takes the password.
        rule.onNode(hasSetTextAction()).performTextReplacement("secret")
        rule.onNodeWithText("Delete").performClick()
        // OK on the demotion dialog calls onDemoted.
        rule.onNodeWithText("OK").performClick()
        rule.runOnIdle { assertEquals(listOf("cancel", "done"), calls) }
    }
}
