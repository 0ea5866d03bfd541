package app.caltetor.core.pm5

import kotlin.math.roundToInt

/**
 * Parser for the Core Body Temperature measurement characteristic.
 *
 * Layout:
 *
 * ```
 *   0   flags        bit0 skin present, bit1 undefined field, bit2 QoC + HRS,
 *                    bit3 temperature unit (0 Celsius, 1 Fahrenheit),
 *                    bit4 heart rate, bit5 heat strain
 *   1   int16 LE     core temperature in 0.01 units
 *   then, in this order, each only when its flag is set:
 *       int16        skin temperature, same unit
 *       int16        undefined field, skipped
 *       byte         bits0-2 QoC  4-5 heart rate state
 *       byte         heart rate
 *       byte         heat strain in 0.1, 0xFF means not available
 * ```
 *
 * Fahrenheit senders are normalized to Celsius here so the rest of the
 * pipeline never sees a unit.
 */
internal object CoreTemperatureMeasurement {

    const val SERVICE = "00002100-5b1e-4347-b07c-97b514dae121"

    /** Legacy service UUID, watched for as well. */
    const val LEGACY_SERVICE = "00004200-f366-40b2-ac37-70cce0aa83b1"

    const val CORE_TEMPERATURE = "00002101-5b1e-4347-b07c-97b514dae121"
    const val CONTROL_POINT = "00002102-5b1e-4347-b07c-97b514dae121"

    private const val NO_VALUE = 0x7FFF
    private const val NO_HEAT_STRAIN = 0xFF

    fun parse(b: ByteArray): CoreReading? {
        if (b.size < 3) return null
        val flags = u8(b, 0)
        val fahrenheit = flags and 0x08 != 0
        val core = parseCelsius(fahrenheit, s16(b, 1))
        var i = 3

        var skin: Double? = null
        if (flags and 0x01 != 0) {
            // A truncated payload keeps the fields already parsed rather than discarding the
            // reading.
            if (i + 2 > b.size) return CoreReading(core, skin, null, null, null, null)
            skin = parseCelsius(fahrenheit, s16(b, i))
            i += 2
        }
        if (flags and 0x02 != 0) {
            if (i + 2 > b.size) return CoreReading(core, skin, null, null, null, null)
            // The offset must still advance, or every later field would be read two bytes early.
            i += 2 // undefined field, skipped
        }

        var quality: CoreQuality? = null
        var state: CoreHeartRateState? = null
        var heartRate: Int? = null
        var heatStrain: Double? = null

        if (flags and 0x04 != 0) {
            if (i + 1 > b.size) return CoreReading(core, skin, quality, state, heartRate, null)
            val q = u8(b, i)
            quality = qualityOf(q and 0x07)
            // Bits 4-5 index entries by declaration order, so that order must match the wire
            // values 0..3.
            state = CoreHeartRateState.entries[q shr 4 and 0x03]
            i += 1
        }
        if (flags and 0x10 != 0) {
            if (i + 1 > b.size) return CoreReading(core, skin, quality, state, heartRate, null)
            val bpm = u8(b, i)
            // A zero bpm is reported as no heart rate.
            heartRate = bpm.takeIf { it > 0 }
            i += 1
        }
        if (flags and 0x20 != 0) {
            if (i + 1 <= b.size) {
                val v = u8(b, i)
                // 0x2D is 45, giving 4.5.
                heatStrain = if (v == NO_HEAT_STRAIN) null else v / 10.0
            }
        }
        // heat strain is carried only alongside a core reading
        if (core == null) heatStrain = null
        return CoreReading(core, skin, quality, state, heartRate, heatStrain)
    }

    /** Maps the three quality-of-contact bits. */
    private fun qualityOf(bits: Int): CoreQuality = when (bits) {
        0 -> CoreQuality.INVALID
        1 -> CoreQuality.POOR
        2 -> CoreQuality.FAIR
        3 -> CoreQuality.GOOD
        4 -> CoreQuality.EXCELLENT
        else -> CoreQuality.NOT_AVAILABLE
    }

    private fun u8(b: ByteArray, at: Int): Int = b[at].toInt() and 0xFF

    /**
     * Bytes 0x18 0xFC give 0xFC18; toShort makes it -1000, so -10.00 degrees.
     */
    private fun s16(b: ByteArray, at: Int): Int =
        (u8(b, at) or (b[at + 1].toInt() shl 8)).toShort().toInt()

    private fun parseCelsius(fahrenheit: Boolean, raw: Int): Double? {
        // The not-available marker is checked on the raw value, before scaling.
        if (raw == NO_VALUE) return null
        val value = raw / 100.0
        // Raw 9860 in Fahrenheit is 98.6, which converts to 37.0; rounding keeps the 0.01 step of
        // the wire value.
        return if (fahrenheit) ((value - 32) * 5 / 9 * 100).roundToInt() / 100.0 else value
    }
}
