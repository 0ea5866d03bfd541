package app.caltetor.core.auth

/** Success body of a data export request. */
data class DataExportResponseDto(
    /** The address the archive is queued for. */
    val email: String? = null,
    /** How long the archive is kept (days). */
    val keepDays: Int? = null,
)
