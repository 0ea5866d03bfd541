/*
 * Checks Pm5Parser.parse and ForceCurveAssembler. parse maps a characteristic UUID and a
 * notification's bytes to a typed Pm5Notification, or to null for a short frame or an unrecognised
 * UUID. ForceCurveAssembler joins force-curve packets into one curve. The frame() helper writes
 * each field little-endian at its offset, so each test sets raw integers next to the scaled values
 * it expects. Pm5Parser.machine and pacePer500 cover machine codes and pace conversion.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class Pm5ParserTest {

    /** A [size]-byte frame with each (offset, width, value) field written little-endian. */
    private fun frame(size: Int, vararg fields: Triple<Int, Int, Int>) = ByteArray(size).also { b ->
        for ((at, width, v) in fields) for (k in 0 until width) b[at + k] = (v shr (8 * k)).toByte()
    }

    /**
     * A triple of offset, width in bytes and value, consumed by frame().
     */
    private fun f(at: Int, width: Int, value: Int) = Triple(at, width, value)

    @Test
    fun parsesNotificationsAndAssemblesForceCurve() {
        // The raw integers become scaled readings: 12345 → 123.45 s, 4200 → 4.2, 11950 → 119.5 and
        // 4550 → 45.5. The last field, 225, is the machine type.
        val status1 = frame(
            17, f(0, 3, 12345), f(3, 2, 4200), f(5, 1, 28), f(6, 1, 150), f(7, 2, 11950),
            f(9, 2, 12010), f(11, 2, 12), f(13, 3, 4550), f(16, 1, 225),
        )
        assertEquals(
            Pm5Notification.AdditionalStatus1(123.45, 4.2, 28, 150, 119.5, 120.1, 12, 45.5, 225),
            Pm5Parser.parse(Pm5Uuids.ADDITIONAL_STATUS_1, status1),
        )
        // 100 → 1.0, 12150 → 121.5 and 1205 → 120.5, while the other fields pass through as
        // integers.
        val status2 = frame(
            20, f(0, 3, 100), f(3, 1, 2), f(4, 2, 210), f(6, 2, 45), f(8, 2, 12150), f(10, 2, 205),
            f(12, 2, 900), f(14, 3, 1205), f(17, 3, 500),
        )
        assertEquals(
            Pm5Notification.AdditionalStatus2(1.0, 2, 210, 45, 121.5, 205, 900, 120.5, 500),
            Pm5Parser.parse(Pm5Uuids.ADDITIONAL_STATUS_2, status2),
        )
        val stroke = Pm5Parser.parse(
            Pm5Uuids.STROKE_DATA,
            frame(
                20, f(0, 3, 6000), f(3, 3, 2505), f(6, 1, 140), f(7, 1, 80), f(8, 2, 150),
                f(10, 2, 1010), f(12, 2, 1500), f(14, 2, 900), f(16, 2, 6000), f(18, 2, 42),
            ),
        ) as Pm5Notification.StrokeData
        // 6000 → 60.0 s, 2505 → 250.5 m, 140 → 1.4 m, 80 → 0.8 s, 150 → 1.5 s and 1010 → 10.1 m.
        assertEquals(listOf(60.0, 250.5, 1.4, 0.8, 1.5, 10.1), with(stroke) {
            listOf(elapsedSeconds, distanceMeters, driveLengthMeters, driveTimeSeconds, recoveryTimeSeconds, strokeDistanceMeters)
        })
        // A raw peak of 1500 comes out as about 667.233 N.
        assertEquals(667.233, stroke.peakForceNewtons, 0.001)
        assertEquals(42, stroke.strokeCount)
        assertEquals(
            Pm5Notification.AdditionalStrokeData(60.0, 310, 1100, 42, 95, 2000),
            Pm5Parser.parse(
                Pm5Uuids.ADDITIONAL_STROKE_DATA,
                frame(15, f(0, 3, 6000), f(3, 2, 310), f(5, 2, 1100), f(7, 2, 42), f(9, 3, 95), f(12, 3, 2000)),
            ),
        )
        assertEquals(
            Pm5Notification.SplitIntervalData(600.0, 500.0, 120.0, 500, 60, 15, 1, 3),
            Pm5Parser.parse(
                Pm5Uuids.SPLIT_INTERVAL_DATA,
                frame(
                    18, f(0, 3, 60000), f(3, 3, 5000), f(6, 3, 1200), f(9, 3, 500), f(12, 2, 60),
                    f(14, 2, 15), f(16, 1, 1), f(17, 1, 3),
                ),
            ),
        )
        assertEquals(
            Pm5Notification.AdditionalEndOfWorkout(1, 500, 4, 120, 210, 30, 60, 900),
            Pm5Parser.parse(
                Pm5Uuids.ADDITIONAL_END_OF_WORKOUT,
                frame(
                    19, f(4, 1, 1), f(5, 2, 500), f(7, 1, 4), f(8, 2, 120), f(10, 2, 210),
                    f(12, 3, 30), f(15, 2, 60), f(17, 2, 900),
                ),
            ),
        )

        val curves = ForceCurveAssembler()
        // The first packet carries three points and the second two. add() returns null until the
        // curve is whole, then returns all five at once.
        val first = Pm5Parser.parse(Pm5Uuids.FORCE_CURVE, frame(8, f(0, 1, 0x23), f(2, 2, 10), f(4, 2, 20), f(6, 2, 30)))
        val second = Pm5Parser.parse(Pm5Uuids.FORCE_CURVE, frame(6, f(0, 1, 0x22), f(1, 1, 1), f(2, 2, 40), f(4, 2, 50)))
        assertNull(curves.add(first as Pm5Notification.ForceCurvePacket))
        // Each raw point is scaled by about 4.448 and truncated, so 40 → 177.9 → 177 and 50 → 222.
        assertEquals(listOf(44, 88, 133, 177, 222), curves.add(second as Pm5Notification.ForceCurvePacket))
    }

    @Test
    fun malformedFramesAndMissingReadings() {
        // One byte short of the stroke count, an unknown characteristic, and a curve missing points.
        assertNull(Pm5Parser.parse(Pm5Uuids.STROKE_DATA, ByteArray(19)))
        assertNull(Pm5Parser.parse(Pm5Uuids.SAMPLE_RATE, ByteArray(20)))
        assertNull(Pm5Parser.parse(Pm5Uuids.FORCE_CURVE, frame(6, f(0, 1, 0x13))))
        // Upper-case UUIDs match; a 16-byte status has no machine type and a 255 heart rate is none.
        val status = Pm5Parser.parse(Pm5Uuids.ADDITIONAL_STATUS_1.uppercase(), frame(16, f(6, 1, 255)))
            as Pm5Notification.AdditionalStatus1
        assertNull(status.heartRate)
        // Without a byte at offset 16, the machine type falls back to 0.
        assertEquals(0, status.machineType)
        // Codes 0 and 224 both give rower, 143 gives skierg and 226 gives bikeerg.
        assertEquals(listOf("rower", "skierg", "bikeerg", "rower"), listOf(0, 143, 226, 224).map(Pm5Parser::machine))
        // The same 120 s input gives 60 s per 500 m on the bike and stays unchanged on the ski
        // machine.
        assertEquals(60.0, Pm5Parser.pacePer500("bikeerg", 120.0))
        assertEquals(120.0, Pm5Parser.pacePer500("skierg", 120.0))
    }
}
