package app.caltetor.core.design

/**
 * The result of an account deletion: [Deleted], [Demoted] with the [Demoted.clubs] concerned,
 * or [Failed] with a [Failed.reason].
 */
sealed interface AccountDeletionOutcome {
    /** The account was deleted. */
    data object Deleted : AccountDeletionOutcome

    /** The account was demoted rather than deleted; [clubs] lists the clubs concerned. */
    data class Demoted(val clubs: List<String>) : AccountDeletionOutcome

    /** The deletion failed for the given [reason]. */
    data class Failed(val reason: AccountDeletionFailure) : AccountDeletionOutcome
}
