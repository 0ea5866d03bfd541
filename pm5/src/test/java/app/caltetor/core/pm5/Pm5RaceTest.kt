/*
 * Runs a whole race lane against a simulated erg chain over the USB HID transport, then checks the
 * CSAFE response parser on its own. Pm5Race is driven in order: connect, lane, sync, prepare and
 * start, then poll until a sample is finished, then finish. The chain reads its time from the
 * shared variable t, so each loop pass moves the erg clock on by 5 s.
 */
package app.caltetor.core.pm5

import app.caltetor.core.pm5.usb.UsbHidIo
import app.caltetor.stubs.pm5.Pm5Chain
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.Test

class Pm5RaceTest {
    @Test
    fun laneIsPreparedStartedAndPolledToAResultOverUsb() = runBlocking {
        var t = 0L
        val io = UsbHidIo(Pm5Chain(listOf(Pm5Chain.Erg(serial = 430_512_777)), clock = { t }), timeoutMs = 200)
        val race = Pm5Race(io)
        assertEquals(Pm5Race.Device("430512777", "210.25", "pm5v3", "rower", false), race.connect(2025, 6, 1, 18, 30))
        race.lane(1, "Ada")
        race.sync()
        race.prepare(Pm5Race.RaceSpec("distance", 500, 50, 0, 500, 0, "wait_for_flywheel"))
        race.start(io.nowMs(), Pm5Race.StartDelays(1_000, 1_000, 1_000))
        val samples = mutableListOf<Pm5Race.Sample>()
        // The 60-sample cap ends the loop if no finished sample ever arrives.
        while (samples.lastOrNull()?.finished != true && samples.size < 60) {
            // The first poll runs at 5000 ms, which is 2000 ms after the three 1000 ms delays.
            t += 5_000
            samples += assertNotNull(race.poll())
        }
        // The start delays went out in ticks of the timebase read by sync(): the row began at 3 s.
        assertEquals(2_000, samples.first().raceMs)

        val result = race.finish()
        assertFalse(result.countdownStart)
        assertEquals(500.0, result.distanceMeters)
        assertEquals(samples.last().raceMs, result.timeMs)
        assertEquals(30, result.strokeRate)
        // The 500 m race comes back as ten 50 m splits.
        assertEquals(List(10) { 50.0 }, result.splits.map { it.distanceMeters })
        // The whole log, read in two blocks.
        assertEquals(75, result.logBytes.size)
        assertNotNull(result.workoutHash)
        // Reading the hash again directly through io.exchange gives the value that finish()
        // stored.
        assertEquals(result.workoutHash, Pm5Race.readWorkoutHash(io::exchange))
    }

    @Test
    fun responsesAreUnstuffedCheckedAndReadPerCommand() {
        // 0xF2 inside the serial goes out stuffed as F3 02.
        val reply = CsafeRace.parseResponse(
            bytes(0xF0, 0x00, 0xFD, 0x01, 0x7E, 0x06, 0x82, 0x04, 0x1A, 0x2B, 0xF3, 0x02, 0x3D, 0x01, 0xF2),
        )
        assertEquals(Csafe.FrameStatus.OK, reply?.frameStatus)
        assertContentEquals(bytes(0x1A, 0x2B, 0xF2, 0x3D), reply?.get(0x82))
        // A refused frame still parses and keeps an empty payload under 0x80.
        val refused = CsafeRace.parseResponse(bytes(0xF1, 0x11, 0x7E, 0x02, 0x80, 0x00, 0xED, 0xF2))
        assertEquals(Csafe.FrameStatus.REJECTED, refused?.frameStatus)
        assertContentEquals(ByteArray(0), refused?.get(0x80))
        // The same frame with its checksum off by one gives null.
        assertNull(CsafeRace.parseResponse(bytes(0xF1, 0x11, 0x7E, 0x02, 0x80, 0x00, 0xEE, 0xF2)))
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
}
