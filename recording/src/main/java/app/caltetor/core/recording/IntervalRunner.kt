package app.caltetor.core.recording

/**
 * Advances a [PieceProgram] from checkpoint [advance] calls. Pure and wall-clock
 * free: totals carry across pieces, so only cumulative time/distance/calories are
 * fed in.
 *
 * A piece ends when cumulative crosses its end; the end belongs to the closing
 * piece, so the interval that finishes work and the rest after it each
 * segment cleanly. A rest of zero closes as soon as it is reached.
 * [clock] evaluates live against the start of the current phase.
 */
class IntervalRunner(private val program: PieceProgram) {
    /**
     * Runs from 0 to pieces.size; reaching pieces.size means done.
     */
    private var index = 0
    var resting = false
        private set
    private var startSeconds = 0.0
    private var startDistance = 0.0
    private var startCalories = 0.0

    /** Programmed pieces consumed so far, capped at the program size. */
    val pieceIndex: Int get() = index.coerceAtMost(program.pieces.size)
    val done: Boolean get() = index >= program.pieces.size

    /**
     * Close as many pieces as the cumulative distance/calories/time now covers.
     * One call may close several (a catch-up burst).
     * An OPEN piece never closes here — it needs [lap].
     */
    fun advance(seconds: Double, distance: Double, calories: Double = 0.0): List<PieceBoundary> {
        val closed = ArrayList<PieceBoundary>()
        while (true) {
            if (done) return closed
            val (unit, value) = phase() ?: return closed
            val end = when (unit) {
                PieceUnit.TIME -> startSeconds + value
                PieceUnit.DISTANCE -> startDistance + value
                PieceUnit.CALORIES -> startCalories + value
                // An OPEN phase blocks the loop, so later pieces wait until lap or skip closes it.
                PieceUnit.OPEN -> return closed
            }
            val reached = when (unit) {
                PieceUnit.TIME -> seconds
                PieceUnit.DISTANCE -> distance
                PieceUnit.CALORIES -> calories
                PieceUnit.OPEN -> return closed
            }
            // Equality closes, so a zero-value phase closes on the first check and the loop moves
            // straight on to the next one.
            if (reached < end) return closed
            // The crossing total is pinned to the exact target so overshoot carries into the next
            // phase: a 60 s piece from 0 checked at 62.5 s closes at 60, and its rest starts at
            // 60. The other totals take the live values.
            val closedSeconds = if (unit == PieceUnit.TIME) end else seconds
            val closedDistance = if (unit == PieceUnit.DISTANCE) end else distance
            val closedCalories = if (unit == PieceUnit.CALORIES) end else calories
            closed += close(closedSeconds, closedDistance, closedCalories)
        }
    }

    /** Closes the current phase at the given totals if it is OPEN; no-op otherwise. */
    fun lap(seconds: Double, distance: Double, calories: Double = 0.0): List<PieceBoundary> {
        // Once the program is done, phase is null, so lap returns nothing.
        val (unit, _) = phase() ?: return emptyList()
        return if (unit == PieceUnit.OPEN) listOf(close(seconds, distance, calories)) else emptyList()
    }

    /** Closes the current phase immediately, whatever its unit. No-op once the program is done. */
    fun skip(seconds: Double, distance: Double, calories: Double = 0.0): List<PieceBoundary> {
        if (done) return emptyList()
        return listOf(close(seconds, distance, calories))
    }

    /**
     * The readout at the given live totals. [PieceClock.fractionLeft] is the
     * remaining share of a bounded phase; null for count-ups, OPEN and zero targets.
     */
    fun clock(seconds: Double, distance: Double, calories: Double = 0.0): PieceClock {
        val total = program.pieces.size
        val (unit, value) = phase()
            ?: return PieceClock(total, false, PieceUnit.OPEN, 0.0, false, null, total, done = true)
        val passed = when (unit) {
            PieceUnit.TIME -> seconds - startSeconds
            PieceUnit.DISTANCE -> distance - startDistance
            PieceUnit.CALORIES -> calories - startCalories
            // OPEN phases count up elapsed seconds from the phase start, whatever the piece's
            // unit.
            PieceUnit.OPEN -> return PieceClock(index, resting, PieceUnit.TIME, seconds - startSeconds, false, null, total)
        }
        // Clamped so a phase that has overshot reads 0 until advance closes it.
        val left = (value - passed).coerceAtLeast(0.0)
        return PieceClock(
            index = index,
            rest = resting,
            unit = unit,
            value = left,
            countsDown = true,
            fractionLeft = if (value > 0) (left / value).coerceIn(0.0, 1.0) else null,
            pieces = total,
        )
    }

    /** The work target when working, the rest target when resting. null = program done. */
    private fun phase(): Pair<PieceUnit, Double>? {
        val piece = program.pieces.getOrNull(index) ?: return null
        // rest is non-null here because close only sets resting when the piece has a rest.
        return if (resting) piece.rest!!.let { it.unit to it.value } else piece.unit to piece.value
    }

    /** Records the current phase's boundary at the given totals and moves on to the next phase. */
    private fun close(endSeconds: Double, endDistance: Double, endCalories: Double): PieceBoundary {
        val boundary = PieceBoundary(index, resting, startSeconds, endSeconds, startDistance, endDistance, startCalories, endCalories)
        // Work closes into its rest; the rest (and rest-less work, and OPEN laps) close into the next piece.
        if (!resting && program.pieces[index].rest != null) resting = true else { resting = false; index++ }
        startSeconds = endSeconds
        startDistance = endDistance
        startCalories = endCalories
        return boundary
    }
}
