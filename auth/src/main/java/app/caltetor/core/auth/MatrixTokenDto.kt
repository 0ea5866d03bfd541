package app.caltetor.core.auth

/**
 * Settings default to typing and presence both disabled when absent.
 */
data class MatrixTokenDto(
    val accessToken: String,
    val matrixUserId: String,
    val homeserverUrl: String,
    /** Device id paired with [accessToken]. */
    val deviceId: String,
    /** Messaging settings. */
    val settings: MatrixSettingsDto = MatrixSettingsDto(),
)
