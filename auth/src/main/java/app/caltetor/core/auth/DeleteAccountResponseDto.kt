/*
 * Holds a nullable account type and a list of clubs, empty by default.
 */
package app.caltetor.core.auth

data class DeleteAccountResponseDto(
    val accountType: String? = null,
    val clubs: List<String> = emptyList(),
)
