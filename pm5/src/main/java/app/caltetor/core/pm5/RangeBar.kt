package app.caltetor.core.pm5

/**
 * Immutable model of a range bar: one band, an optional marker and a verdict.
 *
 * @param bandStart start of the band.
 * @param bandEnd   end of the band.
 * @param marker    marker position, or null when there is none.
 * @param pinned    true when the marker is pinned.
 * @param verdict   the verdict, or null when there is none.
 * @param step      how far the marker sits from the band, or null.
 */
data class RangeBar(
    val bandStart: Double,
    val bandEnd: Double,
    val marker: Double?,
    val pinned: Boolean,
    val verdict: Verdict?,
    val step: RangeStep?,
)
