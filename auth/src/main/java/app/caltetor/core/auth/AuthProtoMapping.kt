/*
 * Converts the auth API's proto messages into local DTOs, and one local delete request back into a
 * proto. Proto strings that arrive empty become null in the DTOs, while ids, tokens and flags are
 * copied as they are. Room guardian lists are mapped element by element through the private
 * helpers at the end.
 */
package app.caltetor.core.auth

import app.caltetor.proto.v1.ClosedFor
import app.caltetor.proto.v1.DataExport
import app.caltetor.proto.v1.DeleteAccountRequest
import app.caltetor.proto.v1.DeleteAccountResult
import app.caltetor.proto.v1.GuardianContact
import app.caltetor.proto.v1.LoginResponse
import app.caltetor.proto.v1.MatrixToken
import app.caltetor.proto.v1.PasskeyOptions
import app.caltetor.proto.v1.RefreshResponse
import app.caltetor.proto.v1.RoomGuardian
import app.caltetor.proto.v1.RoomGuardians
import app.caltetor.proto.v1.User

// region Proto → local DTO mapping
fun LoginResponse.toDto(): LoginResponseDto = LoginResponseDto(
    accessToken = access_token,
    refreshToken = refresh_token,
    user = (user ?: User()).toDto(),
    matrixRecoveryKey = matrix_recovery_key.ifEmpty { null },
)

fun RefreshResponse.toDto(): RefreshResponseDto = RefreshResponseDto(access_token, refresh_token)

fun PasskeyOptions.toDto(): PasskeyOptionsResponseDto =
    PasskeyOptionsResponseDto(challenge_id, request_json)

/**
 * Name, avatar, primary club and account type become null when empty, while id and email stay as
 * given, so LoginResponse's fallback User() yields a DTO built from default values.
 */
fun User.toDto(): UserDto = UserDto(
    id = id,
    email = email,
    firstName = first_name.ifEmpty { null },
    lastName = last_name.ifEmpty { null },
    avatarUrl = avatar_url.ifEmpty { null },
    primaryClubId = primary_club_id.ifEmpty { null },
    accountType = account_type.ifEmpty { null },
    hasPassword = has_password,
    clubProfileMissing = club_profile_missing,
)

/**
 * Null password or email confirmation is sent as an empty string, the same form the other mappers
 * read as absent.
 */
fun DeleteAccountRequestDto.toProto(): DeleteAccountRequest = DeleteAccountRequest(
    password.orEmpty(),
    emailConfirmation.orEmpty(),
)

fun DeleteAccountResult.toDto(): DeleteAccountResponseDto = DeleteAccountResponseDto(
    accountType = account_type.ifEmpty { null },
    clubs = clubs,
)

fun DataExport.toDto(): DataExportResponseDto =
    DataExportResponseDto(email = email.ifEmpty { null }, keepDays = keep_days)

/**
 * The two Matrix flags are grouped into a MatrixSettingsDto, and the other fields are copied even
 * when empty.
 */
fun MatrixToken.toDto(): MatrixTokenDto = MatrixTokenDto(
    accessToken = access_token,
    matrixUserId = matrix_user_id,
    homeserverUrl = homeserver_url,
    deviceId = device_id,
    settings = MatrixSettingsDto(typing_enabled, presence_enabled),
)

/**
 * Both lists keep their order and length.
 */
fun RoomGuardians.toDto(): RoomGuardiansDto = RoomGuardiansDto(
    guardians = guardians.map { it.toDto() },
    closedFor = closed_for.map { it.toDto() },
    readOnly = read_only,
)
// endregion

// region Private Proto conversion helpers
private fun RoomGuardian.toDto(): RoomGuardianDto =
    RoomGuardianDto(guardian_name, child_name, viewer.ifEmpty { null })

/**
 * Contact stays null when the proto has none.
 */
private fun ClosedFor.toDto(): ClosedForDto =
    ClosedForDto(child_name, viewer.ifEmpty { null }, contact?.toDto())

private fun GuardianContact.toDto(): GuardianContactDto =
    GuardianContactDto(name.ifEmpty { null }, email.ifEmpty { null }, phone.ifEmpty { null })
// endregion
