package app.caltetor.core.domain

import kotlinx.datetime.LocalDate

/**
 * Date display strings.
 *
 * Dates arrive either as a parsed [LocalDate] or as an ISO string, so both forms are offered.
 */
object DateFormats {

    fun monthDay(date: LocalDate): String = localDate(date, "MMMd")

    fun date(date: LocalDate): String = localDate(date, "yMMMd")

    fun weekdayMonthDay(date: LocalDate): String = localDate(date, "MMMEEEd")

    /**
     * Day 1 only makes a valid LocalDate; the pattern shows year and month alone. A month outside
     * 1–12 makes the LocalDate constructor throw.
     */
    fun monthYear(year: Int, month: Int): String = localDate(LocalDate(year, month, 1), "yLLLL")

    /** An ISO "YYYY-MM-DD" (or longer) string as a LocalDate, or null when it doesn't parse. */
    fun parse(iso: String?): LocalDate? =
        iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /** "Jul 1" from an ISO date; the input unchanged when it doesn't parse. */
    fun monthDay(iso: String): String = parse(iso)?.let(::monthDay) ?: iso

    /** A full "Jul 1, 2026" from an ISO date; the input unchanged when it doesn't parse. */
    fun date(iso: String): String = parse(iso)?.let(::date) ?: iso
}
