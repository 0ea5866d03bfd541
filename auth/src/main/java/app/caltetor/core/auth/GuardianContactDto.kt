package app.caltetor.core.auth

/**
 * Optional guardian contact info.
 */
data class GuardianContactDto(
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
)
