package app.caltetor.core.realtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement

/**
 * A joined — or joining — channel topic.
 *
 * [joined] tracks the server's acknowledgement of the join. [push] suspends until the socket
 * delivers the reply for the pushed event, or gives up with null.
 */
class PhoenixChannel internal constructor(
    val topic: String,
    private val socket: PhoenixSocket,
    internal val joinPayload: () -> JsonElement,
    internal val onMessage: suspend (PhoenixMessage) -> Unit,
) {
    private val _joined = MutableStateFlow(false)
    val joined: StateFlow<Boolean> = _joined.asStateFlow()

    /** Reason for the last failed join, or null. */
    private val _joinError = MutableStateFlow<String?>(null)
    val joinError: StateFlow<String?> = _joinError.asStateFlow()

    /** The ref of the in-flight `phx_join`. */
    internal var joinRef: String? = null

    internal var rejoinAttempts = 0

    /** True once the channel has been marked as left. */
    internal var left = false
        /**
         * Only markLeft sets this, and nothing in this class resets it to false.
         */
        private set

    /**
     * Leaving out error keeps the last join error, so setJoined(true) alone does not clear an
     * earlier failure reason; pass null to clear it.
     */
    internal fun setJoined(joined: Boolean, error: String? = _joinError.value) {
        _joined.value = joined
        _joinError.value = error
    }

    /**
     * Only joined is reset here; joinError and joinRef keep their values.
     */
    internal fun markLeft() {
        left = true
        _joined.value = false
    }

    /** Send an event with a binary payload and suspend until the server's reply for it arrives;
     *  null on timeout, or at once while disconnected or not joined. */
    suspend fun push(event: String, data: ByteArray, timeoutMillis: Long = 15_000): PhoenixReply? =
        socket.push(this, event, data, timeoutMillis)

    /** Leave the channel through the socket. */
    suspend fun leave() {
        socket.leave(this)
    }
}
