/*
 * Runs a two-leg relay over one stubbed chain, with a race for each erg address; both races share
 * a single UsbHidIo. A manual clock t drives both the chain and the relay. Each poll advances t by
 * 10 s, and the relay hands over as soon as the current leg is done.
 */
package app.caltetor.core.pm5

import app.caltetor.core.pm5.usb.UsbHidIo
import app.caltetor.stubs.pm5.Pm5Chain
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.junit.Test

class LegRelayTest {
    @Test
    fun relayHandsOverFromOneErgToTheNext() = runBlocking {
        var t = 0L
        val ergs = listOf(Pm5Chain.Erg(serial = 1001, address = 1), Pm5Chain.Erg(serial = 1002, address = 2))
        val io = UsbHidIo(Pm5Chain(ergs, clock = { t }), timeoutMs = 200)
        val races = mapOf("A" to Pm5Race(io, 1), "B" to Pm5Race(io, 2))
        for (race in races.values) race.connect(2025, 6, 1, 18, 30)
        val relay = LegRelay(listOf(LegRelay.Leg("A", 250), LegRelay.Leg("B", 250)), races) { t }
        relay.sync()
        relay.prepare(Pm5Race.RaceSpec("distance", 500, 0, 0, 500, 0, "wait_for_flywheel"))
        relay.start(t, Pm5Race.StartDelays(0, 0, 0))
        var handedOverAt = 0L
        // The 300 s cap ends the loop even if the relay never reports finished.
        do {
            t += 10_000
            val s = assertNotNull(relay.poll())
            if (s.legDone && !relay.lastLeg) {
                relay.handOver()
                handedOverAt = t
            }
        } while (!s.sample.finished && t < 300_000)

        val result = relay.finish()
        assertEquals(500.0, result.distanceMeters)
        assertEquals(listOf("1001", "1002"), result.legs.map { it.serial })
        assertEquals(handedOverAt, result.legs[1].startOffsetMs)
        // Total time counts from the race start, so it equals the handover time plus the second
        // leg's time.
        assertEquals(handedOverAt + result.legs[1].timeMs, result.timeMs)
        assertEquals(listOf(0, 1), result.splits.map { it.legIndex }.distinct())
    }
}
