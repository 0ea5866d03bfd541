package app.caltetor.core.design

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

// A date-range preset: it either counts back a period from today or runs from
// 1 January of the current year.
data class DateRangePreset(
    val label: String,
    val period: DatePeriod? = null,
    val sinceNewYear: Boolean = false,
) {
    init {
        // Exactly one mode must be set. Both or neither throws IllegalArgumentException, which
        // keeps period!! in start from failing.
        require((period != null) xor sinceNewYear) {
            "a preset counts back a period or starts on 1 January"
        }
    }

    // The first day of this range as of [today].
    fun start(today: LocalDate): LocalDate =
        if (sinceNewYear) LocalDate(today.year, 1, 1) else today.minus(period!!)

    companion object {
        fun thisYear(label: String) = DateRangePreset(label, sinceNewYear = true)
    }
}
