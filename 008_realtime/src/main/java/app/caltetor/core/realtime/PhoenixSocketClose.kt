package app.caltetor.core.realtime

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock

suspend fun PhoenixSocket.closeConnection(
    out: Channel<WireFrame>,
    connection: SocketConnection,
    live: PhoenixSocket.Live,
) {
    val stranded = mutex.withLock {
        // Leaves state alone if a newer connection already replaced this one.
        if (this.live === live) this.live = null
        channels.values.forEach { it.setJoined(false) }
        live.pending.values.toList().also { live.pending.clear() }
    }
    // Completed outside the lock so waiters resume without the mutex held.
    stranded.forEach { it.complete(null) }
    _connected.value = false
    out.close()
    try {
        connection.close()
    } catch (_: Exception) {
    }
}
