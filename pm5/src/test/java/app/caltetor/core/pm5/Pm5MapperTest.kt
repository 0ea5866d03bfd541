/*
 * Checks two steps. Pm5Mapper.build turns a Pm5Source (sport, machine, optional steps, duration or
 * distance, split, drag factor) into either Pm5Result.Ok holding a Pm5Program or
 * Pm5Result.Rejected holding per-step reasons. Csafe.programFrames then serializes that program
 * into one or more byte frames. The helpers build work and rest steps, and a rest without seconds
 * becomes an open rest. ok() casts the result, so a rejected source fails the test with a cast
 * error.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class Pm5MapperTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * The value lands in durationSeconds for time, in durationMeters for distance, and in neither
     * for any other unit.
     */
    private fun work(unit: String, value: Int, target: String? = null, from: Double? = null, to: Double? = null) = Pm5Step(
        "work", unit, durationSeconds = value.takeIf { unit == "time" }, durationMeters = value.takeIf { unit == "distance" },
        targetType = target, targetValue = from, targetValueTo = to,
    )

    private fun rest(seconds: Int?, power: Double? = null, powerTo: Double? = null) = Pm5Step(
        "rest", if (seconds == null) "open" else "time", durationSeconds = seconds,
        targetType = power?.let { "power" }, targetValue = power, targetValueTo = powerTo,
    )

    private fun ok(source: Pm5Source) = (Pm5Mapper.build(source) as Pm5Result.Ok).program

    @Test
    fun mapsRepeatedIntervalsToProgramAndCsafeFrames() {
        // The repeat of 2 expands into two identical intervals, both carrying step "1.1". The
        // 240.0 pace target arrives as paceSeconds 120.0, and the 60 s rest becomes the work
        // interval's rest.
        val repeat = Pm5Step("repeat", repeat = 2, steps = listOf(work("distance", 500, "pace", 240.0), rest(60)))
        val program = ok(Pm5Source("rowing", steps = listOf(repeat)))
        val interval = Pm5Interval("1.1", "work", Pm5Unit.DISTANCE, 500, 60, paceSeconds = 120.0)
        assertEquals(Pm5Program(WorkoutType.VARIABLE_INTERVAL, "rower", intervals = listOf(interval, interval)), program)

        val first = intArrayOf(
            0x18, 1, 0, 0x01, 1, 8, 0x17, 1, 1, 0x03, 5, 0x80, 0, 0, 0x01, 0xF4, 0x04, 2, 0, 60,
            0x06, 4, 0, 0, 0x2E, 0xE0, 0x14, 1, 1,
        )
        // The second interval group reuses the first group's bytes from offset 6 on, with only its
        // leading three bytes changed.
        val second = intArrayOf(0x18, 1, 1) + first.copyOfRange(6, 29)
        // The length byte 59 counts the 29 + 26 + 4 bytes that follow the header, up to the
        // checksum.
        val frame = bytes(0xF1, 0x76, 59, *first, *second, 0x13, 2, 1, 1, 0x55, 0xF2)
        assertContentEquals(frame, Csafe.programFrames(program).single())
        // A smaller frame limit splits between interval groups, never inside one.
        assertEquals(listOf(34, 35), Csafe.programFrames(program, maxFrameBytes = 40).map { it.size })
    }

    @Test
    fun rejectsWhatThePm5CannotRun() {
        // Each reason names the step, a code, the step's value and the bound it missed: 50 m
        // against 100, a 700 s rest against 595, and 10 s against 20.
        val steps = listOf(work("distance", 50), rest(700), work("time", 10))
        assertEquals(
            Pm5Result.Rejected(
                listOf(
                    Pm5Reason("1", "distance_too_short", 50, 100),
                    Pm5Reason("2", "rest_too_long", 700, 595),
                    Pm5Reason("3", "time_too_short", 10, 20),
                ),
            ),
            Pm5Mapper.build(Pm5Source("rowing", steps = steps)),
        )
        fun codes(vararg steps: Pm5Step) =
            (Pm5Mapper.build(Pm5Source("rowing", steps = steps.toList())) as Pm5Result.Rejected).reasons.map { it.code }
        // A rest needs a work step before it, a second rest in a row is refused, a repeat count of
        // zero is invalid, and a work step with no unit or duration is open.
        assertEquals(listOf("rest_without_work"), codes(rest(60)))
        assertEquals(listOf("two_rests"), codes(work("time", 60), rest(60), rest(null)))
        assertEquals(listOf("invalid_step"), codes(Pm5Step("repeat", repeat = 0)))
        assertEquals(listOf("open_work_step"), codes(Pm5Step("work"), rest(30)))
        // A sport that isn't an erg is refused as a whole, with no step named.
        assertEquals(Pm5Result.Rejected(listOf(Pm5Reason(null, "not_erg_sport"))), Pm5Mapper.build(Pm5Source("swimming")))
    }

    @Test
    fun shapesSinglePiecesJustRowAndOpenRests() {
        // A single timed piece becomes FIXED_TIME on the given machine. From the 120.0 split, the
        // program gets a split value of 360 and the interval a 240.0 pace.
        val piece = ok(Pm5Source("ergometer", machine = "bikeerg", durationSeconds = 1800, splitSeconds = 120.0))
        assertEquals(
            Pm5Program(
                WorkoutType.FIXED_TIME, "bikeerg", null, Pm5Unit.TIME, 360,
                listOf(Pm5Interval(null, "work", Pm5Unit.TIME, 1800, null, paceSeconds = 240.0)),
            ),
            piece,
        )
        // Distance pieces of 5000 m and 800 m get split values of 500 and 800.
        assertEquals(listOf(500, 800), listOf(5000, 800).map { ok(Pm5Source("rowing", distanceMeters = it)).splitValue })

        // A lone work step with no duration becomes JUST_ROW and carries the drag factor along.
        val justRow = ok(Pm5Source("rowing", steps = listOf(Pm5Step("work")), dragFactor = 110))
        assertEquals(Pm5Program(WorkoutType.JUST_ROW, "rower", 110), justRow)
        assertContentEquals(bytes(0xF1, 0x76, 7, 1, 1, 1, 0x13, 2, 1, 1, 0x61, 0xF2), Csafe.programFrames(justRow).single())
        // Routed to address 0xF1: the route byte is stuffed and left out of the checksum.
        assertContentEquals(
            bytes(0xF0, 0xF3, 0x01, 0, 0x76, 7, 1, 1, 1, 0x13, 2, 1, 1, 0x61, 0xF2),
            Csafe.programFrames(justRow, destination = 0xF1).single(),
        )

        // The 250–230 pace target becomes paceMin 115.0 and paceMax 125.0, half of each bound with
        // the smaller one first. The open rest's 100–140 power range gives restWatts 120.0, its
        // midpoint, and restSeconds becomes 0.
        val open = ok(Pm5Source("rowing", steps = listOf(work("time", 120, "pace", 250.0, 230.0), rest(null, 100.0, 140.0), work("time", 120))))
        assertEquals(WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST, open.workoutType)
        with(open.intervals[0]) {
            assertEquals(listOf(true, 0, 115.0, 125.0, 120.0), listOf(restOpen, restSeconds, paceMin, paceMax, restWatts))
        }
        val payload = Csafe.programFrames(open).single().toList()
        // Interval type 3 (time, undefined rest), then the undefined-rest workout type after the intervals.
        assertEquals(listOf<Byte>(0x17, 1, 3), payload.subList(9, 12))
        assertEquals(bytes(0x01, 1, 9, 0x05, 5, 0x80, 0, 0, 0, 0, 0x13, 2, 1, 1).toList(), payload.dropLast(2).takeLast(14))

        // A terminated reply yields a status, while three bytes with no end flag yield null.
        assertEquals(Csafe.FrameStatus.BAD, Csafe.previousFrameStatus(bytes(0xF1, 0x21, 0, 0xF2)))
        assertEquals(null, Csafe.previousFrameStatus(bytes(0xF0, 0x01, 0x00)))
    }
}
