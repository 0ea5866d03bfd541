/*
 * Closed set of direct-room outcomes; Room carries the room id, GuardianRequired an isYou flag,
 * Failed a message.
 */
package app.caltetor.core.auth

sealed interface DirectRoomResult {
    data class Room(val roomId: String) : DirectRoomResult

    data object RecipientNotReady : DirectRoomResult

    data class GuardianRequired(val isYou: Boolean) : DirectRoomResult

    data class Failed(val message: String) : DirectRoomResult
}
