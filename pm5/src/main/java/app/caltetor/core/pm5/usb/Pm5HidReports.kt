package app.caltetor.core.pm5.usb

// PM5 HID report IDs and sizes. [SPEC] is the default layout; when the device's
// report descriptor is readable (see [Pm5HidReports.fromDescriptor]) the layout
// derived from it is used instead.
internal object Pm5HidReports {

    data class Report(val id: Int, val size: Int)

    data class Layout(val output: List<Report>, val input: List<Report>) {
        // Largest input report plus one byte for the report ID.
        val readBufferSize: Int
            get() = (input.maxOfOrNull { it.size } ?: SPEC_LARGEST) + 1

        val largestOutput: Int
            get() = output.maxOf { it.size }
    }

    val SPEC = Layout(
        output = listOf(Report(1, 20), Report(4, 62), Report(2, 120)),
        input = listOf(Report(1, 20), Report(4, 62), Report(2, 120)),
    )

    // The smallest output report that the frame fits into.
    fun pick(frame: ByteArray, layout: Layout = SPEC): Report =
        layout.output
            .sortedBy { it.size }
            .firstOrNull { it.size >= frame.size }
            ?: throw IllegalArgumentException(
                "a ${frame.size}-byte frame does not fit the largest report " +
                    "(${layout.largestOutput} bytes)",
            )

    // The frame zero-padded to the report's full size.
    fun pad(frame: ByteArray, report: Report) = frame.copyOf(report.size)

    // --- Report descriptor-derived layout -------------------------------------

    // Extracts the output/input report layout — one entry per report ID, sized by
    // its data items — from a standard HID report descriptor.
    //
    // Null when the descriptor carries no output reports. Input is optional: a
    // descriptor without input entries reuses the output layout.
    fun fromDescriptor(descriptor: ByteArray): Layout? {
        val outputBits = LinkedHashMap<Int, Int>()
        val inputBits = LinkedHashMap<Int, Int>()

        var reportSize = 0
        var reportCount = 0
        var reportId = 0
        // Saves reportSize, reportCount and reportId for the Push and Pop global items.
        val stack = ArrayDeque<Triple<Int, Int, Int>>()

        var i = 0
        while (i < descriptor.size) {
            val prefix = descriptor[i].toInt() and 0xFF
            if (prefix == 0xFE) {
                // Long item: 0xFE, data size, long tag, payload. Not part of the
                // report layout; skip it wholesale.
                val dataSize = descriptor.getOrNull(i + 1)?.toInt()?.and(0xFF) ?: break
                // Skips the 3 header bytes plus the payload. A truncated long item pushes i past
                // the end, so the loop stops.
                i += 3 + dataSize
                continue
            }

            val dataSize = when (prefix and 0x03) {
                0x03 -> 4            // HID sizes encode 3 => 4 bytes
                else -> prefix and 0x03
            }
            // Stops at an item whose data would run past the end instead of reading out of bounds.
            if (i + dataSize >= descriptor.size) break

            var value = 0
            for (b in 0 until dataSize) {
                // Item data is little-endian.
                value = value or ((descriptor[i + 1 + b].toInt() and 0xFF) shl (8 * b))
            }

            val type = (prefix shr 2) and 0x03
            val tag = (prefix shr 4) and 0x0F
            when (type) {
                0 -> { // Main items
                    when (tag) {
                        // Several Input items under one ID add up. For example, 8 bits × 20 = 160
                        // bits, which is 20 bytes. ID 0 means no Report ID item has been seen yet.
                        8 -> inputBits.merge(reportId, reportSize * reportCount) { old, new -> old + new }
                        9 -> outputBits.merge(reportId, reportSize * reportCount) { old, new -> old + new }
                        // Other main items (Feature, collections) don't affect the layout
                    }
                }
                1 -> { // Global items
                    when (tag) {
                        7 -> reportSize = value
                        8 -> reportId = value
                        9 -> reportCount = value
                        10 -> stack.addLast(Triple(reportSize, reportCount, reportId)) // Push
                        // A Pop with nothing pushed is ignored.
                        11 -> stack.removeLastOrNull()?.let { (s, c, r) ->             // Pop
                            reportSize = s; reportCount = c; reportId = r
                        }
                    }
                }
                // Local items don't affect the report layout.
            }
            i += 1 + dataSize
        }

        val output = bitsToReports(outputBits)
        if (output.isEmpty()) return null
        val input = bitsToReports(inputBits).ifEmpty { output }
        return Layout(output = output, input = input)
    }

    // One report per non-zero ID with data, its size in whole bytes.
    private fun bitsToReports(bits: Map<Int, Int>): List<Report> =
        bits.filter { (id, total) -> id != 0 && total > 0 }
            .map { (id, total) -> Report(id = id, size = total / 8) }

    private const val SPEC_LARGEST = 120
    private const val EXTENDED_START = 0xF0
    private const val STANDARD_START = 0xF1
    private const val STOP = 0xF2

    // Reassembles inbound CSAFE frames from HID input reports: bytes before a
    // start flag are skipped, and a frame is returned once its stop flag arrives,
    // even when it spans several reports.
    class Assembler {
        private val bytes = mutableListOf<Byte>()
        private var inFrame = false

        // Feeds one input report (buffer[0] = report ID, buffer[1..length) the
        // payload); returns the complete frame — start through stop byte,
        // as received — when the frame closes, null otherwise.
        fun accept(buffer: ByteArray, length: Int): ByteArray? {
            // Starts at 1 to skip the report ID byte. A length of 1 or less adds nothing.
            for (i in 1 until length) {
                val b = buffer[i].toInt() and 0xFF
                when {
                    !inFrame -> when (b) {
                        EXTENDED_START, STANDARD_START -> {
                            inFrame = true
                            bytes.add(buffer[i])
                        }
                        else -> Unit            // leading filler before the start flag
                    }
                    // Inside a frame, a repeated start flag is kept as data. Only STOP ends the
                    // frame.
                    b == STOP -> {                   // stop byte closes the frame
                        bytes.add(buffer[i])
                        // Bytes after the stop flag in this same report are not examined.
                        return bytes.toByteArray().also { reset() }
                    }
                    else -> bytes.add(buffer[i])
                }
            }
            return null
        }

        /**
         * Discards any partial frame. The next frame must begin with a start flag.
         */
        fun reset() {
            bytes.clear()
            inFrame = false
        }
    }
}
