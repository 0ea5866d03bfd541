package app.caltetor.core.design

import java.util.concurrent.CancellationException

class SignOutGuard(
    private val pending: suspend () -> Int,
    private val flush: suspend () -> Unit,
    private val logout: suspend () -> Unit,
) {
    sealed interface Outcome {
        data object SignedOut : Outcome
        data class Unsent(val count: Int) : Outcome
        data class SyncFailed(val count: Int) : Outcome
    }

    suspend fun request(): Outcome {
        val count = count()
        // Nothing is signed out yet; the caller chooses between syncFirst and signOutAnyway.
        if (count != 0) return Outcome.Unsent(count)
        logout()
        return Outcome.SignedOut
    }

    /** Push pending records best-effort, then sign out only if the queue really drained. */
    suspend fun syncFirst(): Outcome {
        try {
            flush()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed flush is judged by the remaining count below.
        }
        val left = count()
        if (left != 0) return Outcome.SyncFailed(left)
        logout()
        return Outcome.SignedOut
    }

    /**
     * Skips the pending count entirely.
     */
    suspend fun signOutAnyway() = logout()

    // A read fault must never block sign-out, nor pass for an empty queue: the caller still asks
    // first, and sign-out anyway stays open.
    private suspend fun count(): Int = try {
        pending()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        UNKNOWN_COUNT
    }

    companion object {
        /** The count given when the pending changes cannot be read. */
        const val UNKNOWN_COUNT = -1
    }
}
