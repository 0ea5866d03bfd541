/*
 * Checks the chart date and value helpers with a seven-day primary window, 1 to 7 March 2024,
 * which crosses the 2024 leap day when shifted back. Each test traces one helper with small
 * numbers: where a comparison window falls, how two series are laid out day by day, the value axis
 * range, and when a range label needs years.
 */
package app.caltetor.core.design

import kotlinx.datetime.LocalDate
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChartMathsTest {
    private val primary = DayWindow(LocalDate(2024, 3, 1), LocalDate(2024, 3, 7))

    @Test
    fun comparisonWindowKeepsTheLengthAndPlacesEachKind() {
        // PreviousPeriod is the seven days just before: 23 to 29 February, the 29th existing
        // because 2024 is a leap year.
        assertEquals(DayWindow(LocalDate(2024, 2, 23), LocalDate(2024, 2, 29)), comparisonWindow(primary, Comparison.PreviousPeriod))
        assertEquals(DayWindow(LocalDate(2023, 3, 1), LocalDate(2023, 3, 7)), comparisonWindow(primary, Comparison.LastYear))
        // From starts the window on the given day and keeps seven days: 30 January to 5 February
        // 2020.
        assertEquals(DayWindow(LocalDate(2020, 1, 30), LocalDate(2020, 2, 5)), comparisonWindow(primary, Comparison.From(LocalDate(2020, 1, 30))))
        // Comparing with an athlete keeps the same dates.
        assertEquals(primary, comparisonWindow(primary, Comparison.Athlete("a", "Ann")))
    }

    @Test
    fun alignByDayPlacesBothSeriesByOffsetAndDropsWhatIsOutside() {
        val other = DayWindow(LocalDate(2024, 2, 1), LocalDate(2024, 2, 3))
        // 29 February lies outside the primary window and is dropped; 2 March is offset 1; the
        // null for 3 March stays null. The comparison value on 2 February is offset 1 in its own
        // window, so both land at index 1.
        val days = alignByDay(
            primary,
            listOf(DayValue(LocalDate(2024, 2, 29), 9.0), DayValue(LocalDate(2024, 3, 2), 1.0), DayValue(LocalDate(2024, 3, 3), null)),
            other,
            listOf(DayValue(LocalDate(2024, 2, 2), 4.0)),
        )
        assertEquals(7, days.size)
        assertEquals(listOf(null, 1.0, null, null, null, null, null), days.map { it.value })
        assertEquals(listOf(null, 4.0, null, null, null, null, null), days.map { it.compareValue })
        assertEquals(LocalDate(2024, 2, 2), days[1].compareDate)
        // The comparison window is shorter: its days end there.
        assertNull(days[3].compareDate)
    }

    @Test
    fun valueRangeWidensFlatSeriesAndCanIncludeZero() {
        // Nulls are ignored and a flat series of 5 is widened by 1 each way to 4..6.
        assertEquals(4.0..6.0, valueRange(listOf(5.0, null, 5.0), withZero = false))
        // withZero stretches 3..8 down to 0..8; values already spanning zero, as -2..3, stay as
        // they are.
        assertEquals(0.0..8.0, valueRange(listOf(3.0, 8.0), withZero = true))
        assertEquals(-2.0..3.0, valueRange(listOf(-2.0, 3.0), withZero = false))
        // An empty series gives 0..1.
        assertEquals(0.0..1.0, valueRange(emptyList(), withZero = false))
    }

    @Test
    fun rangeLabelAddsYearsOnlyWhenNeeded() {
        val today = LocalDate(2024, 6, 1)
        // Both dates are in today's year, so the label has no years.
        assertEquals("05.03.–07.03.", rangeLabel(LocalDate(2024, 3, 5), LocalDate(2024, 3, 7), today))
        // The range crosses a year boundary, so both dates carry their year.
        assertEquals("30.12.2023–02.01.2024", rangeLabel(LocalDate(2023, 12, 30), LocalDate(2024, 1, 2), today))
        assertEquals("05.03.", rangeLabel(LocalDate(2024, 3, 5), LocalDate(2024, 3, 5), today))
        // A single day prints one date, and a missing end prints an ellipsis.
        assertEquals("05.03.–…", rangeLabel(LocalDate(2024, 3, 5), null, today))
    }
}
