/*
 * Tests the coaching arithmetic on a two-interval program. It covers TargetJudge averaging
 * per-stroke readings against pace, power and heart-rate targets, and IntervalClock choosing what
 * the interval display counts. It also covers WPrimeBalance drawing W' down with power above
 * critical power and refilling it below.
 */
package app.caltetor.core.pm5

import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CoachingMathTest {

    private val program = Pm5Program(
        WorkoutType.VARIABLE_INTERVAL, "rower",
        intervals = listOf(
            Pm5Interval("1", "work", Pm5Unit.DISTANCE, 500, 60, paceSeconds = 120.0, wattsMin = 200.0, wattsMax = 240.0),
            Pm5Interval("2", "work", Pm5Unit.TIME, 300, 90, restOpen = true, heartRate = 150),
        ),
    )

    @Test
    fun targetJudgeAveragesStrokesPerInterval() {
        val judge = TargetJudge()
        val first = judge.accept(LiveState(intervalIndex = 0, strokeCount = 1, paceSeconds = 121.0, watts = 190), program)
        assertEquals(Verdict.HIT, first.getValue(TargetKind.PACE).verdict)
        // The 200–240 W band fills the middle third of the bar, so the bar spans 160–280 W and 190
        // W lands at (190 − 160) / 120 = 0.25.
        assertEquals(RangeBar(1 / 3.0, 2 / 3.0, 0.25, false, Verdict.UNDER, RangeStep.NEAR), first.getValue(TargetKind.WATTS))
        // The same stroke again adds nothing; the next one averages 190 and 250 into the band.
        judge.accept(LiveState(intervalIndex = 0, strokeCount = 1, watts = 400), program)
        assertEquals(Verdict.HIT, judge.accept(LiveState(intervalIndex = 0, strokeCount = 2, watts = 250), program)[TargetKind.WATTS]?.verdict)
        // A new interval clears the averages: the heart rate alone is judged, far over its band.
        val second = judge.accept(LiveState(intervalIndex = 1, strokeCount = 2, watts = 250, heartRate = 175), program)
        assertEquals(setOf(TargetKind.HEART_RATE), second.keys)
        assertEquals(RangeStep.FAR, second.getValue(TargetKind.HEART_RATE).step)
        assertEquals(second, judge.current())
    }

    @Test
    fun intervalClockCountsIntervalsAndRests() {
        val work = IntervalClock.of(program, LiveState(intervalIndex = 0, intervalDistanceMeters = 380.0))
        // Rowing 380 of 500 m leaves 120 m, and 120 / 500 gives the 0.24 fraction.
        assertEquals(IntervalClock(true, Pm5Unit.DISTANCE, 120.0, 0.24, false), work)
        // Rowing past the interval's distance clamps the remainder to zero rather than letting it
        // go negative.
        assertEquals(0.0, IntervalClock.of(program, LiveState(intervalIndex = 0, intervalDistanceMeters = 512.0)).value)
        val rest = IntervalClock.of(program, LiveState(resting = true, restOfIndex = 0, restSecondsLeft = 40.0))
        // Having 40 s left of the first interval's 60 s rest gives the 40/60 fraction.
        assertEquals(IntervalClock(true, Pm5Unit.TIME, 40.0, 40 / 60.0, true), rest)
        // An open rest counts up; a just-row program shows elapsed time with no ring.
        val open = IntervalClock.of(program, LiveState(resting = true, restOfIndex = 1, restSecondsLeft = 10.0, restElapsedSeconds = 12.0))
        assertEquals(IntervalClock(false, Pm5Unit.TIME, 12.0, null, true), open)
        val free = IntervalClock.of(program.copy(workoutType = WorkoutType.JUST_ROW), LiveState(elapsedSeconds = 95.0))
        assertEquals(IntervalClock(false, Pm5Unit.TIME, 95.0, null, false), free)
    }

    @Test
    fun wPrimeBalanceDrawsAndRefills() {
        // Rowing 50 W above the 250 W critical power for 10 s draws 50 × 10 = 500 J.
        assertEquals(19_500.0, WPrimeBalance.step(20_000.0, 300.0, 10.0, 250.0, 20_000.0))
        fun stroke(at: Double, watts: Int) = RecordedStroke(at, 0.0, 0.0, watts, 0, 0, null, 0.0, 0.8, 1.2, 0.0, 0.0, 0, 0)
        // An 8 s gap counts 5 s at 300 W and 3 s at rest; a repeated time is skipped; the tail gets
        // drive plus recovery (2 s).
        val afterGap = 20_000 - 250 * exp(-250 * 3 / 20_000.0)
        val balance = WPrimeBalance.fromStrokes(listOf(stroke(0.0, 300), stroke(8.0, 300), stroke(8.0, 300)), 250.0, 20_000.0)
        // After the gap, the final stroke's 2 s at 300 W draws another 50 × 2 = 100.
        assertEquals(afterGap - 100, balance!!, 1e-9)
        assertNull(WPrimeBalance.fromStrokes(emptyList(), 250.0, 20_000.0))
        // A zero critical power gives null, as does an empty stroke list.
        assertNull(WPrimeBalance.fromStrokes(listOf(stroke(0.0, 300)), 0.0, 20_000.0))
    }
}
