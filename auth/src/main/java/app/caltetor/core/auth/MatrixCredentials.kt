package app.caltetor.core.auth

/** Matrix session credentials; [recoveryKeyBase64] may be null. */
data class MatrixCredentials(
    val homeserverUrl: String,
    val matrixUserId: String,
    val accessToken: String,
    val deviceId: String,
    val recoveryKeyBase64: String?,
)
