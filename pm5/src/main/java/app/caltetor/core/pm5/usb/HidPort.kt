package app.caltetor.core.pm5.usb

// Minimal HID device access: write/read return the result of the underlying
// device call (the number of bytes transferred).
internal interface HidPort : AutoCloseable {
    fun layout(): Pm5HidReports.Layout

    fun write(reportId: Int, payload: ByteArray): Int

    /**
     * Size the buffer with layout().readBufferSize so the largest input report plus its ID byte
     * fits.
     */
    fun read(buffer: ByteArray, timeoutMs: Int): Int

    /**
     * Meant to be read after write or read reports a failure.
     */
    fun lastError(): String?
}
