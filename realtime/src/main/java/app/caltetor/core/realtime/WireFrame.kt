/*
 * Lets connection code tell a JSON text message from a binary one by its subtype.
 */
package app.caltetor.core.realtime

/** One WebSocket message as a [SocketConnection] carries it: a JSON text frame or a binary frame. */
sealed interface WireFrame {
    class Text(val text: String) : WireFrame

    class Binary(val bytes: ByteArray) : WireFrame
}
