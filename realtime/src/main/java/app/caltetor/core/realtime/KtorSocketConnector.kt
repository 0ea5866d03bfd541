package app.caltetor.core.realtime

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * [SocketConnector] backed by a Ktor WebSocket.
 *
 * Opens a text/binary session against the given url, pumps every incoming frame
 * into [SocketConnection.incoming], and sends outgoing [WireFrame]s straight down
 * the [DefaultClientWebSocketSession].
 */
class KtorSocketConnector(
    private val client: HttpClient,
) : SocketConnector {

    override suspend fun connect(url: String): SocketConnection {
        val session = try {
            client.webSocketSession(url)
        } catch (cancellation: kotlin.coroutines.cancellation.CancellationException) {
            // Cancellation propagates unchanged instead of being reported as a refused socket.
            throw cancellation
        } catch (e: ResponseException) {
            // The server answered, just not with 101. Surface that as
            // [SocketRefusedException] instead of a raw Ktor exception.
            throw SocketRefusedException(e.message, e)
        } catch (e: WebSocketException) {
            throw SocketRefusedException(e.message, e)
        }

        // Unbounded, so the pump never suspends on a slow consumer and keeps draining the session,
        // at the cost of buffering without limit.
        val frames = Channel<WireFrame>(Channel.UNLIMITED)
        // Runs in the session's scope, so it stops when the session does.
        session.launch {
            try {
                for (frame in session.incoming) {
                    when (frame) {
                        is Frame.Text -> frames.send(WireFrame.Text(frame.readText()))
                        is Frame.Binary -> frames.send(WireFrame.Binary(frame.readBytes()))
                        else -> Unit // other frame types are skipped
                    }
                }
            } catch (cancellation: kotlin.coroutines.cancellation.CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // Server closed or the connection dropped. Closing the channel below
                // is what lets the other side observe the disconnect.
            } finally {
                // This runs on every exit, whether normal end, error or cancellation, so
                // collectors of incoming always terminate.
                frames.close()
            }
        }

        return object : SocketConnection {
            override val incoming: ReceiveChannel<WireFrame> = frames

            override suspend fun send(frame: WireFrame) {
                when (frame) {
                    is WireFrame.Text -> session.send(Frame.Text(frame.text))
                    is WireFrame.Binary -> session.send(Frame.Binary(fin = true, data = frame.bytes))
                }
            }

            override suspend fun close() {
                // Closing the channel first ends consumers' loops at once. A frame that arrives
                // afterwards makes the pump's send throw, which its catch absorbs. Its own later
                // close then has no effect.
                frames.close()
                try {
                    session.close()
                } catch (e: Exception) {
                    // Failures while closing are ignored.
                }
            }
        }
    }
}
