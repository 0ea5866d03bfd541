package app.caltetor.core.design

/**
 * The result of a data export request.
 */
sealed interface DataExportOutcome {
    /** The export was queued for [email]; [keepDays] is how many days it is kept. */
    data class Queued(val email: String, val keepDays: Int) : DataExportOutcome

    /**
     * Neither Offline nor Failed carries data, so callers branch on type alone.
     */
    data object Offline : DataExportOutcome

    data object Failed : DataExportOutcome
}
