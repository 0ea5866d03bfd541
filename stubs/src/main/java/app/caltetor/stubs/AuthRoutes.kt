// Stand-in for the API server's sign-in, account and messaging endpoints (see StubServer).
package app.caltetor.stubs

import app.caltetor.proto.v1.AppCodeRequest
import app.caltetor.proto.v1.ClosedFor
import app.caltetor.proto.v1.DataExport
import app.caltetor.proto.v1.DeleteAccountRequest
import app.caltetor.proto.v1.DeleteAccountResult
import app.caltetor.proto.v1.LoginRequest
import app.caltetor.proto.v1.LogoutRequest
import app.caltetor.proto.v1.MagicLinkConsumeRequest
import app.caltetor.proto.v1.MagicLinkRequest
import app.caltetor.proto.v1.MatrixDm
import app.caltetor.proto.v1.MatrixDmRequest
import app.caltetor.proto.v1.MatrixToken
import app.caltetor.proto.v1.MatrixTokenRequest
import app.caltetor.proto.v1.PasskeyAuthenticateRequest
import app.caltetor.proto.v1.PasskeyOptions
import app.caltetor.proto.v1.RefreshRequest
import app.caltetor.proto.v1.RoomGuardian
import app.caltetor.proto.v1.RoomGuardians
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Failed deletion attempts after which further attempts are refused with 429. */
private const val MAX_DELETE_FAILURES = 3

/** Days a data export is kept. */
private const val EXPORT_KEEP_DAYS = 14

/** One-time codes of the magic links, browser sign-ins (with their PKCE challenge) and passkey challenges. */
private class OneTimeCodes {
    val magicLinks = mutableMapOf<String, String>()
    val appCodes = mutableMapOf<String, Pair<String, String>>()
    val passkeyChallenges = mutableMapOf<String, String>()
}

private suspend fun ApplicationCall.bytes(): ByteArray = receive<ByteArray>()

private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** Installs the sign-in, account and messaging routes of [server]. */
internal fun Route.authRoutes(server: StubServer) {
    val codes = OneTimeCodes()
    val lock = server.lock
    val users = server.users
    fun byEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    suspend fun ApplicationCall.signIn(user: StubUser?) {
        if (user == null) respondError(HttpStatusCode.Unauthorized, "invalid_credentials") else respondProto(server.issue(user))
    }

    post("/api/v1/auth/login") {
        val req = LoginRequest.ADAPTER.decode(call.bytes())
        call.signIn(synchronized(lock) { byEmail(req.email)?.takeIf { it.password != null && it.password == req.password } })
    }

    post("/api/v1/auth/magic-link") {
        val req = MagicLinkRequest.ADAPTER.decode(call.bytes())
        val user = synchronized(lock) { byEmail(req.email) }
        // Unknown addresses get the same answer, and no mail.
        if (user != null) {
            val token = StubServer.newToken()
            synchronized(lock) { codes.magicLinks[token] = user.id }
            server.mail(user.email, "${server.baseUrl}/users/magic-login/$token")
        }
        call.respond(HttpStatusCode.NoContent)
    }

    post("/api/v1/auth/magic-link/consume") {
        val req = MagicLinkConsumeRequest.ADAPTER.decode(call.bytes())
        call.signIn(synchronized(lock) { codes.magicLinks.remove(req.token)?.let(users::get) })
    }

    // The plain sign-in step of the browser flow: a form that hands out a one-time code bound to
    // the app's PKCE S256 challenge.
    get("/app-login") {
        val challenge = call.request.queryParameters["code_challenge"].orEmpty()
        call.respondText(
            """<html><body><form method="post" action="/app-login">
              |<input type="hidden" name="code_challenge" value="${challenge.filter { it.isLetterOrDigit() || it in "-_" }}">
              |<p>Email <input name="email"></p><p>Password <input name="password" type="password"></p>
              |<p><button type="submit">Sign in</button></p></form></body></html>""".trimMargin(),
            ContentType.Text.Html,
        )
    }

    post("/app-login") {
        val form = call.receiveParameters()
        val challenge = form["code_challenge"].orEmpty()
        val user = synchronized(lock) {
            byEmail(form["email"].orEmpty())?.takeIf { it.password != null && it.password == form["password"] }
        }
        if (user == null || challenge.isEmpty()) {
            call.respondText("Sign-in failed.", status = HttpStatusCode.Unauthorized)
            return@post
        }
        val code = StubServer.newToken()
        synchronized(lock) { codes.appCodes[code] = user.id to challenge }
        call.respondText(code)
    }

    post("/api/v1/auth/app-code") {
        val req = AppCodeRequest.ADAPTER.decode(call.bytes())
        if (req.client.isEmpty()) return@post call.respondError(HttpStatusCode.BadRequest, "client_required")
        val verified = synchronized(lock) {
            codes.appCodes.remove(req.code)
                ?.takeIf { (_, challenge) -> base64Url(sha256(req.code_verifier.encodeToByteArray())) == challenge }
                ?.let { users[it.first] }
        }
        call.signIn(verified)
    }

    post("/api/v1/auth/passkey/options") {
        val id = StubServer.newToken()
        val challenge = StubServer.newToken()
        synchronized(lock) { codes.passkeyChallenges[id] = challenge }
        val request = buildJsonObject {
            put("challenge", JsonPrimitive(challenge))
            put("rpId", JsonPrimitive("127.0.0.1"))
            put("timeout", JsonPrimitive(60_000))
            put("userVerification", JsonPrimitive("preferred"))
            put("allowCredentials", JsonArray(emptyList()))
        }
        call.respondProto(PasskeyOptions(challenge_id = id, request_json = request.toString()))
    }

    post("/api/v1/auth/passkey/authenticate") {
        val req = PasskeyAuthenticateRequest.ADAPTER.decode(call.bytes())
        val challenge = synchronized(lock) { codes.passkeyChallenges.remove(req.challenge_id) }
        val user = runCatching {
            val credential = Json.parseToJsonElement(req.credential).jsonObject
            val response = credential.getValue("response").jsonObject
            fun part(name: String) = Base64.getUrlDecoder().decode(response.getValue(name).jsonPrimitive.content)
            val clientData = part("clientDataJSON")
            val client = Json.parseToJsonElement(clientData.decodeToString()).jsonObject
            val owner = synchronized(lock) { users.values.firstOrNull { it.passkeyId == credential.getValue("id").jsonPrimitive.content } }
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(owner!!.passkeyPublicKey)))
            val signed = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(part("authenticatorData") + sha256(clientData))
            }.verify(part("signature"))
            owner.takeIf {
                signed && challenge != null &&
                    client.getValue("type").jsonPrimitive.content == "webauthn.get" &&
                    client.getValue("challenge").jsonPrimitive.content == challenge
            }
        }.getOrNull()
        call.signIn(user)
    }

    post("/api/v1/auth/refresh") {
        val req = RefreshRequest.ADAPTER.decode(call.bytes())
        server.rotate(req.refresh_token)?.let { call.respondProto(it) }
            ?: call.respondError(HttpStatusCode.Unauthorized, "invalid_refresh_token")
    }

    get("/api/v1/auth/me") {
        val id = server.authorize(call) ?: return@get
        call.respondProto(synchronized(lock) { users.getValue(id).toProto() })
    }

    delete("/api/v1/auth/logout") {
        val id = server.authorize(call) ?: return@delete
        val req = LogoutRequest.ADAPTER.decode(call.bytes())
        server.revoke(id, req.refresh_token)
        call.respond(HttpStatusCode.NoContent)
    }

    post("/api/v1/account/data-export") {
        val id = server.authorize(call) ?: return@post
        val email = synchronized(lock) { users.getValue(id).email }
        println("Data export of $id queued, mailed to $email")
        call.respondProto(DataExport(email = email, keep_days = EXPORT_KEEP_DAYS))
    }

    delete("/api/v1/account") {
        val id = server.authorize(call) ?: return@delete
        val req = DeleteAccountRequest.ADAPTER.decode(call.bytes())
        // Each outcome is decided under the lock, then answered.
        val (status, body) = synchronized(lock) {
            val user = users.getValue(id)
            val confirmed = if (user.password != null) req.password == user.password
            else req.email_confirmation.trim().equals(user.email, ignoreCase = true)
            val keeping = user.clubs.filter { it.keepsAccount }
            when {
                user.deleteFailures >= MAX_DELETE_FAILURES -> HttpStatusCode.TooManyRequests to null
                !confirmed -> {
                    user.deleteFailures++
                    HttpStatusCode.UnprocessableEntity to null
                }
                keeping.isNotEmpty() -> {
                    user.accountType = StubServer.LIMITED
                    HttpStatusCode.OK to DeleteAccountResult(user.accountType, keeping.map { it.name })
                }
                else -> {
                    users.remove(id)
                    HttpStatusCode.NoContent to null
                }
            }
        }
        when {
            body != null -> call.respondProto(body)
            status.value >= 400 -> call.respondError(status, if (status.value == 429) "too_many_attempts" else "invalid_confirmation")
            else -> {
                server.revoke(id, null)
                call.respond(status)
            }
        }
    }

    post("/api/v1/matrix/token") {
        val id = server.authorize(call, clubFeature = true) ?: return@post
        val req = MatrixTokenRequest.ADAPTER.decode(call.bytes())
        val user = synchronized(lock) { users.getValue(id).also { if (it.clubs.isNotEmpty()) it.matrixDevice = req.device_id } }
        // Messaging comes with club membership.
        if (user.clubs.isEmpty()) return@post call.respondError(HttpStatusCode.PreconditionFailed, "no_messaging")
        call.respondProto(
            MatrixToken(
                access_token = StubServer.newToken(),
                matrix_user_id = matrixId(id),
                homeserver_url = server.baseUrl,
                device_id = req.device_id,
                typing_enabled = true,
                presence_enabled = !user.minor,
            ),
        )
    }

    post("/api/v1/matrix/dm") {
        val id = server.authorize(call, clubFeature = true) ?: return@post
        val req = MatrixDmRequest.ADAPTER.decode(call.bytes())
        val refusal = synchronized(lock) {
            val me = users.getValue(id)
            val other = users[req.user_id]
            when {
                other == null -> HttpStatusCode.NotFound to "not_found"
                me.minor && me.guardians.isEmpty() -> HttpStatusCode.Forbidden to "own_guardian_required"
                other.minor && other.guardians.isEmpty() -> HttpStatusCode.Forbidden to "guardian_required"
                other.matrixDevice == null -> HttpStatusCode.Conflict to "recipient_not_ready"
                else -> null
            }
        }
        if (refusal != null) return@post call.respondError(refusal.first, refusal.second)
        call.respondProto(MatrixDm(roomId(listOf(id, req.user_id))))
    }

    get("/api/v1/matrix/rooms/{roomId}/guardians") {
        val id = server.authorize(call, clubFeature = true) ?: return@get
        val members = roomMembers(call.parameters["roomId"].orEmpty())
        if (id !in members) return@get call.respondError(HttpStatusCode.NotFound, "not_found")
        val guardians = synchronized(lock) {
            members.mapNotNull(users::get).filter { it.minor }.flatMap { child ->
                child.guardians.map { g -> RoomGuardian(g.name, child.firstName, byEmail(g.email)?.let { matrixId(it.id) }.orEmpty()) }
            }
        }
        // A minor without a guardian closes the room for them, read-only.
        val closed = synchronized(lock) {
            members.mapNotNull(users::get).filter { it.minor && it.guardians.isEmpty() }.map { ClosedFor(child_name = it.firstName) }
        }
        call.respondProto(RoomGuardians(guardians = guardians, closed_for = closed, read_only = closed.isNotEmpty()))
    }
}

private fun matrixId(userId: String) = "@$userId:127.0.0.1"

/** A direct room's id names its two members, so both of them reach the same room. */
private fun roomId(members: List<String>) = "!dm_${members.sorted().joinToString("_")}:127.0.0.1"

private fun roomMembers(roomId: String): List<String> =
    roomId.removePrefix("!dm_").substringBefore(':').split('_')
