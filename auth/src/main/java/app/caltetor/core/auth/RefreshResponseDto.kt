/*
 * Holds the access token and refresh token as two plain strings.
 */
package app.caltetor.core.auth

data class RefreshResponseDto(
    val accessToken: String,
    val refreshToken: String,
)
