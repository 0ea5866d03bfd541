package app.caltetor.core.design

import kotlinx.datetime.LocalDate

/** One day of a series at [offset], with an optional comparison day and its value.
 *  A null [value]/[compareValue] means no value for that day. */
data class AlignedDay(
    val offset: Int,
    val date: LocalDate,
    val value: Double?,
    val compareDate: LocalDate?,
    val compareValue: Double?,
)
