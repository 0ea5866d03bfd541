/*
 * Holds Compose-observable sign-out dialog state and drives a SignOutGuard on the given scope. The
 * launched guard calls fold each Outcome into unsent and syncFailed. While syncing is true, every
 * other action is ignored.
 */
package app.caltetor.core.design

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Stable
class SignOutState(
    private val scope: CoroutineScope,
    private val guard: () -> SignOutGuard,
) {
    /**
     * Null means the dialog is closed; otherwise it is a nonzero count, which may be UNKNOWN_COUNT
     * (-1) when the queue could not be read.
     */
    var unsent: Int? by mutableStateOf(null)
        private set

    var syncing: Boolean by mutableStateOf(false)
        private set

    var syncFailed: Boolean by mutableStateOf(false)
        private set

    fun request() {
        if (syncing) return
        scope.launch { apply(guard().request()) }
    }

    fun syncFirst() {
        if (syncing) return
        syncing = true
        scope.launch {
            try {
                apply(guard().syncFirst())
            } finally {
                // Runs in finally so a throwing guard call cannot leave every action locked.
                syncing = false
            }
        }
    }

    fun signOutAnyway() {
        if (syncing) return
        // The dialog closes at once, without waiting for logout to finish.
        close()
        scope.launch { guard().signOutAnyway() }
    }

    fun dismiss() {
        if (!syncing) close()
    }

    private fun apply(outcome: SignOutGuard.Outcome) = when (outcome) {
        SignOutGuard.Outcome.SignedOut -> close()
        is SignOutGuard.Outcome.Unsent -> {
            unsent = outcome.count
            syncFailed = false
        }
        is SignOutGuard.Outcome.SyncFailed -> {
            unsent = outcome.count
            syncFailed = true
        }
    }

    private fun close() {
        unsent = null
        syncFailed = false
    }
}
