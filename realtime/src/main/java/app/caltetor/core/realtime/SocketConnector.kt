package app.caltetor.core.realtime

/**
 * The transport seam. [connect] opens a connection to [url] and returns it as a live
 * [SocketConnection], or null on failure.
 */
interface SocketConnector {
    /**
     * A null result leaves the caller with no connection to run or close.
     */
    suspend fun connect(url: String): SocketConnection?
}
