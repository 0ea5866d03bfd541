package app.caltetor.core.realtime

/**
 * Signals that the realtime socket connection was refused.
 */
class SocketRefusedException(
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
