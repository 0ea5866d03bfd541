package app.caltetor.core.auth

/** Messaging settings: typing notifications and presence. */
data class MatrixSettingsDto(
    val typingEnabled: Boolean = false,
    val presenceEnabled: Boolean = false,
)
