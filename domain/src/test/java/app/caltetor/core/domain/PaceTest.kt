/*
 * Checks pace by sport: the machine lap text, average pace, which sports take a pace, rowing
 * detection, pace streams and formatting. It then checks how CourseSpeed picks a family for a
 * sport and fills gaps along a course.
 */
package app.caltetor.core.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PaceTest {

    @Test
    fun pacePerSport() {
        // 2000 m in 480 s is 120 s per 500 m, written "2:00 /500m". A treadmill gets no machine
        // lap.
        assertEquals("2:00 /500m", Pace.machineLap("rower", 2000.0, 480.0))
        assertNull(Pace.machineLap("treadmill", 2000.0, 480.0))
        // Running 5000 m in 1500 s gives 300 s per km. Rowing without distance or time falls back
        // on the speed: 500 / 4 m/s = 125 s. Road biking gets no pace.
        assertEquals(300.0, Pace.averageSeconds("running", 5000.0, 1500.0, 9.0))
        assertEquals(125.0, Pace.averageSeconds("rowing", null, null, 4.0))
        assertNull(Pace.averageSeconds("road_biking", 5000.0, 600.0, null))
        assertFalse(Pace.applies("yoga"))
        assertTrue(Pace.isRowing("erg"))
        // "erg" counts as rowing, but "ergo" does not.
        assertFalse(Pace.isRowing("ergo"))
        // 4 m/s gives 1000 / 4 = 250 and 5 m/s gives 200. Both the 0.2 entry and the null take the
        // 250 that follows them.
        assertEquals(listOf(250.0, 250.0, 250.0, 200.0), Pace.stream("running", listOf(0.2, null, 4.0, 5.0)))
        // 119.9 s is cut to 1:59, not rounded to 2:00.
        assertEquals("1:59", Pace.format(119.9))
    }

    @Test
    fun courseSpeedFillsGapsAndPicksFamily() {
        assertEquals(CourseSpeed.Split, CourseSpeed.forSport("indoor_rowing"))
        assertEquals(CourseSpeed.Speed, CourseSpeed.forSport("cycling"))
        assertEquals(CourseSpeed.Pace, CourseSpeed.forSport("running"))
        // The zeros and the 700 are replaced by the neighbouring 120, while 118 stays as it is.
        assertEquals(listOf(120.0, 120.0, 120.0, 120.0, 118.0), CourseSpeed.Split.along(listOf(0.0, 700.0, 120.0, 0.0, 118.0), emptyList()))
        // With no split values, splits come from speed: 4 m/s gives 125 and 5 m/s gives 100, and
        // the 0.5 entry takes the 125 that follows it.
        assertEquals(listOf(125.0, 125.0, 100.0), CourseSpeed.Split.along(emptyList(), listOf(0.5, 4.0, 5.0)))
        assertEquals(emptyList(), CourseSpeed.Speed.along(emptyList(), listOf(0.1, 0.2)))
        assertEquals(0.0, CourseSpeed.Split.of(0.0, null, 4.0))
        // 5 m/s times 3.6 is 18 km/h.
        assertEquals(18.0, CourseSpeed.Speed.of(null, null, 5.0))
        assertEquals("18,0", CourseSpeed.Speed.format(18.0, ','))
    }
}
