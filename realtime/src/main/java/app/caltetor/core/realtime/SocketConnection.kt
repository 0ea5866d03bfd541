package app.caltetor.core.realtime

import kotlinx.coroutines.channels.ReceiveChannel

/** A live duplex pipe. [incoming] yields one [WireFrame] per received message. */
interface SocketConnection {
    /**
     * The run's reader loop ends when this channel closes, ending the connection run.
     */
    val incoming: ReceiveChannel<WireFrame>

    /** Sends one frame. */
    suspend fun send(frame: WireFrame)

    /** Closes the connection. */
    suspend fun close()
}
