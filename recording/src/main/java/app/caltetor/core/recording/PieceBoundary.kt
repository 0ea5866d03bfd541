package app.caltetor.core.recording

/**
 * Segmentation record for one closed piece phase (work, or its rest, or an OPEN
 * piece's lap). Boundaries chain by construction: a phase opens at the totals
 * captured when the previous one closed.
 */
data class PieceBoundary(
    val index: Int,
    val rest: Boolean,
    val startSeconds: Double,
    val endSeconds: Double,
    val startDistance: Double,
    val endDistance: Double,
    val startCalories: Double = 0.0,
    val endCalories: Double = 0.0,
)
