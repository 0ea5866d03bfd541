package app.caltetor.core.realtime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs one connection: publishes it as the live one, re-joins every registered channel,
 * then reads frames until the reader ends, and finally cleans the connection up.
 */
internal suspend fun PhoenixSocket.runConnection(connection: SocketConnection) {
    coroutineScope {
        // Unlimited capacity, so sending into it never suspends.
        val out = Channel<WireFrame>(Channel.UNLIMITED)
        val conn = Live(connection, out, this)
        try {
            // Same lock as rejoinAfter, so its live check only matches conn after these joins are
            // sent.
            mutex.withLock {
                live = conn
                channels.values.forEach { channel ->
                    channel.rejoinAttempts = 0
                    sendJoin(conn, channel)
                }
            }
            _connected.value = true

            val reader = launch {
                try {
                    for (frame in connection.incoming) {
                        when (frame) {
                            is WireFrame.Text -> onText(conn, frame.text)
                            is WireFrame.Binary -> onBinary(conn, frame.bytes)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrow so cancellation is not treated as a read error.
                    throw e
                } catch (ignored: Exception) {
                    // A read error ends the reader just like a closed pipe.
                }
            }
            // Forwards queued outgoing frames to `connection`.
            launch {
                try {
                    forwardOutgoing(out, connection, reader)
                } catch (e: CancellationException) {
                    throw e
                } catch (ignored: Exception) {
                    // The write failed, so the pipe is dead; close it so `reader` unblocks.
                    connection.close()
                }
            }
            launch { monitorReader(reader, conn, out) }

            // The run lasts exactly as long as the reader.
            reader.join()
        } finally {
            // Cleanup must still run when this scope is being cancelled.
            withContext(NonCancellable) {
                cleanupConnection(out, connection, conn)
            }
            // Cancel the remaining workers so coroutineScope can return.
            coroutineContext.cancelChildren()
        }
    }
}
