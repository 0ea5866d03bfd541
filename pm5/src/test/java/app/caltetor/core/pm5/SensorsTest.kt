/*
 * Checks the parsers for standard heart-rate notifications, for body-sensor location, and for a
 * core-temperature characteristic with its control point. parse() gives only the bpm or null,
 * while parseFull() also returns contact and RR intervals. The core parser returns a CoreReading
 * whose missing fields are null. CoreTempControl both builds the heart-rate write and reads the
 * answer to it.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class SensorsTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun heartRateInBothFormats() {
        // 8-bit, contact detected, one RR interval and an odd trailing byte.
        assertEquals(HeartRateSample(72, true, listOf(1024)), HeartRateMeasurement.parseFull(bytes(0x16, 72, 0x00, 0x04, 0x01)))
        // 16-bit with energy expended skipped before the RR interval; no contact support.
        assertEquals(HeartRateSample(300, null, listOf(800)), HeartRateMeasurement.parseFull(bytes(0x19, 0x2C, 0x01, 9, 9, 0x20, 0x03)))
        // parse() gives null for a zero bpm, and for a 16-bit value with only one byte behind it.
        assertEquals(150, HeartRateMeasurement.parse(bytes(0x00, 150)))
        assertNull(HeartRateMeasurement.parse(bytes(0x00, 0)))
        assertNull(HeartRateMeasurement.parse(bytes(0x01, 0x2C)))
        // Codes 1 and 6 name locations, while 7 and an empty value give null.
        assertEquals(listOf("chest", "foot", null, null), listOf(bytes(1), bytes(6), bytes(7), bytes()).map(BodySensorLocation::name))
    }

    @Test
    fun coreTemperatureAndControlPoint() {
        // Fahrenheit with skin, QoC good + heart rate receiving, a heart rate and heat strain 4.5.
        val full = bytes(0x3D, 0x84, 0x26, 0x1C, 0x25, 0x23, 150, 0x2D)
        assertEquals(
            CoreReading(37.0, 35.0, CoreQuality.GOOD, CoreHeartRateState.RECEIVING, 150, 4.5),
            CoreTemperatureMeasurement.parse(full),
        )
        // Celsius, the undefined field skipped, heat strain not available.
        assertEquals(CoreReading(-10.0, null, null, null, null, null), CoreTemperatureMeasurement.parse(bytes(0x22, 0x18, 0xFC, 1, 2, 0xFF)))
        // No core reading drops the heat strain; a truncated skin field keeps the core.
        val missing = CoreTemperatureMeasurement.parse(bytes(0x20, 0xFF, 0x7F, 0x2D))!!
        // A core value of 0x7FFF leaves core and heat strain null, and the reading is then not
        // usable.
        assertEquals(null to null, missing.coreC to missing.heatStrainIndex)
        assertFalse(missing.usable)
        assertEquals(CoreReading(36.5, null, null, null, null, null), CoreTemperatureMeasurement.parse(bytes(0x01, 0x42, 0x0E, 0x01)))
        // A flags byte with a single data byte is too short for the core value and gives null.
        assertNull(CoreTemperatureMeasurement.parse(bytes(0x00, 0x42)))

        // A heart rate above 255 is written as 0xFF after the opcode, and null sends the opcode
        // alone.
        assertContentEquals(bytes(0x13, 0xFF), CoreTempControl.heartRate(300))
        assertContentEquals(bytes(0x13), CoreTempControl.heartRate(null))
        // An answer starts with 0x80 and echoes the opcode. Result 2 maps to NOT_SUPPORTED, and an
        // unlisted result code maps to UNKNOWN.
        assertEquals(CoreTempControl.Answer(0x13, CoreTempControl.Result.NOT_SUPPORTED), CoreTempControl.answer(bytes(0x80, 0x13, 2)))
        assertEquals(CoreTempControl.Result.UNKNOWN, CoreTempControl.answer(bytes(0x80, 0x13, 9))?.result)
        // A first byte other than 0x80 gives null.
        assertNull(CoreTempControl.answer(bytes(0x13, 0x13, 1)))
    }
}
