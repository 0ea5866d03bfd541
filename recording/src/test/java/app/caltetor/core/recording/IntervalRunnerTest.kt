/*
 * Exercises IntervalRunner over a PieceProgram. advance closes pieces and rests as time and
 * distance pass, and clock reports progress in the current phase. lap and skip close phases by
 * hand.
 */
package app.caltetor.core.recording

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IntervalRunnerTest {

    /**
     * 60 s of work with a 30 s rest, then 500 m.
     */
    private val twoPieces = PieceProgram(
        listOf(
            Piece(PieceUnit.TIME, 60.0, PieceRest(PieceUnit.TIME, 30.0)),
            Piece(PieceUnit.DISTANCE, 500.0),
        ),
    )

    @Test
    fun advancesThroughWorkAndRest() {
        val runner = IntervalRunner(twoPieces)
        assertEquals(emptyList(), runner.advance(59.0, 250.0))
        val work = runner.advance(62.5, 260.0).single()
        assertEquals(PieceBoundary(0, false, 0.0, 60.0, 0.0, 260.0, 0.0, 0.0), work)
        assertTrue(runner.resting)
        val clock = runner.clock(75.0, 260.0)
        // 15 s into the 30 s rest, half of it remains.
        assertEquals(15.0, clock.value)
        assertEquals(0.5, clock.fractionLeft)
        runner.advance(90.0, 270.0)
        assertEquals(1, runner.pieceIndex)
        // The distance piece began at 270 m, so 770 m completes its 500 m.
        runner.advance(200.0, 770.0)
        assertTrue(runner.done)
        assertTrue(runner.clock(200.0, 770.0).done)
    }

    @Test
    fun oneAdvanceClosesSeveralPieces() {
        val runner = IntervalRunner(twoPieces)
        // At 120 s the work (ended at 60 s) and the rest (ended at 90 s) both close in one call.
        val closed = runner.advance(120.0, 900.0)
        assertEquals(listOf(false, true), closed.map { it.rest })
        assertEquals(90.0, closed[1].endSeconds)
        // The distance piece starts from the live distance at the rest's close.
        assertEquals(emptyList(), runner.advance(130.0, 1399.0))
        // 900 m plus 500 m puts the end at 1400 m.
        assertEquals(1400.0, runner.advance(131.0, 1450.0).single().endDistance)
        assertTrue(runner.done)
    }

    @Test
    fun lapClosesOnlyAnOpenPhaseAndSkipClosesAny() {
        val runner = IntervalRunner(PieceProgram(listOf(Piece(PieceUnit.TIME, 60.0), Piece(PieceUnit.OPEN))))
        assertEquals(emptyList(), runner.lap(10.0, 40.0))
        assertEquals(1, runner.skip(10.0, 40.0).size)
        assertEquals(emptyList(), runner.advance(1000.0, 4000.0))
        // After the skip at 10 s the open piece counts time from there: 25 minus 10 gives 15.
        assertEquals(PieceUnit.TIME, runner.clock(25.0, 90.0).unit)
        assertEquals(15.0, runner.clock(25.0, 90.0).value)
        assertEquals(1, runner.lap(30.0, 100.0).size)
        assertTrue(runner.done)
        assertEquals(emptyList(), runner.skip(31.0, 100.0))
    }
}
