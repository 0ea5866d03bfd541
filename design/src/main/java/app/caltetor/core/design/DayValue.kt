package app.caltetor.core.design

import kotlinx.datetime.LocalDate

// A null value marks a day with no reading.
data class DayValue(val date: LocalDate, val value: Double?)
