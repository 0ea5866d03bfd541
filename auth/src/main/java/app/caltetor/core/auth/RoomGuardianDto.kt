package app.caltetor.core.auth

// One guardian linked into the room.
data class RoomGuardianDto(
    val guardianName: String,
    val childName: String,
    val viewer: String? = null,
)
