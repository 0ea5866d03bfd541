package app.caltetor.core.auth

/**
 * A closed child account: the child's name, an optional [viewer] and an optional guardian
 * contact.
 */
data class ClosedForDto(
    val childName: String,
    val viewer: String? = null,
    val contact: GuardianContactDto? = null,
)
