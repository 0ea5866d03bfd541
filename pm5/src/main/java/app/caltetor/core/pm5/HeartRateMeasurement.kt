package app.caltetor.core.pm5

/** Decodes the Bluetooth Heart Rate Measurement characteristic (`0x2A37`). */
object HeartRateMeasurement {
    /** BPM only, or null when the value is missing or zero. */
    fun parse(b: ByteArray): Int? = parseFull(b)?.bpm?.takeIf { it > 0 }

    fun parseFull(b: ByteArray): HeartRateSample? {
        if (b.size < 2) return null
        val flags = b[0].toInt() and 0xFF
        // Flag bit 0 selects a 16-bit little-endian BPM instead of one byte.
        val hr16 = flags and 0x01 != 0
        var index = 1
        val bpm = if (hr16) {
            if (b.size < 3) return null
            u16(b, index).also { index += 2 }
        } else b[index++].toInt() and 0xFF
        // Bit 2 marks contact detection as supported and bit 1 gives the state; null means
        // unsupported.
        val contact = if (flags and 0x04 != 0) flags and 0x02 != 0 else null
        if (flags and 0x08 != 0) index += 2 // skip energy expended
        var rr = listOf<Int>()
        if (flags and 0x10 != 0) {
            val values = mutableListOf<Int>()
            // RR values fill the rest of the packet; an odd trailing byte is ignored.
            while (index + 1 < b.size) {
                values += u16(b, index)
                index += 2
            }
            rr = values
        }
        return HeartRateSample(bpm, contact, rr)
    }

    private fun u16(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
}
