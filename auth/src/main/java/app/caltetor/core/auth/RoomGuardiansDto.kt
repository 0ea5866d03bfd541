package app.caltetor.core.auth

// Guardians of a room, what closing the room covers, and whether the list is read-only.
data class RoomGuardiansDto(
    val guardians: List<RoomGuardianDto> = emptyList(),
    val closedFor: List<ClosedForDto> = emptyList(),
    val readOnly: Boolean = false,
)
