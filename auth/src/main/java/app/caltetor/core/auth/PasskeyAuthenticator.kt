package app.caltetor.core.auth

/**
 * Platform passkey assertion gate.
 *
 * Invoked with the account's WebAuthn *request options* as JSON; returns a [PasskeyResult].
 */
interface PasskeyAuthenticator {
    /**
     * Suspends while the platform assertion runs; the outcome comes back as PasskeyResult.
     */
    suspend fun authenticate(requestJson: String): PasskeyResult
}
