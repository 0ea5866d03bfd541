package app.caltetor.core.realtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

suspend fun sendOutgoing(
    out: Channel<WireFrame>,
    connection: SocketConnection,
    reader: Job,
) {
    try {
        // Loops until the channel is closed, which closeConnection does.
        for (frame in out) {
            connection.send(frame)
        }
    } catch (cannotSend: CancellationException) {
        // Cancellation is rethrown so it is not treated as a send failure.
        throw cannotSend
    } catch (_: Exception) {
        // A failed send cancels the reader instead of propagating.
        reader.cancel()
    }
}
