package app.caltetor.core.recording

/** The display-facing readout of a [PieceProgram] at a given set of totals. */
data class PieceClock(
    /** 0-based current programmed piece; equals pieces.size once the program is done. */
    val index: Int,
    val rest: Boolean,
    val unit: PieceUnit,
    /** Value remaining before the piece or rest closes (count-up magnitude for OPEN phases). */
    val value: Double,
    /** Whether [value] is a countdown to a target (vs. a count-up for an unbounded phase). */
    val countsDown: Boolean,
    /** 0–1 remaining share for bounded phases; null for count-ups, OPEN and zero targets. */
    val fractionLeft: Double?,
    val pieces: Int,
    val done: Boolean = false,
)
