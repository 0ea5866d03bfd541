package app.caltetor.core.auth

/**
 * Error raised around passkey authentication.
 */
class PasskeyException(message: String) : Exception(message)
