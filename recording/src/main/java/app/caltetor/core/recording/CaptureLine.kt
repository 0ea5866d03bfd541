package app.caltetor.core.recording

/**
 * One captured characteristic value: when it arrived, which characteristic it
 * came from, and its raw bytes.
 */
data class CaptureLine(val atMs: Long, val characteristic: String, val bytes: ByteArray)
