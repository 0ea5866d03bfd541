package app.caltetor.core.design

/**
 * Overall adherence [score] with the component scores behind it.
 * A null component was not scored.
 */
data class AdherenceScores(
    val score: Int,
    val duration: Int? = null,
    val distance: Int? = null,
    val tss: Int? = null,
    val intervals: Int? = null,
    val sportMatch: Boolean? = null,
    /** True when the day was linked to its session automatically. Defaults to false. */
    val autoLinked: Boolean = false,
    val sets: Int? = null,
)
