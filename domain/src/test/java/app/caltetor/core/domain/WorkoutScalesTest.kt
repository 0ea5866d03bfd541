/*
 * Checks conversion between stored 0 to 100 workout scale values and their 0 to 10 display form,
 * and the feel and effort bands drawn from stored values.
 */
package app.caltetor.core.domain

import app.caltetor.core.domain.WorkoutScales.FeelBand
import app.caltetor.core.domain.WorkoutScales.RpeBand
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WorkoutScalesTest {

    @Test
    fun storedValuesShowAndBand() {
        assertEquals("10", WorkoutScales.displayText(100))
        assertEquals("7.5", WorkoutScales.displayText(75))
        // A display value of 12 is clamped to the stored maximum of 100, and 7.5 is stored as 75.
        assertEquals(100, WorkoutScales.fromDisplay(12.0))
        assertEquals(75, WorkoutScales.fromDisplay(7.5))
        // 90 and above is excellent, 89 is good, 30 is below average, and 29 is poor.
        assertEquals(listOf(FeelBand.EXCELLENT, FeelBand.GOOD, FeelBand.BELOW_AVERAGE, FeelBand.POOR), listOf(90, 89, 30, 29).map { WorkoutScales.feelBand(it) })
        assertEquals(RpeBand.MAXIMUM, WorkoutScales.rpeBand(95))
        assertEquals(RpeBand.EASY, WorkoutScales.rpeBand(10))
        assertNull(WorkoutScales.feelBand(null))
    }
}
