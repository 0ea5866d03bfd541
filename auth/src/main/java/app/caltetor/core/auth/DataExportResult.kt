package app.caltetor.core.auth

/**
 * Outcome of an invoked data export. The archive arrives by email.
 */
sealed interface DataExportResult {
    /** Accepted: the archive arrives by [email] and is kept for [keepDays] days. */
    data class Queued(val email: String, val keepDays: Int) : DataExportResult

    /** No connectivity. */
    data object Offline : DataExportResult

    /** Anything else unsuccessful, with its [status]. */
    data class Failed(val status: Int) : DataExportResult
}
