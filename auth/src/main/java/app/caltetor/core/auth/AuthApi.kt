package app.caltetor.core.auth

import app.caltetor.core.network.acceptProtobuf
import app.caltetor.core.network.protobufBody
import app.caltetor.core.network.protobufOrThrow
import app.caltetor.core.network.throwOnFailure
import app.caltetor.proto.v1.AppCodeRequest
import app.caltetor.proto.v1.DataExport
import app.caltetor.proto.v1.LoginRequest
import app.caltetor.proto.v1.LoginResponse
import app.caltetor.proto.v1.LogoutRequest
import app.caltetor.proto.v1.MagicLinkConsumeRequest
import app.caltetor.proto.v1.MagicLinkRequest
import app.caltetor.proto.v1.MatrixDm
import app.caltetor.proto.v1.MatrixDmRequest
import app.caltetor.proto.v1.MatrixToken
import app.caltetor.proto.v1.MatrixTokenRequest
import app.caltetor.proto.v1.PasskeyAuthenticateRequest
import app.caltetor.proto.v1.PasskeyOptions
import app.caltetor.proto.v1.PasskeyOptionsRequest
import app.caltetor.proto.v1.RefreshRequest
import app.caltetor.proto.v1.RefreshResponse
import app.caltetor.proto.v1.RoomGuardians
import app.caltetor.proto.v1.User

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart

import kotlinx.serialization.json.JsonObject

/**
 * Auth endpoints. The unauthenticated ones (login, magic-link, app-code, passkey,
 * refresh) run on [bareClient]; the rest run on [authedClient].
 *
 * The wire format is protobuf-on-Ktor: bodies go out via
 * [app.caltetor.core.network.protobufBody] and responses are decoded straight off
 * the binary. A `null` optional string is sent as an empty string.
 */
internal class AuthApi(private val bareClient: HttpClient, private val authedClient: HttpClient) {

    /** Signs in with email and password. */
    suspend fun login(email: String, password: String, client: String? = null): LoginResponseDto =
        LoginResponse.ADAPTER.decode(
            bareClient.post("/api/v1/auth/login") {
                protobufBody(LoginRequest(email = email, password = password, client = client.orEmpty()))
            }.protobufOrThrow(),
        ).toDto()

    /** Asks the server to email a magic link to [email]. */
    suspend fun requestMagicLink(email: String, client: String? = null) {
        // Only the status is checked and any response body is ignored. A failure status throws.
        bareClient.post("/api/v1/auth/magic-link") {
            protobufBody(MagicLinkRequest(email = email, client = client.orEmpty()))
        }.throwOnFailure()
    }

    /** Redeems a magic-link token into a session. */
    suspend fun consumeMagicLink(token: String, client: String? = null): LoginResponseDto =
        LoginResponse.ADAPTER.decode(
            bareClient.post("/api/v1/auth/magic-link/consume") {
                protobufBody(MagicLinkConsumeRequest(token = token, client = client.orEmpty()))
            }.protobufOrThrow(),
        ).toDto()

    /** Trades an authorization `code` and its verifier for a session. */
    suspend fun appCode(code: String, codeVerifier: String, client: String): LoginResponseDto =
        LoginResponse.ADAPTER.decode(
            bareClient.post("/api/v1/auth/app-code") {
                // Unlike the other sign-in calls, `client` is required here, so no empty-string
                // fallback is applied.
                protobufBody(
                    AppCodeRequest(code = code, code_verifier = codeVerifier, client = client),
                )
            }.protobufOrThrow(),
        ).toDto()

    /** WebAuthn options for passkey sign-in. */
    suspend fun passkeyOptions(client: String? = null): PasskeyOptionsResponseDto =
        PasskeyOptions.ADAPTER.decode(
            bareClient.post("/api/v1/auth/passkey/options") {
                protobufBody(PasskeyOptionsRequest(client = client.orEmpty()))
            }.protobufOrThrow(),
        ).toDto()

    /** Exchanges a passkey assertion (WebAuthn `credential` JSON, carried verbatim)
     *  for a session. */
    suspend fun passkeyAuthenticate(
        challengeId: String,
        credential: JsonObject,
        client: String? = null,
    ): LoginResponseDto = LoginResponse.ADAPTER.decode(
        bareClient.post("/api/v1/auth/passkey/authenticate") {
            // These arguments are positional, so their order must match the constructor's
            // parameters: challenge id, client, then credential. `credential.toString()` passes
            // the JSON object as its JSON text.
            protobufBody(
                PasskeyAuthenticateRequest(
                    challengeId,
                    client.orEmpty(),
                    credential.toString(),
                ),
            )
        }.protobufOrThrow(),
    ).toDto()

    /**
     * Like the other sign-in calls, refresh runs on bareClient. The refresh token in the body is
     * the only credential this call supplies.
     */
    suspend fun refresh(refreshToken: String): RefreshResponseDto =
        RefreshResponse.ADAPTER.decode(
            bareClient.post("/api/v1/auth/refresh") {
                protobufBody(RefreshRequest(refreshToken))
            }.protobufOrThrow(),
        ).toDto()

    suspend fun me(): UserDto =
        User.ADAPTER.decode(
            authedClient.get("/api/v1/auth/me") {
                // This GET sends no body, so only the Accept header is set.
                acceptProtobuf()
            }.protobufOrThrow(),
        ).toDto()

    /** Requests a Matrix access token for [deviceId]. */
    suspend fun matrixToken(deviceId: String): MatrixTokenDto =
        MatrixToken.ADAPTER.decode(
            authedClient.post("/api/v1/matrix/token") {
                protobufBody(MatrixTokenRequest(deviceId))
            }.protobufOrThrow(),
        ).toDto()

    /** Returns the id of the Matrix DM room with [otherUserId]. */
    suspend fun matrixDm(otherUserId: String): String =
        MatrixDm.ADAPTER.decode(
            authedClient.post("/api/v1/matrix/dm") {
                protobufBody(MatrixDmRequest(otherUserId))
            }.protobufOrThrow(),
        ).room_id

    /** Fetches the guardians of the room [roomId]. */
    suspend fun roomGuardians(roomId: String): RoomGuardiansDto =
        RoomGuardians.ADAPTER.decode(
            authedClient.get("/api/v1/matrix/rooms/${roomId.encodeURLPathPart()}/guardians") {
                // The room id is path-encoded in the URL above, so characters such as '/' stay
                // inside one path segment. This GET sends no body, so only the Accept header is
                // set.
                acceptProtobuf()
            }.protobufOrThrow(),
        ).toDto()

    /** Requests an export of the account's data. */
    suspend fun requestDataExport(): DataExportResponseDto =
        DataExport.ADAPTER.decode(
            authedClient.post("/api/v1/account/data-export") {
                // This POST sends no body, so only the Accept header is set for the protobuf
                // reply.
                acceptProtobuf()
            }.protobufOrThrow(),
        ).toDto()

    /** Deletes the account. Returns null when the server answers 204 No Content. */
    suspend fun deleteAccount(request: DeleteAccountRequestDto): DeleteAccountResponseDto? {
        // This DELETE carries a protobuf body.
        val response = authedClient.delete("/api/v1/account") {
            protobufBody(request.toProto())
        }
        // This must run before the status check and body read, so a failed delete throws rather
        // than returning null or decoding an error body.
        response.throwOnFailure()
        // Non-2xx statuses have already thrown by this point, so the only null result is 204.
        // Checking for 204 before decoding matters because an empty body would otherwise decode
        // into a default-valued result instead of null.
        return if (response.status == HttpStatusCode.NoContent) null
        else app.caltetor.proto.v1.DeleteAccountResult.ADAPTER.decode(response.readRawBytes()).toDto()
    }

    /** Revokes the given refresh token on the server; a `null` token is sent as an
     *  empty string. */
    suspend fun logout(refreshToken: String?) {
        // Logout runs on authedClient, unlike refresh.
        authedClient.delete("/api/v1/auth/logout") {
            protobufBody(LogoutRequest(refreshToken.orEmpty()))
        }.throwOnFailure()
    }
}
