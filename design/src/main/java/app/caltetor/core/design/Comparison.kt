package app.caltetor.core.design

import kotlinx.datetime.LocalDate

// The comparison a period is held against: a pinned athlete, the previous period,
// the same days last year, or a fixed start date.
sealed interface Comparison {
    /**
     * Equality compares both id and name, since this is a data class.
     */
    data class Athlete(val id: String, val name: String) : Comparison
    data object PreviousPeriod : Comparison
    data object LastYear : Comparison

    // Compares against the days from a fixed start date.
    data class From(val start: LocalDate) : Comparison
}
