/*
 * Renders small value widgets in a single column and checks their text and content descriptions.
 * The URI handler is replaced by one that only records what it is asked to open. Verdict
 * thresholds, band colours and muscle fills are then checked as plain functions, without any UI.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ValuesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun valuesAndMarksRender() {
        val opened = mutableListOf<String>()
        rule.setContent {
            // The replaced handler records the URI in place of opening it.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) {
                Column {
                    // The expected description writes the "12 and Under" band as "Age ≤ 12",
                    // followed by the masters marker with the average age and then the from2000
                    // mark.
                    GmtValue(percent = 95.0, marker = "masters", averageAge = 45, ageBand = "12 and Under", from2000 = true)
                    // A score of 92 reads "On plan". Duration and sets get rows; no distance row
                    // is asserted to exist. Since the sport does not match, "Different sport" is
                    // shown.
                    AdherenceSummary(AdherenceScores(score = 92, duration = 60, sets = 80, sportMatch = false))
                    AdherenceBadge(score = 75)
                    HiddenSourceTitle("Morning row", forCoach = true)
                    HiddenSourceTitle(" ")
                    // Expected output, in order: null gives an empty label, " yoga " and "Yoga"
                    // both give "Yoga", "hill__repeats" gives "Hill Repeats", and "cross_training"
                    // gives "Cross training".
                    Text(listOf(null, " yoga ", "Yoga", "hill__repeats", "cross_training").map { workoutTypeLabel(it) }.joinToString("|"))
                    SuuntoCompatibleMark()
                }
            }
        }
        rule.onNodeWithContentDescription("Age ≤ 12 · Masters, average age 45 · From 2000", substring = true).assertExists()
        rule.onNodeWithContentDescription("Adherence 92 %, On plan").assertExists()
        rule.onNodeWithText("Different sport").assertExists()
        rule.onNodeWithText("Sets").assertExists()
        rule.onNodeWithText("Duration").assertExists()
        rule.onNodeWithText("Distance").assertDoesNotExist()
        rule.onNodeWithContentDescription("Adherence 75 %, Close").assertExists()
        rule.onNodeWithContentDescription("Title hidden by the athlete: Morning row").assertExists()
        rule.onNodeWithText("|Yoga|Yoga|Hill Repeats|Cross training").assertExists()
        rule.onNodeWithContentDescription("Suunto compatible, opens the Suunto website").performClick()
        // One click records exactly one URI, the constant the mark points to.
        rule.runOnIdle { assertEquals(listOf(SUUNTO_URL), opened) }
    }

    @Test
    fun adherenceVerdictThresholds() {
        assertEquals(
            listOf(AdherenceVerdict.ON_PLAN, AdherenceVerdict.CLOSE, AdherenceVerdict.CLOSE, AdherenceVerdict.OFF),
            listOf(90, 89, 70, 69).map(::adherenceVerdict),
        )
    }

    @Test
    fun goldMedalBandsHaveOneColourPerSurfaceAndNoneOutsideOneToSix() {
        // Band 2 has a different colour on light and dark surfaces. Bands 0 and 7 lie outside 1 to
        // 6 and get no colour.
        assertEquals(Color(0xFF2563EB), gmtBandColor(2, dark = false))
        assertEquals(Color(0xFF60A5FA), gmtBandColor(2, dark = true))
        assertNull(gmtBandColor(0, dark = true))
        assertNull(gmtBandColor(7, dark = false))
        // The hyphen in an age band becomes an en dash.
        assertEquals("40–44", gmtAgeBandLabel("40-44"))
    }

    @Test
    fun muscleFillsPreferPrimaryAndIgnoreUnknownMuscles() {
        // " Lats " matches after trimming and "unknown" is ignored. "middle back" as a secondary
        // muscle would also fill upper-back, but the primary fill wins; "traps" fills trapezius as
        // secondary.
        val fills = MuscleMapData.fills(listOf(" Lats ", "unknown"), listOf("middle back", "traps"))
        assertEquals(mapOf("upper-back" to MuscleMapData.PRIMARY, "trapezius" to MuscleMapData.SECONDARY), fills)
        val regions = (MuscleMapData.anterior + MuscleMapData.posterior).map { it.id }.toSet()
        // Every region named in muscleToRegions exists among the anterior or posterior regions, so
        // no mapping points at an undrawn region.
        assertEquals(emptySet(), MuscleMapData.muscleToRegions.values.flatten().toSet() - regions)
    }
}
