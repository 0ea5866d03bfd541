package app.caltetor.core.domain

import java.text.DecimalFormatSymbols
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate

/**
 * Decimal separator for the system locale's language.
 */
fun decimalSeparator(): Char =
    DecimalFormatSymbols.getInstance(Locale.forLanguageTag(Locale.getDefault().language)).decimalSeparator

/**
 * This uses the full default locale, region included, while decimalSeparator looks up symbols by
 * language alone.
 */
fun localDate(date: LocalDate, skeleton: String): String {
    // The skeleton may use the standalone month token `L`, which ofLocalizedPattern does not accept,
    // so translate L -> M; every other token is passed through unchanged.
    return DateTimeFormatter.ofLocalizedPattern(skeleton.replace('L', 'M'))
        .withLocale(Locale.getDefault())
        .format(date.toJavaLocalDate())
}
