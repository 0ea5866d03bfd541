package app.caltetor.core.design

/**
 * Per-metric day-series keyed by metric key, plus an optional band given by [bandLow] and
 * [bandHigh]. A [DayValue] with a null value means no data for that day.
 */
data class ChartData(
    val series: Map<String, List<DayValue>>,
    val bandLow: List<DayValue> = emptyList(),
    val bandHigh: List<DayValue> = emptyList(),
) {
    /**
     * Also true when there are no series or every list is empty.
     */
    val isEmpty: Boolean
        get() = series.values.all { series -> series.all { it.value == null } }
}
