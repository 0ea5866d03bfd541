/*
 * Drives ChainNumbering against a stubbed chain of two ergs through UsbHidIo, numbering them in
 * the order they are switched on. It then saves the result with VenueMapStore and checks verify
 * against the stored map and against an altered one.
 */
package app.caltetor.core.pm5

import app.caltetor.core.pm5.VenueMap.Status.MISSING
import app.caltetor.core.pm5.VenueMap.Status.OK
import app.caltetor.core.pm5.VenueMap.Status.SWAPPED
import app.caltetor.core.pm5.usb.UsbHidIo
import app.caltetor.core.pm5.usb.VenueMapStore
import app.caltetor.stubs.pm5.Pm5Chain
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ChainTest {
    @get:Rule
    val dir = TemporaryFolder()

    @Test
    fun numberedChainIsSavedAsAVenueMapAndVerified() = runBlocking {
        val chain = Pm5Chain(listOf(Pm5Chain.Erg(serial = 2001), Pm5Chain.Erg(serial = 2002)))
        val numbering = ChainNumbering(UsbHidIo(chain, timeoutMs = 200))
        numbering.begin()
        assertNull(numbering.poll())
        chain.switchOn(1)
        // The erg at list index 1 is switched on first, so serial 2002 takes number 1.
        assertEquals(VenueMap.Erg(1, 1, "2002"), numbering.poll())
        chain.switchOn(0)
        assertEquals(VenueMap.Erg(2, 2, "2001"), numbering.poll())
        numbering.finish()

        val store = VenueMapStore(dir.root.toPath())
        store.save(VenueMap("Södra boathouse", numbering.numbered))
        // The lookup finds the map despite different case and a plain o in place of ö.
        val map = assertNotNull(store.load("Sodra Boathouse"))
        assertEquals(listOf(OK, OK), numbering.verify(map).map { it.status })
        val moved = VenueMap("Södra boathouse", listOf(VenueMap.Erg(1, 2, "2002"), VenueMap.Erg(2, 3, "2003")))
        // Serial 2002 listed under another value reads as SWAPPED, and serial 2003 is not on the
        // chain, so it reads as MISSING.
        assertEquals(listOf(SWAPPED, MISSING), numbering.verify(moved).map { it.status })
        val unnamed = VenueMap(" ", numbering.numbered)
        // A blank venue name comes back from decode as an empty string.
        assertEquals(unnamed.copy(venue = ""), VenueMap.decode(unnamed.encode()))
    }
}
