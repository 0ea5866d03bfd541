package app.caltetor.core.pm5

import app.caltetor.core.recording.IntervalRunner
import app.caltetor.core.recording.Piece
import app.caltetor.core.recording.PieceBoundary
import app.caltetor.core.recording.PieceClock
import app.caltetor.core.recording.PieceProgram
import app.caltetor.core.recording.PieceRest
import app.caltetor.core.recording.PieceUnit

/**
 * Phone-side piece sequencing for a PM5 program. An [IntervalRunner] works out where
 * pieces and rests begin and end; this class turns those boundaries into interval
 * summaries built from the recorded strokes.
 */
class PhonePieces
{
    val pieces: PieceProgram
    private val runner: IntervalRunner

    private val _intervals = mutableListOf<IntervalSummary>()
    val intervals: List<IntervalSummary> get() = _intervals

    /** True once the program has pieces and the runner has finished them all. */
    val done: Boolean
        get() = pieces.pieces.isNotEmpty() && runner.done

    /** True while the runner is in a rest between pieces. */
    val resting: Boolean
        get() = runner.resting

    // Laps marked by next() when there is no program of pieces to step through.
    private var marks = 0

    /** The runner's piece index plus the laps marked without a program. */
    val pieceIndex: Int
        get() = runner.pieceIndex + marks

    // Where the current piece began.
    private var pieceStartSeconds = 0.0
    private var pieceStartDistance = 0.0
    private var pieceStartCalories = 0.0

    /** The runner's clock at the given totals. */
    fun clock(seconds: Double, distance: Double, calories: Double): PieceClock
    {
        return runner.clock(seconds, distance, calories)
    }

    /** Seconds, distance and calories at which the current piece began. */
    fun phaseStart(): Triple<Double, Double, Double>
    {
        return Triple(pieceStartSeconds, pieceStartDistance, pieceStartCalories)
    }

    /** True when the program has pieces that the runner has not yet finished. */
    fun endedEarly(): Boolean
    {
        return pieces.pieces.isNotEmpty() && !runner.done
    }

    constructor(program: Pm5Program?)
    {
        pieces = pieceProgram(program)
        runner = IntervalRunner(pieces)
    }

    /**
     * Feed the current totals to the runner; returns the summaries of the pieces that closed.
     */
    fun advance(seconds: Double, distance: Double, calories: Double, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        return apply(runner.advance(seconds, distance, calories), strokes)
    }

    /**
     * Close the open piece at the current totals.
     */
    fun lap(seconds: Double, distance: Double, calories: Double, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        return apply(runner.lap(seconds, distance, calories), strokes)
    }

    /**
     * Move on to the next piece. With a program the runner skips ahead; without one a lap
     * is marked at the current totals.
     */
    fun next(seconds: Double, distance: Double, calories: Double, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        if (pieces.pieces.isNotEmpty())
        {
            return apply(runner.skip(seconds, distance, calories), strokes)
        }

        // Less than a second into the piece closes nothing.
        if (seconds - pieceStartSeconds < 1)
        {
            return emptyList()
        }

        val boundary = PieceBoundary(pieceIndex, false,
            pieceStartSeconds, seconds, pieceStartDistance, distance,
            pieceStartCalories, calories)

        // This is incremented only after the boundary is built, so the boundary carries the index
        // of the lap being closed.
        marks++

        return apply(listOf(boundary), strokes)
    }

    /**
     * The workout ended: the open piece closes at the given totals, or a rest in progress
     * is banked into the last interval. Returns the piece summary, or empty when there is
     * nothing to close.
     */
    fun close(seconds: Double, distance: Double, calories: Double, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        if (done)
        {
            return emptyList()
        }

        if (runner.resting)
        {
            // The start was moved to the end of the last piece, so this measures the rest taken so
            // far.
            restInto(seconds - pieceStartSeconds, distance - pieceStartDistance)
            return emptyList()
        }

        if (seconds - pieceStartSeconds < 1)
        {
            return emptyList()
        }

        // Unlike next(), this leaves marks and the piece start unchanged. The summary is still
        // appended to intervals.
        val boundary = PieceBoundary(pieceIndex, false,
            pieceStartSeconds, seconds, pieceStartDistance, distance,
            pieceStartCalories, calories)

        return listOf(summarise(boundary, strokes))
    }

    /**
     * Resuming during a rest whose clock does not count down ends the rest as a lap.
     */
    fun resume(seconds: Double, distance: Double, calories: Double, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        // A counting-down rest is left for the runner to end.
        return if (runner.resting && !runner.clock(seconds, distance, calories).countsDown)
            lap(seconds, distance, calories, strokes)
        else
            emptyList()
    }

    /**
     * Summarise each closed piece and fold each rest into the interval before it; the next
     * piece starts where the boundary ended.
     */
    private fun apply(boundaries: List<PieceBoundary>, strokes: List<RecordedStroke>): List<IntervalSummary>
    {
        val closed = mutableListOf<IntervalSummary>()

        for (b in boundaries)
        {
            if (b.rest)
            {
                restInto(b.endSeconds - b.startSeconds, b.endDistance - b.startDistance)
            }
            else
            {
                closed.add(summarise(b, strokes))
            }

            // The start moves to the boundary end for rests too. Rest time is therefore never
            // counted in the following piece.
            pieceStartSeconds = b.endSeconds
            pieceStartDistance = b.endDistance
            pieceStartCalories = b.endCalories
        }

        return closed
    }

    private fun restInto(seconds: Double, distance: Double)
    {
        // A rest that arrives before any interval has been recorded is dropped.
        val last = _intervals.lastOrNull() ?: return

        // This replaces any rest already set on the last interval rather than adding to it.
        // Seconds are truncated, so 59.9 becomes 59.
        _intervals[_intervals.size - 1] = last.copy(restSeconds = seconds.toInt(), restDistanceMeters = distance)
    }

    /**
     * Close a piece from the strokes that fell inside it and append its summary.
     */
    private fun summarise(b: PieceBoundary, strokes: List<RecordedStroke>): IntervalSummary
    {
        // The start is exclusive and the end inclusive, so a stroke landing exactly on a boundary
        // counts toward the earlier piece only, never both.
        val inside = strokes.filter { it.elapsedSeconds > b.startSeconds && it.elapsedSeconds <= b.endSeconds }
        val distance = b.endDistance - b.startDistance
        val duration = b.endSeconds - b.startSeconds

        // The index is the count of intervals already recorded, so indices run 0, 1, 2… in the
        // order pieces close. Pace example: 240 s over 1000 m gives 120 s per 500 m. With no
        // distance the pace is 0. Calories and averages are truncated to whole numbers.
        return IntervalSummary(
            _intervals.size, b.startSeconds, duration, distance,
            // seconds per 500 m
            averagePaceSeconds = if (distance > 0) duration * 500.0 / distance else 0.0,
            averageWatts = orZero(inside.map { it.watts }.filter { it > 0 }.average()),
            averageStrokeRate = orZero(inside.map { it.strokeRate }.filter { it > 0 }.average()),
            averageHeartRate = inside.mapNotNull { it.heartRate }.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            calories = (b.endCalories - b.startCalories).toInt(),
            restSeconds = 0,
            restDistanceMeters = 0.0
        ).also { _intervals.add(it) }
    }

    // average() of an empty list is NaN, so a piece with no positive watts or stroke rate reports
    // 0. Zero readings are filtered out before averaging, so they do not pull the mean down.
    private fun orZero(value: Double): Int = if (value.isNaN()) 0 else value.toInt()

    companion object
    {
        /**
         * The pieces of the PM5 program. A just-row program, or none, gives no pieces; the
         * last piece never carries a rest.
         */
        fun pieceProgram(program: Pm5Program?): PieceProgram
        {
            if (program == null || program.workoutType == WorkoutType.JUST_ROW)
            {
                return PieceProgram(emptyList())
            }

            val last = program.intervals.lastIndex

            return PieceProgram(program.intervals.mapIndexed { i, interval ->
                Piece(
                    unit = when (interval.unit)
                    {
                        Pm5Unit.TIME -> PieceUnit.TIME
                        Pm5Unit.DISTANCE -> PieceUnit.DISTANCE
                        Pm5Unit.CALORIES -> PieceUnit.CALORIES
                    },
                    value = interval.value.toDouble(),
                    rest = when
                    {
                        // The last piece never gets a rest, so the program ends when its last
                        // piece does.
                        i == last -> null
                        // An open rest takes precedence over any rest seconds on the same
                        // interval.
                        interval.restOpen -> PieceRest(PieceUnit.OPEN)
                        (interval.restSeconds ?: 0) > 0 -> PieceRest(PieceUnit.TIME, interval.restSeconds!!.toDouble())
                        else -> null
                    },
                    step = interval.step
                )
            })
        }

        /** The first calorie interval of the program, if any. */
        fun calorieStep(program: Pm5Program?): Pm5Interval?
        {
            return program?.intervals?.firstOrNull { it.unit == Pm5Unit.CALORIES }
        }

        /** The first distance interval of the program, if any. */
        fun distanceStep(program: Pm5Program?): Pm5Interval?
        {
            return program?.intervals?.firstOrNull { it.unit == Pm5Unit.DISTANCE }
        }
    }
}
