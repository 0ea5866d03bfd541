/*
 * Lines up a primary day series with an optional comparison series for charting. A comparison
 * window as long as the primary is derived, each series is keyed by day offset within its own
 * window, and rows are built per primary offset, with x-positions mapping back to offsets.
 */
package app.caltetor.core.design

import kotlin.math.round
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

fun comparisonWindow(primary: DayWindow, comparison: Comparison): DayWindow = when (comparison) {
    is Comparison.Athlete -> primary
    Comparison.PreviousPeriod -> DayWindow.ending(primary.start.minus(1, DateTimeUnit.DAY), primary.days)
    Comparison.LastYear -> {
        val start = primary.start.minus(DatePeriod(years = 1))
        // The end is start plus days−1, so a 42-day primary gives a 42-day window.
        DayWindow(start, start.plus(primary.days - 1, DateTimeUnit.DAY))
    }
    is Comparison.From -> DayWindow(comparison.start, comparison.start.plus(primary.days - 1, DateTimeUnit.DAY))
}

fun alignByDay(
    window: DayWindow,
    primary: List<DayValue>,
    compareWindow: DayWindow? = null,
    compare: List<DayValue> = emptyList()
): List<AlignedDay> {
    val mine = primary.byOffset(window)
    val theirs = compareWindow?.let { compare.byOffset(it) } ?: emptyMap()
    // Past the comparison window's length compareDate is null, and missing days give null values.
    return (0 until window.days).map { i ->
        AlignedDay(
            offset = i, date = window.dayAt(i), value = mine[i],
            compareDate = compareWindow?.takeIf { i < it.days }?.dayAt(i),
            compareValue = theirs[i]
        )
    }
}

private fun List<DayValue>.byOffset(window: DayWindow): Map<Int, Double> = buildMap {
    // Null values and dates outside the window are skipped, and a repeated date keeps its last
    // value.
    this@byOffset.forEach { (date, v) -> if (v != null && date >= window.start && date <= window.end) put(window.start.daysUntil(date), v) }
}

/**
 * For example, x=50, width=100 and days=42 give 20.5, which rounds to 20.
 */
fun offsetAt(x: Float, width: Float, days: Int): Int =
    if (days <= 1 || width <= 0f) 0
    else round(x / width * (days - 1)).toInt().coerceIn(0, days - 1)

fun valueRange(values: Iterable<Double?>, withZero: Boolean): ClosedFloatingPointRange<Double> {
    val present = values.filterNotNull()
    var lo = present.minOrNull() ?: 0.0
    var hi = present.maxOrNull() ?: 1.0
    if (withZero) { lo = minOf(lo, 0.0); hi = maxOf(hi, 0.0) }
    // A flat range widens by one each way, so values that are all 5.0 give 4.0..6.0.
    if (hi - lo < 1e-9) { lo -= 1.0; hi += 1.0 }
    return lo..hi
}
