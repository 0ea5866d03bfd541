/*
 * Checks the gold-medal arithmetic. It covers the percent of a reference time, the bands that
 * percent falls into and their labels, the masters age factor, age on a date, and which erg events
 * are accepted.
 */
package app.caltetor.core.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class GoldMedalTest {

    @Test
    fun percentAndBands() {
        // Reference 380 s over an actual 400 s gives 380 / 400 = 95 %. An actual time of zero
        // gives null.
        assertEquals(95.0, GoldMedal.percent(2000.0, 400.0, 380.0)!!, 1e-9)
        assertNull(GoldMedal.percent(2000.0, 0.0, 380.0))
        // Below 70 is band 0, 70 to just under 80 is band 1, 95 is band 5, and anything from 100
        // up is band 6.
        assertEquals(listOf(0, 1, 1, 5, 6), listOf(69.9, 70.0, 79.9, 95.0, 120.0).map(GoldMedal::band))
        assertEquals(0, GoldMedal.band(null))
        assertEquals("95–100 %", GoldMedal.bandLabel(5))
        assertEquals("≥ 100 %", GoldMedal.bandLabel(6))
        assertEquals("< 70 %", GoldMedal.bandLabel(0))
        assertEquals("92,5 %", GoldMedal.format(92.5, ','))
    }

    @Test
    fun mastersAgeAndEvents() {
        val curve = GoldMedal.Curve(0.5, 0.05, 300.0)
        // At age 27 the factor is exactly 1. Any other age gives t at that age divided by t at 27.
        assertEquals(1.0, GoldMedal.mastersFactor(curve, 27))
        assertEquals(GoldMedal.t(curve, 50.0) / GoldMedal.t(curve, 27.0), GoldMedal.mastersFactor(curve, 50)!!, 1e-12)
        assertNull(GoldMedal.mastersFactor(null, 50))
        // The age goes up on the birthday itself; the day before still counts one year less.
        assertEquals(26, GoldMedal.ageOn(LocalDate(2000, 6, 15), LocalDate(2027, 6, 14)))
        assertEquals(27, GoldMedal.ageOn(LocalDate(2000, 6, 15), LocalDate(2027, 6, 15)))
        assertEquals("time" to 240, GoldMedal.ergEvent("time", 240))
        // A time event comes back as given, while a 3000 distance event gives null.
        assertNull(GoldMedal.ergEvent("distance", 3000))
    }
}
