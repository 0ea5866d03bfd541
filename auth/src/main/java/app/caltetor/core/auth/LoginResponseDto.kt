package app.caltetor.core.auth

/**
 * Login result with both tokens and the user; the recovery key defaults to null.
 */
data class LoginResponseDto(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
    /** Recovery key, present only when the server reports one. */
    val matrixRecoveryKey: String? = null,
)
