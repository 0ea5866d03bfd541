/*
 * Holds an optional password and email confirmation, each defaulting to null.
 */
package app.caltetor.core.auth

data class DeleteAccountRequestDto(
    val password: String? = null,
    val emailConfirmation: String? = null,
)
