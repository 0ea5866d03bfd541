/*
 * Checks the number and date formatting helpers, with the decimal separator passed in explicitly.
 * A second test reads the separator and date formats from the JVM default locale.
 */
package app.caltetor.core.domain

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class FormatsTest {

    @Test
    fun formatsDurationsGapsAndDistances() {
        assertEquals("1:02:05", Formats.duration(3725))
        // 13.6 seconds is rounded to 14.
        assertEquals("0:14", Formats.duration(13.6))
        // 59.96 rounds to 60.0 at tenths, which carries over into a full minute.
        assertEquals("1:00,0", Formats.tenths(59.96, ','))
        // A gap that rounds to zero shows ± in place of a signed zero. A negative gap uses the
        // minus sign, not a hyphen.
        assertEquals("±0,0 s", Formats.gap(-0.04, ','))
        assertEquals("−1,2 s", Formats.gap(-1.2, ','))
        assertEquals("+1:00,0", Formats.gap(59.96, ','))
        // 1999 m shows as 1,9 km, cut rather than rounded. Below 1000 m, whole metres are shown,
        // cut as well: 999.9 gives 999.
        assertEquals("1,9 km", Formats.distance(1999.0, ','))
        assertEquals("999 m", Formats.distance(999.9, ','))
        assertEquals("2,07", Formats.decimal(2.07, 2, ','))
        // -0.04 at one decimal rounds to zero and shows no sign.
        assertEquals("0,0", Formats.decimal(-0.04, 1, ','))
        assertEquals("4", Formats.trimmed(4.0, 2, ','))
        assertEquals("400", Formats.trimmed(400.0, 0, ','))
        assertEquals("94,6", Formats.weightKg(94.6, ','))
        assertEquals("2:00.0", Splits.formatSplit(119.96))
    }

    @Test
    fun localeSeparatorAndLocalizedDates() {
        val saved = Locale.getDefault()
        try {
            // The default locale is global to the JVM, so the finally block restores it even when
            // an assertion fails.
            Locale.setDefault(Locale.GERMANY)
            assertEquals(',', decimalSeparator())
            Locale.setDefault(Locale.US)
            assertEquals('.', decimalSeparator())
            assertEquals("Jul 1, 2026", DateFormats.date("2026-07-01T10:00:00Z"))
            assertEquals("Jul 1", DateFormats.monthDay(LocalDate(2026, 7, 1)))
            assertEquals("July 2026", DateFormats.monthYear(2026, 7))
            // A string that cannot be parsed comes back as it was given.
            assertEquals("not a date", DateFormats.date("not a date"))
            assertNull(DateFormats.parse(null))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
