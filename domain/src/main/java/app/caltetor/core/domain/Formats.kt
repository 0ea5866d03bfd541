package app.caltetor.core.domain

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Display-string formatting.
 *
 * Every function returns the value string without a unit unless stated otherwise.
 *
 * The fractional separator defaults to [decimalSeparator].
 *
 * Durations are rendered as `m:ss`, or `h:mm:ss` once they reach an hour.
 */
object Formats {

    /**
     * A duration in whole-or-fractional seconds as `m:ss`/`mm:ss`, or `h:mm:ss` past an hour.
     * Rounds to the nearest second (so 13.6 s → "0:14").
     */
    fun duration(totalSeconds: Double): String = duration(totalSeconds.roundToInt())

    /** [duration] for a whole-second count. */
    fun duration(totalSeconds: Int): String {
        // e.g. 3725 s → h 1, m 2, s 5 → "1:02:05"; below an hour the minutes are not padded: 125 →
        // "2:05".
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
        else "$m:${s.toString().padStart(2, '0')}"
    }

    /**
     * A duration in seconds to the tenth as `m:ss.x` / `h:mm:ss.x` — the [duration] form with a
     * fraction. Negative input counts as zero.
     */
    fun tenths(totalSeconds: Double, separator: Char = decimalSeparator()): String {
        // Rounding to whole tenths before splitting lets a carry reach the seconds: 59.96 → 600
        // tenths → "1:00,0".
        val t = (totalSeconds.coerceAtLeast(0.0) * 10).roundToLong()
        val whole = (t / 10).toInt()
        return "${duration(whole)}$separator${t % 10}"
    }

    /**
     * A gap to the tenth in seconds with an explicit sign — `+0.4 s`, `−1.2 s` (typographic minus),
     * `±0.0 s` when it rounds to zero. From a minute on it is written as a signed [tenths] duration.
     */
    fun gap(seconds: Double, separator: Char = decimalSeparator()): String {
        val t = (abs(seconds) * 10).roundToLong()
        // Any input that rounds to zero, including −0.04, shows ±0,0 with no sign.
        if (t == 0L) return "±0${separator}0 s"
        val sign = if (seconds < 0) "−" else "+"
        // The minute test is on the rounded value: 59.96 gives 600 tenths and goes to the duration
        // form, "+1:00,0".
        if (t < 600) return "$sign${t / 10}$separator${t % 10} s"
        return sign + tenths(t / 10.0, separator)
    }

    /** Metres to a `NNN m` / `N.N km` string, switching at one kilometre. */
    fun distance(meters: Double, separator: Char = decimalSeparator()): String =
        if (meters < 1000) "${meters.toInt()} m"
        else {
            val km = meters / 1000.0
            val whole = km.toInt()
            // Truncates rather than rounds: 1999 m → 1.999 km → "1,9 km".
            val tenth = ((km - whole) * 10).toInt()
            "$whole$separator${tenth} km"
        }

    /** A value at [places] decimal places, under [separator] — `decimal(58.16, 1, ',')` → "58,2". */
    fun decimal(value: Double, places: Int, separator: Char = decimalSeparator()): String {
        var scale = 1L
        repeat(places) { scale *= 10 }
        val scaled = (value * scale).roundToLong()
        // The sign comes from the rounded value, so −0.04 at one place gives "0,0", not "-0,0".
        val sign = if (scaled < 0) "-" else ""
        val magnitude = abs(scaled)
        if (places == 0) return "$sign$magnitude"
        // Keeps leading zeros of the fraction: 2.07 at two places → 207 → "2" and "07".
        val fraction = (magnitude % scale).toString().padStart(places, '0')
        return "$sign${magnitude / scale}$separator$fraction"
    }

    /** Up to [maxPlaces] decimals with trailing zeros (and a dangling separator) dropped —
     *  `trimmed(3.5, 2)` → "3,5", `trimmed(4.0, 2)` → "4". For values that are usually integral but
     *  not always, so ".00" reads as noise. */
    fun trimmed(value: Double, maxPlaces: Int, separator: Char = decimalSeparator()): String =
        decimal(value, maxPlaces, separator).let {
            // Trims only when a separator is present, so at zero places "400" keeps its zeros.
            if (it.contains(separator)) it.trimEnd('0').trimEnd(separator) else it
        }

    /** A value rounded half up to an integer, unseparated — strokes, splits, watts. */
    fun whole(value: Double): String = (value + 0.5).toInt().toString()

    /** A body weight in kilograms to the tenth, dropping a zero tenth: `93` / `94,6`. */
    fun weightKg(
        value: Double,
        separator: Char = decimalSeparator(),
    ): String {
        val tenths = (value * 10).roundToInt()
        return if (tenths % 10 == 0) (tenths / 10).toString() else "${tenths / 10}$separator${tenths % 10}"
    }

    /** A cadence to the tenth, dropping a zero tenth: `44` / `44,5`. */
    fun cadence(
        value: Double,
        separator: Char = decimalSeparator(),
    ): String {
        val tenths = (value * 10).roundToInt()
        return if (tenths % 10 == 0) (tenths / 10).toString() else "${tenths / 10}$separator${tenths % 10}"
    }
}
