/*
 * Feeds ErgRecorder a scripted series of PM5 notifications stamped with wall-clock times, and
 * checks the strokes, interval summaries, rest state and end it reports. A stroke is emitted only
 * once a StrokeData and an AdditionalStrokeData with the same stroke count have both arrived, in
 * either order. The live state merges general status, rest and split data.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ErgRecorderTest {

    private val program = Pm5Program(
        WorkoutType.VARIABLE_INTERVAL, "rower",
        intervals = listOf(
            Pm5Interval("1", "work", Pm5Unit.DISTANCE, 500, 60),
            Pm5Interval("2", "work", Pm5Unit.DISTANCE, 500, 0),
        ),
    )

    /**
     * Builds a GeneralStatus with the given workout state, elapsed seconds and interval distance,
     * with every other field fixed.
     */
    private fun general(state: Int, seconds: Double = 0.0, meters: Double = 0.0) =
        Pm5Input(Pm5Notification.GeneralStatus(seconds, meters, 8, 0, state, 1, 0, 0, 0, 0, 120))

    private fun status1(restSeconds: Double = 0.0) =
        Pm5Input(Pm5Notification.AdditionalStatus1(0.0, 4.0, 30, 150, 125.0, 126.0, 0, restSeconds, 0))

    private fun stroke(seconds: Double, meters: Double, count: Int) = Pm5Input(
        Pm5Notification.StrokeData(seconds, meters, 1.4, 0.8, 1.5, 10.0, 600.0, 350.0, 600.0, count),
    )

    private fun power(count: Int, watts: Int = 250) =
        Pm5Input(Pm5Notification.AdditionalStrokeData(0.0, watts, 900, count, 95, 500))

    private fun split(rest: Int) = listOf(
        Pm5Input(Pm5Notification.SplitIntervalData(120.0, 500.0, 120.0, 500, rest, 0, 1, 1)),
        Pm5Input(Pm5Notification.AdditionalSplitIntervalData(120.0, 28, 155, null, 120.0, 30, 900, 4.1, 203, 120, 1, 0)),
    )

    @Test
    fun recordsStrokesIntervalsRestAndEnd() {
        val rec: MachineRecorder = ErgRecorder(program)
        rec.accept(100.0, general(WorkoutState.INTERVAL_WORK_DISTANCE, 2.0, 8.0))
        rec.accept(100.0, status1())
        // StrokeData alone returns nothing, because its power half for count 1 has not yet
        // arrived.
        assertEquals(emptyList(), rec.accept(100.0, stroke(2.0, 8.0, 1)))
        val first = (rec.accept(100.5, power(1)).single() as ErgRecorder.Event.Stroke).stroke
        // Elapsed time advances with the wall clock: the status said 2.0 s at time 100.0, so the
        // stroke completed at 100.5 reads 2.5 s. The pace comes from AdditionalStatus1.
        assertEquals(listOf(2.5, 8.0, 125.0), listOf(first.elapsedSeconds, first.distanceMeters, first.paceSeconds))
        assertEquals(listOf(250, 30, 150, 0, 120), with(first) { listOf(watts, strokeRate, heartRate, intervalIndex, dragFactor) })
        assertEquals("rower", rec.machine)

        rec.accept(220.0, split(60)[0])
        val summary = (rec.accept(220.0, split(60)[1]).single() as ErgRecorder.Event.Interval).summary
        assertEquals(IntervalSummary(0, 0.0, 120.0, 500.0, 120.0, 203, 28, 155, 30, 60, 0.0), summary)

        rec.accept(240.0, general(WorkoutState.INTERVAL_REST))
        rec.accept(240.0, status1(restSeconds = 20.0))
        with(rec.live) {
            assertTrue(resting)
            assertEquals(0, restOfIndex)
            // The split announced a 60 s rest and AdditionalStatus1 reports 20 s of it gone,
            // leaving 40 s.
            assertEquals(40.0, restSecondsLeft)
            assertEquals(1, intervalIndex)
        }

        rec.accept(285.0, general(WorkoutState.INTERVAL_WORK_DISTANCE, 3.0, 10.0))
        rec.accept(285.0, stroke(3.0, 10.0, 2))
        val next = (rec.accept(285.0, power(2)).single() as ErgRecorder.Event.Stroke).stroke
        // Distance is cumulative over the workout: 500 m from the first interval plus 10 m into
        // the second gives 510 m.
        assertEquals(510.0, next.distanceMeters)
        assertEquals(1, next.intervalIndex)
        assertEquals(510.0, rec.live.distanceMeters)

        val end = Pm5Input(Pm5Notification.EndOfWorkout(300.0, 1000.0, 28, 160, 150, 120, 170, 120, 110, 8, 120.0))
        assertEquals(listOf(ErgRecorder.Event.Finished), rec.accept(300.0, end))
        assertEquals(emptyList(), rec.accept(301.0, general(WorkoutState.WORKOUT_END)))
        assertTrue(rec.live.finished)
        assertTrue(rec.endedEarly()) // one of two intervals
        assertEquals("variable_interval", (rec as ErgRecorder).reportedWorkoutType())
    }

    @Test
    fun pairsStrokesByCountAndFillsAnOpenRestFromTheGap() {
        val rec = ErgRecorder(program)
        assertEquals(emptyList(), rec.accept(0.0, MachineTick))
        // A finished state before any stroke ends nothing.
        assertEquals(emptyList(), rec.accept(1.0, general(WorkoutState.WORKOUT_END)))
        rec.accept(10.0, power(5))
        assertEquals(emptyList(), rec.accept(10.0, stroke(10.0, 40.0, 4)))
        // StrokeData for count 5 pairs with the AdditionalStrokeData for count 5 that arrived
        // earlier, while the count-4 StrokeData found no partner.
        assertEquals(1, rec.accept(10.0, stroke(10.0, 40.0, 5)).size)
        // The force curve goes to the newest stroke without one.
        rec.accept(10.5, Pm5Input(Pm5Notification.ForceCurvePacket(1, 0, listOf(100))))
        // The raw sample of 100 is stored converted, and reads as 444 in the newtons field.
        assertEquals(listOf(444), rec.strokes.single().forceCurveNewtons)

        split(0).forEach { rec.accept(120.0, it) }
        // The next block starts 2 s into its first stroke at 170 s: the rest was 48 s.
        rec.accept(170.0, stroke(2.0, 6.0, 6))
        rec.accept(170.0, power(6))
        // split(0) announced no rest, so the recorder derives the rest from the gap between the
        // split at 120 s and the start of the new block.
        assertEquals(48, rec.intervals.single().restSeconds)
        assertFalse(rec.live.resting)
        // No EndOfWorkout was fed in this recording, and the reported workout type is null.
        assertEquals(null, rec.reportedWorkoutType())
    }
}
