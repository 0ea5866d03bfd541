/*
 * Carries CSAFE frames to a PM5 over a HID port. exchange picks and pads an output report and
 * writes it. It then reads input reports into an assembler until a whole reply frame appears or
 * the time runs out. The report layout is fetched from the port once and cached, and the single
 * assembler is reused but reset at the start of each exchange.
 */
package app.caltetor.core.pm5.usb

import app.caltetor.core.pm5.Pm5Race
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [Pm5Race.Io] over a PM5's USB HID link: each CSAFE frame goes out in the smallest output
 * report it fits, zero-padded, and the reply is reassembled from input reports.
 *
 * Every port call runs on [HidThread]'s dispatcher, so exchanges never interleave.
 */
class UsbHidIo internal constructor(
    private val port: HidPort,
    private val timeoutMs: Int = 1000,
) : Pm5Race.Io, AutoCloseable {

    /** Read from the port on first use. */
    private var layout: Pm5HidReports.Layout? = null
    private val assembler = Pm5HidReports.Assembler()

    /**
     * Null when no whole frame arrives within the timeout. Throws [IOException] when the port
     * reports a failed write or read.
     */
    override suspend fun exchange(frame: ByteArray): ByteArray? = withContext(HidThread.dispatcher) {
        // The layout is cached after the first exchange, so the port is asked for it only once.
        val layout = layout ?: port.layout().also { layout = it }
        val report = Pm5HidReports.pick(frame, layout)
        if (port.write(report.id, Pm5HidReports.pad(frame, report)) < 0) {
            throw IOException("PM5 write failed: ${port.lastError()}")
        }
        // A partial frame left by an earlier exchange that timed out is not part of this reply.
        assembler.reset()
        val buffer = ByteArray(layout.readBufferSize)
        val deadline = System.currentTimeMillis() + timeoutMs
        var reply: ByteArray? = null
        while (reply == null) {
            // The time left is recomputed on every pass, so timeoutMs bounds the whole exchange:
            // with 1000 ms, a read that returns after 700 ms leaves 300 ms for the next one.
            val left = (deadline - System.currentTimeMillis()).toInt()
            if (left <= 0) break
            val n = port.read(buffer, left)
            if (n < 0) throw IOException("PM5 read failed: ${port.lastError()}")
            // Nothing came within the time left.
            if (n == 0) break
            reply = assembler.accept(buffer, n)
        }
        reply
    }

    /**
     * A target time already in the past gives a non-positive delay, which returns at once.
     */
    override suspend fun waitUntil(phoneMs: Long) = delay(phoneMs - nowMs())

    override fun nowMs(): Long = System.currentTimeMillis()

    /** Closes the port; this I/O is not usable afterwards. */
    override fun close() = port.close()
}
