package app.caltetor.core.design

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

// A range of days with both ends inclusive; [dayAt] maps a position to its date.
data class DayWindow(val start: LocalDate, val end: LocalDate) {
    init {
        require(start <= end) { "a window starts on or before its end" }
    }

    /**
     * Adding 1 counts both ends: 1 to 3 March is 3 days.
     */
    val days: Int get() = start.daysUntil(end) + 1

    fun dayAt(offset: Int): LocalDate = start.plus(offset, DateTimeUnit.DAY)

    /**
     * ending(end, 7) starts six days earlier. Days below 1 fail the init check.
     */
    companion object {
        // A window of [days] days ending on [end].
        fun ending(end: LocalDate, days: Int): DayWindow =
            DayWindow(end.minus(days - 1, DateTimeUnit.DAY), end)
    }
}
