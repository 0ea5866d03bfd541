/*
 * Checks how PhonePieces splits a rowing session into pieces and rests. advance() takes the
 * elapsed seconds, the meters, a third running total and the stroke list, and returns an
 * IntervalSummary each time a piece completes. resting, clock(), phaseStart() and intervals follow
 * the rest between pieces. Without a program, next() and close() cut free laps, and pieceProgram()
 * turns a Pm5Program into the recording's piece list. Within a test the calls must stay in order,
 * because each one moves the same PhonePieces forward.
 */
package app.caltetor.core.pm5

import app.caltetor.core.recording.PieceRest
import app.caltetor.core.recording.PieceUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PhonePiecesTest {

    /**
     * Only the time, watts, stroke rate and heart rate vary, so the expected averages depend on
     * these four alone.
     */
    private fun stroke(at: Double, watts: Int, rate: Int, heartRate: Int?) = RecordedStroke(
        at, 0.0, 120.0, watts, rate, 1, heartRate, 1.4, 0.8, 1.5, 600.0, 350.0, 0, 120,
    )

    private fun program(vararg intervals: Pm5Interval) =
        Pm5Program(WorkoutType.VARIABLE_INTERVAL, "rower", intervals = intervals.toList())

    @Test
    fun advancesATwoPieceProgramThroughWorkAndRest() {
        val pieces = PhonePieces(
            program(Pm5Interval("1", "work", Pm5Unit.TIME, 60, 30), Pm5Interval("2", "work", Pm5Unit.DISTANCE, 500, 30)),
        )
        val strokes = listOf(stroke(10.0, 200, 24, 140), stroke(30.0, 220, 26, 150), stroke(59.0, 0, 0, null), stroke(61.0, 400, 40, 190))
        assertEquals(emptyList(), pieces.advance(59.0, 250.0, 10.0, strokes))
        val first = pieces.advance(62.5, 260.0, 11.0, strokes).single()
        // 210 W, 25 spm and 145 bpm are the means of the strokes at 10 s and 30 s only: the
        // zero-power stroke at 59 s is left out, and so is the one at 61 s, past the 60 s piece.
        // The pace is 60 × 500 / 260 ≈ 115.4 s.
        assertEquals(IntervalSummary(0, 0.0, 60.0, 260.0, 60 * 500.0 / 260, 210, 25, 145, 11, 0, 0.0), first)
        assertTrue(pieces.resting)
        // The 30 s rest began at 60 s, so 27.5 s of it remain at 62.5 s.
        assertEquals(27.5, pieces.clock(62.5, 260.0, 11.0).value)

        assertEquals(emptyList(), pieces.advance(92.0, 265.0, 11.5, strokes))
        assertEquals(30, pieces.intervals[0].restSeconds)
        // The rest ended at 90 s, and its distance is 265 − 260, using the first reading taken
        // after it.
        assertEquals(5.0, pieces.intervals[0].restDistanceMeters)
        assertEquals(Triple(90.0, 265.0, 11.5), pieces.phaseStart())

        // The second piece counts from 265 m, so its distance is reported as 500 m although the
        // meter moved 505 m, and 200 − 90 = 110 s gives a 110 s pace.
        val second = pieces.advance(200.0, 770.0, 30.0, strokes).single()
        assertEquals(listOf(1.0, 90.0, 110.0, 500.0, 110.0), with(second) {
            listOf(index.toDouble(), startOffsetSeconds, elapsedSeconds, distanceMeters, averagePaceSeconds)
        })
        assertTrue(pieces.done)
        assertFalse(pieces.endedEarly())
        assertEquals(emptyList(), pieces.close(210.0, 800.0, 31.0, strokes))
    }

    @Test
    fun lapsWithoutProgramAndOpenRests() {
        val free = PhonePieces(null)
        // A half-second, 2 m lap yields nothing here.
        assertEquals(emptyList(), free.next(0.5, 2.0, 0.0, emptyList()))
        assertEquals(0, free.next(30.0, 120.0, 3.0, emptyList()).single().index)
        assertEquals(1, free.pieceIndex)
        // The lap runs from 30 s and 120 m to 60 s and 250 m, which is 30 s over 130 m.
        assertEquals(30.0 * 500 / 130, free.close(60.0, 250.0, 6.0, emptyList()).single().averagePaceSeconds)
        assertFalse(free.done)

        val open = Pm5Interval("1", "work", Pm5Unit.DISTANCE, 500, 90, restOpen = true)
        val last = Pm5Interval("2", "work", Pm5Unit.CALORIES, 20, 60)
        val program = PhonePieces.pieceProgram(program(open, last))
        // An open rest wins over its seconds; the last piece never rests.
        assertEquals(PieceRest(PieceUnit.OPEN), program.pieces[0].rest)
        assertNull(program.pieces[1].rest)
        assertEquals("1", program.pieces[0].step)
        assertTrue(PhonePieces.pieceProgram(Pm5Program(WorkoutType.JUST_ROW, "rower")).pieces.isEmpty())

        val pieces = PhonePieces(program(open, last))
        pieces.advance(100.0, 500.0, 8.0, emptyList())
        assertTrue(pieces.resting)
        // Rowing on during the open rest ends it as a lap; the calorie piece then counts from there.
        assertEquals(emptyList(), pieces.resume(140.0, 510.0, 8.5, emptyList()))
        // The open rest lasted from the end of the piece at 100 s to the resume at 140 s.
        assertEquals(40, pieces.intervals.single().restSeconds)
        assertFalse(pieces.resting)
        assertTrue(pieces.endedEarly())
    }
}
