package app.caltetor.core.recording

/**
 * The rest of a piece: what it ends on, and how much there is of it.
 */
data class PieceRest(
    /** What this rest ends on, in its own terms rather than wall-clock. */
    val unit: PieceUnit,
    /** The rest's length, in [unit]. */
    val value: Double = 0.0,
)
