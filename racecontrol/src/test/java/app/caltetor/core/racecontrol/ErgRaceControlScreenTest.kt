/*
 * Compose UI tests of the race control screen and the race summary card, run against a local
 * server that starts with each test and stops after it. The screen loads its race through a
 * signed-in session. The first test therefore waits up to ten seconds for the lanes before
 * measuring them, and waits again after a click for the next step's buttons.
 */
package app.caltetor.core.racecontrol

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.caltetor.proto.v1.erg.RaceSummary
import app.caltetor.stubs.StubServer
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ErgRaceControlScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StubServer().also { it.start() }

    @After fun stop() = server.stop()

    @Test
    fun showsTheButtonsOfTheStepAndTheLanesInLaneOrder() {
        val session = signedIn(server)
        val race = runBlocking { ergRaces(session) }.races.first { it.id == "r1" }
        compose.setContent { ErgRaceControlScreen(session, race, onBack = {}) }

        compose.waitUntilExactlyOneExists(hasText("Lane 3 · Drew"), 10_000)
        // The lanes count as ordered when each label's top edge lies below the one before it.
        val tops = listOf("Lane 1 · Cleo Baker", "Lane 2 · Ada Rowe", "Lane 3 · Drew")
            .map { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        // In the entries-open step, the screen offers Stop race but not Warm-up.
        compose.onNodeWithText("Stop race").assertExists()
        compose.onNodeWithText("Warm-up").assertDoesNotExist()

        compose.onNodeWithText("Close entries").performClick()
        // Closing entries moves the race on a step: Warm-up appears, and Open entries replaces
        // Close entries.
        compose.waitUntilExactlyOneExists(hasText("Warm-up"), 10_000)
        compose.onNodeWithText("Open entries").assertExists()
        compose.onNodeWithText("Close entries").assertDoesNotExist()
    }

    @Test
    fun summaryCardShowsStepCodeAndEntriesAndOpens() {
        var opened = false
        compose.setContent {
            ErgRaceSummaryCard(RaceSummary(id = "r9", name = "Sprint", step = "racing", code = "K7", entries = 4)) { opened = true }
        }
        compose.onNodeWithText("Sprint").assertExists()
        // The step name is capitalized and joined with the code and the entry count, and clicking
        // that line fires the card's handler.
        compose.onNodeWithText("Racing · Code K7 · 4 entries").performClick()
        assertTrue(opened)
    }
}
