/*
 * Drives FullScreenCompareChart with a fake loader that records every (athlete id, window) request
 * it receives. The tests then check which windows load for each comparison and what the
 * touched-day readout shows. The loader returns 5.0 only for the primary series, meaning a null id
 * over the six-week window ending today, and 7.0 for every other request, so the readout text
 * tells which series a value came from. The last test renders CompareMenu on its own and checks
 * the comparisons it reports through its callback.
 */
package app.caltetor.core.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class CompareChartTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Taken from the system clock in the default zone, so the window moves with the day the tests
     * run. The assertions therefore compare against computed windows, never against fixed dates.
     */
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    private val window = DayWindow.ending(today, ChartRange.SixWeeks.days)
    /**
     * Every loader request in order. A null id marks the subject's own series; a non-null id names
     * a compared athlete.
     */
    private val calls = mutableListOf<Pair<String?, DayWindow>>()

    /**
     * Day, month and year joined by dots, with day and month padded to two digits. The readout is
     * expected to print dates in this form.
     */
    private fun day(d: LocalDate) = "%02d.%02d.%d".format(d.dayOfMonth, d.monthNumber, d.year)

    /**
     * With failFirst set, only the very first load throws (calls.size is 1 just after it is
     * recorded), so the retry that follows succeeds.
     */
    private fun showChart(failFirst: Boolean = false) = rule.setContent {
        FullScreenCompareChart(
            title = "Training load",
            subjectName = "Ann",
            metrics = listOf(ChartMetric("km", "Distance", Color.Blue)),
            athletes = listOf(CompareAthleteOption("b1", "Ben")),
            load = { id, w ->
                calls += id to w
                if (failFirst && calls.size == 1) error("offline")
                val v = if (id == null && w == window) 5.0 else 7.0
                ChartData(mapOf("km" to (0 until w.days).map { DayValue(w.dayAt(it), v) }))
            },
            format = { it.toString() },
            onClose = {},
            initialRange = ChartRange.SixWeeks,
        )
    }

    private fun touchFirstDay() =
        rule.onNode(hasContentDescription("Training load, ", substring = true)).performTouchInput { down(Offset(1f, centerY)); up() }

    /**
     * Opens the Compare menu, clicks each label in turn, then waits for idle so the resulting load
     * has run before anything is asserted.
     */
    private fun compareWith(vararg clicks: String) {
        rule.onNodeWithText("Compare").performClick()
        clicks.forEach { rule.onNodeWithText(it).performClick() }
        rule.waitForIdle()
    }

    @Test
    fun chartLoadsEachComparisonWindowAndReadsTheTouchedDay() {
        showChart()
        rule.waitForIdle()
        // Before any comparison is chosen, only the primary series has been requested.
        assertEquals(listOf<Pair<String?, DayWindow>>(null to window), calls)
        touchFirstDay()
        rule.onNodeWithText(day(window.start)).assertExists()
        rule.onNodeWithText("Distance 5.0").assertExists()

        compareWith("Previous period")
        val previous = comparisonWindow(window, Comparison.PreviousPeriod)
        assertEquals(null to previous, calls.last())
        touchFirstDay()
        // With a comparison active, the readout shows the first day of each series with its own
        // value: 5.0 for the current window, 7.0 for the earlier one.
        rule.onNodeWithText("${day(window.start)} 5.0").assertExists()
        rule.onNodeWithText("${day(previous.start)} 7.0").assertExists()

        compareWith("Last year")
        assertEquals(null to comparisonWindow(window, Comparison.LastYear), calls.last())
        compareWith("Another athlete", "Ben")
        // Another athlete is loaded over the same window as the subject, with that athlete's id in
        // place of null.
        assertEquals("b1" to window, calls.last())
        rule.onNodeWithText("Ben").assertExists()
        // The primary series was loaded once: comparisons load only the other series.
        assertEquals(1, calls.count { it == null to window })
    }

    @Test
    fun failedLoadShowsTheFailureAndRetryLoadsAgain() {
        showChart(failFirst = true)
        rule.onNodeWithText("The chart could not be loaded.").assertExists()
        rule.onNodeWithText("Retry").performClick()
        rule.waitForIdle()
        // One call for the failed first load and one for the retry.
        assertEquals(2, calls.size)
        rule.onNodeWithText("The chart could not be loaded.").assertDoesNotExist()
        rule.onNodeWithText("Touch the chart to read a day.").assertExists()
    }

    @Test
    fun compareMenuConfirmsTheStartDateAndRemovesTheComparison() {
        val start = today.minus(DatePeriod(days = 20))
        val picked = mutableListOf<Comparison?>()
        rule.setContent { CompareMenu(Comparison.From(start), emptyList(), today) { picked += it } }
        // Choosing "From a date" and confirming reports the start date the menu was opened with.
        compareWith("From a date", "Confirm")
        compareWith("Remove comparison")
        assertEquals(listOf<Comparison?>(Comparison.From(start), null), picked)
    }
}
