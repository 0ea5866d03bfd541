/*
 * Tests sign-out at two levels: UnsentChangesDialog driven by rememberSignOut state, and
 * SignOutGuard called directly. Both use a mutable pending count and count logout calls. In the
 * dialog test the flush waits on a CompletableDeferred, so the busy state can be checked while the
 * sync is still running.
 */
package app.caltetor.core.design

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class SignOutTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun unsentChangesDialogCountsThemAndReportsAFailedSync() {
        var pending = 3
        var loggedOut = 0
        val flushed = CompletableDeferred<Unit>()
        lateinit var state: SignOutState
        rule.setContent {
            // The flush waits until the test releases it, then leaves one change behind, so the
            // sync ends as failed.
            state = rememberSignOut(pending = { pending }, flush = { flushed.await(); pending = 1 }, logout = { loggedOut++ })
            UnsentChangesDialog(state)
        }
        // Called on the UI thread through runOnIdle. With 3 changes pending, the request opens the
        // dialog instead of signing out.
        rule.runOnIdle { state.request() }
        rule.onNodeWithText("3 changes have not been sent yet. Signing out now loses them.").assertExists()
        rule.onNodeWithText("Sync first").performClick()
        // While the flush is suspended, both buttons are disabled, so nothing can sign out in the
        // middle of a sync.
        rule.onNodeWithText("Syncing…").assertIsNotEnabled()
        rule.onNodeWithText("Sign out anyway").assertIsNotEnabled()
        flushed.complete(Unit)
        // The count is read again after the flush. One change is left, so the singular text
        // appears.
        rule.onNodeWithText("1 change has not been sent yet. Signing out now loses it.").assertExists()
        rule.onNodeWithText("The change could not be sent. Check the connection and try again.").assertExists()
        rule.onNodeWithText("Sign out anyway").performClick()
        // Signing out anyway closes the dialog and calls logout exactly once.
        rule.onNodeWithText("Unsent changes").assertDoesNotExist()
        rule.runOnIdle { assertEquals(1, loggedOut) }
    }

    @Test
    fun guardSignsOutOnlyWhenNothingIsLeft() = runBlocking {
        var pending = 2
        var loggedOut = 0
        // This flush always throws.
        val guard = SignOutGuard({ pending }, { error("offline") }, { loggedOut++ })
        assertEquals(SignOutGuard.Outcome.Unsent(2), guard.request())
        // A failing flush is judged by what is left.
        assertEquals(SignOutGuard.Outcome.SyncFailed(2), guard.syncFirst())
        assertEquals(0, loggedOut)
        pending = 0
        // The flush still throws here, but with no changes left the guard signs out.
        assertEquals(SignOutGuard.Outcome.SignedOut, guard.syncFirst())
        // A count that cannot be read asks first, as unsent changes do.
        val unreadable = SignOutGuard({ error("db") }, {}, { loggedOut++ })
        assertEquals(SignOutGuard.Outcome.Unsent(SignOutGuard.UNKNOWN_COUNT), unreadable.request())
        assertEquals(SignOutGuard.Outcome.SyncFailed(SignOutGuard.UNKNOWN_COUNT), unreadable.syncFirst())
        // The only logout so far is the one two steps above; the guard with the unreadable count
        // never signed out.
        assertEquals(1, loggedOut)
    }
}
