package app.caltetor.core.auth

/**
 * The signed-in account; optional fields are null when the server leaves them empty.
 */
data class UserDto(
    val id: String,
    val email: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarUrl: String? = null,
    val primaryClubId: String? = null,
    /** "limited" for a limited account; null when the server doesn't say. */
    val accountType: String? = null,
    val hasPassword: Boolean = false,
    /** Required club profile fields not filled in yet. */
    val clubProfileMissing: List<String> = emptyList(),
)
