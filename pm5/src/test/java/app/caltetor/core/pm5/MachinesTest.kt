/*
 * Checks how MachineRace times distance and timed races from a baseline distance and how BoatTrack
 * interpolates tracks and works out gaps. It also checks how MachineClassifier and
 * MachineCapabilities sort Bluetooth advertisements into machine kinds and their capabilities.
 */
package app.caltetor.core.pm5

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MachinesTest {

    @Test
    fun machineRaceTimesADistanceRaceToTheCrossing() {
        val race = MachineRace(wholeSeconds = true)
        race.prepare(Pm5Race.RaceSpec("distance", 500, 100, 0, 500, 0, "countdown"))
        assertNull(race.accept(0, LiveState()))
        race.start(10_000)
        assertEquals(15_000L, race.countdownDeadlineMs)
        race.before(7_000, 3.0) // before the early window: only the baseline
        race.before(8_500, 3.4)
        assertNull(race.accept(9_999, LiveState(distanceMeters = 4.0)))
        race.accept(10_000, LiveState(distanceMeters = 4.0))
        val rowing = race.accept(100_000, LiveState(distanceMeters = 499.0, strokeRate = 30, paceSeconds = 120.0))!!
        // Distance counts from the 4.0 m baseline taken at the start, so 499 m reads as 495 m, 90
        // s into the race; paceCs is the 120 s pace in hundredths.
        assertEquals(listOf(90_000.0, 495.0, 12_000.0), listOf(rowing.raceMs.toDouble(), rowing.distanceMeters, rowing.paceCs.toDouble()))
        assertFalse(rowing.finished)
        val done = race.accept(101_000, LiveState(distanceMeters = 509.0, strokeRate = 32))
        // Readings of 495 m at 100 s and 505 m at 101 s put the 500 m crossing halfway between
        // them, at 90 500 ms of race time. 90.5 s over 500 m gives a pace of 9 050 cs.
        assertEquals(Pm5Race.Sample(90_500, 500.0, 0, 0, 9_050, 32, 0.0, 0L, false, true), done)
        val result = race.finish(abandoned = false)
        // With wholeSeconds set, the 90.5 s time is rounded up to 91 s, and the stroke rate is the
        // mean of 30 and 32.
        assertEquals(listOf(91_000.0, 500.0, 31.0), listOf(result.timeMs.toDouble(), result.distanceMeters, result.strokeRate.toDouble()))
        assertFalse(result.falseStart)
    }

    @Test
    fun machineRaceFlagsAFalseStartAndCutsATimedRace() {
        val race = MachineRace(wholeSeconds = false)
        race.prepare(Pm5Race.RaceSpec("time_distance", 60, 100, 0, 500, 0, "countdown"))
        race.start(10_000)
        race.before(9_000, 2.0)
        race.before(9_500, 2.75)
        // The distance moved from 2.0 to 2.75 m in the window just before the start, which flags a
        // false start.
        assertTrue(race.accept(10_000, LiveState(distanceMeters = 2.75))!!.falseStart)
        race.accept(40_000, LiveState(distanceMeters = 152.75))
        race.accept(80_000, LiveState(distanceMeters = 352.75))
        val result = race.finish(abandoned = true)
        // The 60 s mark falls at 70 s, between 150 m at 40 s and 350 m at 80 s past the baseline,
        // so the distance is 150 + 200 × 30 / 40 = 300 m.
        assertEquals(listOf(60_000.0, 300.0), listOf(result.timeMs.toDouble(), result.distanceMeters))
        assertTrue(result.falseStart && result.abandoned)
    }

    @Test
    fun boatTrackInterpolatesAndGaps() {
        val me = BoatTrack().apply { add(0.0, 0.0); add(10.0, 50.0); add(10.0, 60.0); add(20.0, 100.0) }
        val other = BoatTrack().apply { add(0.0, 0.0); add(15.0, 90.0) }
        // At 4 s the track interpolates to 20 m. At the repeated time of 10 s the first sample, 50
        // m, is kept. Past the last sample there is no value.
        assertEquals(listOf(20.0, 50.0, null), listOf(4.0, 10.0, 25.0).map(me::distanceAt))
        // The tracks are compared at 15 s, where the other track ends: it has 90 m, against 75 m
        // interpolated between 50 m at 10 s and 100 m at 20 s.
        assertEquals(15.0, BoatTrack.gapMeters(me, other))
        assertNull(BoatTrack.gapMeters(me, BoatTrack()))
        // Covering 10 m at 120 s per 500 m takes 10 × 120 / 500 = 2.4 s.
        assertEquals(2.4, BoatTrack.gapSeconds(10.0, 120.0, 500))
        assertEquals(500.0, BoatTrack.paceForWatts(2.8))
        // Rowing 60 s at 120 s per 500 m covers 60 / 120 × 500 = 250 m.
        assertEquals(250.0, BoatTrack.paceBoatDistance(60.0, 120.0, 500))
    }

    @Test
    fun classifiesAdvertisementsAndTheirCapabilities() {
        val ftms = setOf(MachineClassifier.FTMS_SERVICE)
        fun typed(type: Int, name: String = "Erg", rowers: List<String> = emptyList()) =
            MachineClassifier.classify(Advertised(name, ftms, byteArrayOf(1, type.toByte(), 0)), rowers)
        assertEquals(MachineKind.PM5, MachineClassifier.classify(Advertised("PM5 430000001", ftms)))
        assertEquals(MachineKind.RP3, MachineClassifier.classify(Advertised("RP3 12", setOf(MachineClassifier.CSC_SERVICE))))
        // The last case is classified as a rower only through the supplied rower-name list.
        assertEquals(
            listOf(MachineKind.FTMS_ROWER, MachineKind.FTMS_TREADMILL, MachineKind.FTMS_BIKE, MachineKind.FTMS_ROWER, MachineKind.FTMS_ROWER),
            listOf(typed(0x10), typed(0x01), typed(0x00), typed(0x11), typed(0x20, "Hydra 2", listOf("Hydra"))),
        )
        assertEquals(MachineKind.FTMS_BIKE, MachineClassifier.classify(Advertised("KICKR CORE", ftms)))
        // Service data too short to carry a type still gives a rower here.
        assertEquals(MachineKind.FTMS_ROWER, MachineClassifier.classify(Advertised("Erg", ftms, byteArrayOf(1))))
        val sensors = Advertised(null, setOf(MachineClassifier.POWER_SERVICE, MachineClassifier.CSC_SERVICE))
        assertEquals(MachineKind.BIKE_SENSORS, MachineClassifier.classify(sensors))
        // With both power and speed-cadence services advertised, the power role is chosen.
        assertEquals(BikeSensorRole.POWER, MachineClassifier.sensorRole(sensors))
        assertEquals(BikeSensorRole.SPEED_CADENCE, MachineClassifier.sensorRole(Advertised("Cad", setOf(MachineClassifier.CSC_SERVICE))))
        assertNull(MachineClassifier.classify(Advertised("Phone", emptySet())))

        // MachineKind.of(null) yields a kind with the PM5's capabilities.
        assertEquals(MachineCapabilities.PM5, MachineCapabilities.of(MachineKind.of(null)))
        assertEquals(MachineCapabilities.bike(), MachineCapabilities.of(MachineKind.BIKE_SENSORS))
        assertFalse(MachineCapabilities.of(MachineKind.PLAIN_BIKE).measures)
        assertTrue(MachineKind.PLAIN_BIKE.bike && MachineCapabilities.of(MachineKind.FTMS_ROWER).measures)
    }
}
