/*
 * Checks how Pm5HidReports reads report IDs and sizes from a HID report descriptor, picks an
 * output report for an outgoing frame, and reassembles frames split across input reports. Layout
 * keeps output and input reports in separate lists. Assembler holds partial bytes between accept()
 * calls, so reports must be fed in arrival order.
 */
package app.caltetor.core.pm5.usb

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class UsbHidIoTest {
    @Test
    fun layoutIsReadFromTheReportDescriptor() {
        val descriptor = bytes(
            0x06, 0xA0, 0xFF, 0x09, 0x01, 0xA1, 0x01, // vendor page, application collection
            0x75, 0x08, 0x85, 0x01, 0x95, 0x14, 0x81, 0x02, 0x91, 0x02, // ID 1: 20 bytes in and out
            0xA4, 0x85, 0x02, 0x96, 0x78, 0x00, 0x81, 0x02, 0x91, 0x02, 0xB4, // push, ID 2: 120, pop
            0x85, 0x04, 0x95, 0x3E, 0x91, 0x02, 0xC0, // ID 4: 62 bytes out only
        )
        val layout = Pm5HidReports.fromDescriptor(descriptor)!!
        val r = Pm5HidReports::Report
        assertEquals(Pm5HidReports.Layout(listOf(r(1, 20), r(2, 120), r(4, 62)), listOf(r(1, 20), r(2, 120))), layout)
        // This is the largest input report, 120 bytes, plus one byte for the report ID.
        assertEquals(121, layout.readBufferSize)
        // A 30-byte frame goes out in the 62-byte report, the smallest output report that holds
        // it.
        assertEquals(r(4, 62), Pm5HidReports.pick(ByteArray(30), layout))
        // A 121-byte frame fits no output report, so the call throws.
        assertFailsWith<IllegalArgumentException> { Pm5HidReports.pick(ByteArray(121), layout) }
        assertNull(Pm5HidReports.fromDescriptor(bytes(0x85, 0x01, 0x75, 0x08, 0x95, 0x14, 0x81, 0x02)))
    }

    @Test
    fun framesAreReassembledAcrossInputReports() {
        val assembler = Pm5HidReports.Assembler()
        assertNull(assembler.accept(bytes(0x01, 0x00, 0xF1, 0x01, 0x7E), 5))
        // The report ID is dropped, and bytes before 0xF1 and after 0xF2 are discarded. The frame
        // comes back only once its 0xF2 has arrived.
        assertContentEquals(bytes(0xF1, 0x01, 0x7E, 0x00, 0x7F, 0xF2), assembler.accept(bytes(0x01, 0x00, 0x7F, 0xF2, 0x00), 5))
        // Only the first [length] bytes of the buffer count.
        assertNull(assembler.accept(bytes(0x01, 0xF1, 0x05, 0xF2), 3))
    }

    @Test
    fun udevRuleShipsForTheVendor() {
        // The rule text must contain this exact vendor match.
        assertTrue("ATTRS{idVendor}==\"17a4\"" in Pm5Usb.UDEV_RULE)
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
}
