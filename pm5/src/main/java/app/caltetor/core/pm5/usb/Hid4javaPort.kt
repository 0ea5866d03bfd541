package app.caltetor.core.pm5.usb

import org.hid4java.HidDevice

// HidPort backed by a hid4java HidDevice.
internal class Hid4javaPort(private val device: HidDevice) : HidPort {

    override fun layout(): Pm5HidReports.Layout {
        val descriptor = ByteArray(DESCRIPTOR_MAX)
        val length = device.getReportDescriptor(descriptor)
        // No descriptor could be read: fall back to the spec layout.
        if (length <= 0) return Pm5HidReports.SPEC
        // The buffer is trimmed to the bytes actually read. A descriptor with no output reports
        // also falls back to SPEC.
        return Pm5HidReports.fromDescriptor(descriptor.copyOf(length)) ?: Pm5HidReports.SPEC
    }

    /**
     * The report ID is narrowed to a byte. The IDs in SPEC (1, 4, 2) fit.
     */
    override fun write(reportId: Int, payload: ByteArray): Int =
        device.write(payload, payload.size, reportId.toByte(), false)

    override fun read(buffer: ByteArray, timeoutMs: Int): Int = device.read(buffer, timeoutMs)

    override fun lastError(): String? = device.lastErrorMessage

    /**
     * Closes the underlying device. The port is not usable afterwards.
     */
    override fun close() = device.close()

    private companion object {
        // Buffer size for reading the report descriptor.
        const val DESCRIPTOR_MAX = 4096
    }
}
