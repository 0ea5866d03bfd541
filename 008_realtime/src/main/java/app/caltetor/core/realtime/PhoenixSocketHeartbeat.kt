package app.caltetor.core.realtime

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

suspend fun PhoenixSocket.heartbeat(
    live: PhoenixSocket.Live,
    out: Channel<WireFrame>,
    reader: Job,
) {
    while (true) {
        // The first heartbeat goes out only after one full interval.
        delay(heartbeatMillis)
        // A heartbeat still awaiting its reply means the connection has gone silent.
        val timedOut = mutex.withLock {
            if (live.heartbeatRef != null) {
                true
            } else {
                val ref = nextRef()
                live.heartbeatRef = ref
                // trySend never suspends under the mutex; if it fails, heartbeatRef stays set, so
                // the next tick times out.
                out.trySend(
                    WireFrame.Text(
                        PhoenixCodec.encodeText(
                            null,
                            ref,
                            "phoenix",
                            "heartbeat",
                            JsonObject(emptyMap()),
                        ),
                    ),
                )
                false
            }
        }
        if (timedOut) {
            // The reader is cancelled rather than an exception thrown.
            reader.cancel()
            return
        }
    }
}
