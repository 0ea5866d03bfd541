package app.caltetor.core.realtime

/** A message on a Phoenix channel. */
class PhoenixMessage(
    val event: String,
    val data: ByteArray,
    /** Whether the wire carried this as a binary frame (as opposed to a JSON text frame). */
    val binary: Boolean,
)
