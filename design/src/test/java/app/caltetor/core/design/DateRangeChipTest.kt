/*
 * Hosts DateRangeChip with its range kept in remembered state, picks a preset from its menu, and
 * checks both the reported change and the label the chip shows afterwards. It also checks that
 * matchingPreset refuses any range that has an end.
 */
package app.caltetor.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DateRangeChipTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun pickingAPresetSetsItsStartAndTheChipReadsItsLabel() {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val presets = listOf(DateRangePreset("Last 7 days", DatePeriod(days = 7)), DateRangePreset.thisYear("This year"))
        val changes = mutableListOf<Pair<LocalDate?, LocalDate?>>()
        rule.setContent {
            // The host owns the range, and the chip only shows a new label because its callback
            // writes back here and triggers recomposition.
            var range by remember { mutableStateOf<Pair<LocalDate?, LocalDate?>>(null to null) }
            DateRangeChip(range.first, range.second, presets, prompt = "When", pickerTitle = "Dates") { f, t ->
                changes += f to t
                range = f to t
            }
        }
        rule.onNodeWithText("When").performClick()
        rule.onNodeWithText("Last 7 days").performClick()
        rule.waitForIdle()
        // A seven-day preset reports today minus seven days as the start and null as the end, so
        // the range is open-ended.
        assertEquals(listOf<Pair<LocalDate?, LocalDate?>>(today.minus(DatePeriod(days = 7)) to null), changes)
        // After the pick, the chip shows the preset's label in place of the prompt.
        rule.onNodeWithText("Last 7 days").assertExists()
        // A range with an end is never a preset, even when its start matches one.
        assertNull(matchingPreset(today.minus(DatePeriod(days = 7)), today, presets, today))
    }
}
