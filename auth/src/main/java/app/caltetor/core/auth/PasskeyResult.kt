package app.caltetor.core.auth

import kotlinx.serialization.json.JsonObject

/**
 * Outcome of one passkey request: only Assertion carries a credential, only Failed a message.
 */
sealed interface PasskeyResult {
    data class Assertion(val credential: JsonObject) : PasskeyResult
    data object Cancelled : PasskeyResult
    // No passkey was available for this account.
    data object NoCredential : PasskeyResult
    data class Failed(val message: String) : PasskeyResult
}
