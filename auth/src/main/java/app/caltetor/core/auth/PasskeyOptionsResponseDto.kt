package app.caltetor.core.auth

// Passkey request options as sent by the server, together with the id of their challenge.
data class PasskeyOptionsResponseDto(
    val challengeId: String,
    val requestJson: String,
)
