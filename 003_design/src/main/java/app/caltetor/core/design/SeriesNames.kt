package app.caltetor.core.design

/**
 * The names of the two series: the caller's own and, when known, the other one.
 */
private data class SeriesNames(
    val mine: String,
    val theirs: String?,
)
