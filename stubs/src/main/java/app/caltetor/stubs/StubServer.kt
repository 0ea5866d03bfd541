// Stand-in for the app's API server (its own backend can't be had here): a small Ktor server on
// 127.0.0.1 speaking the same protobuf messages, with its users from stubs/data/users.json and
// its sessions, codes and mail in memory. Route installers of each part are added in `routing`.
package app.caltetor.stubs

import app.caltetor.core.network.APP_OUTDATED_ERROR
import app.caltetor.core.network.ACCOUNT_LIMITED_ERROR
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.network.ProtobufContentType
import app.caltetor.proto.v1.LoginResponse
import app.caltetor.proto.v1.RefreshResponse
import app.caltetor.proto.v1.api.ApiError
import com.squareup.wire.Message
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking

/**
 * The API stand-in. [start] binds it to 127.0.0.1 and returns the port; [userOf] and [authorize]
 * tell the routes of every part who holds an access token.
 *
 * @param minProtocol a request whose protocol header is below this is refused with `app_outdated`.
 */
public class StubServer(
    public val usersFile: File = dataFile("users.json"),
    public val racesFile: File = dataFile("races.json"),
    public val minProtocol: Int = ClientVersion.APP_PROTOCOL,
) {
    /** Guards every piece of mutable state below and in the users. */
    internal val lock = Any()
    internal val users: MutableMap<String, StubUser> = loadUsers(usersFile)
    private val sessions = mutableListOf<Session>()
    private val mailbox = mutableMapOf<String, String>()
    private var server: EmbeddedServer<*, *>? = null

    /** `http://127.0.0.1:<port>` once started. */
    public var baseUrl: String = ""
        private set

    /** Starts serving on 127.0.0.1:[port] (0 picks a free port) and returns the bound port. */
    public fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            intercept(ApplicationCallPipeline.Plugins) {
                val protocol = call.request.headers[ClientVersion.PROTOCOL_HEADER]?.toIntOrNull()
                if (protocol != null && protocol < minProtocol) {
                    call.respondError(HttpStatusCode.Forbidden, APP_OUTDATED_ERROR)
                    finish()
                }
            }
            routing {
                authRoutes(this@StubServer)
                phoenixSocket(this@StubServer)
                ergRaceRoutes(this@StubServer)
            }
        }.start(wait = false)
        server = started
        val bound = runBlocking { started.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$bound"
        println("Stand-in API server at $baseUrl")
        return bound
    }

    public fun stop() {
        server?.stop(0, 1_000)
        server = null
    }

    /** The id of the user holding [accessToken], or null when it is unknown or revoked. */
    public fun userOf(accessToken: String?): String? = synchronized(lock) {
        sessions.firstOrNull { it.access == accessToken }?.userId?.takeIf { it in users }
    }

    /**
     * The id of the user behind the call's bearer token. Answers the call and returns null when
     * it is refused: 401 without a valid token, 403 `account_limited` when a limited account
     * calls a [clubFeature].
     */
    public suspend fun authorize(call: ApplicationCall, clubFeature: Boolean = false): String? {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        val id = userOf(token)
        if (id == null) {
            call.respondError(HttpStatusCode.Unauthorized, "unauthorized")
            return null
        }
        if (clubFeature && synchronized(lock) { users[id]?.accountType } == LIMITED) {
            call.respondError(HttpStatusCode.Forbidden, ACCOUNT_LIMITED_ERROR)
            return null
        }
        return id
    }

    /** The last sign-in link mailed to [email], or null when none was. */
    public fun lastMail(email: String): String? = synchronized(lock) { mailbox[email.lowercase()] }

    /** "Mails" [link] to [email]: prints it and keeps it as that address's last mail. */
    internal fun mail(email: String, link: String) {
        synchronized(lock) { mailbox[email.lowercase()] = link }
        println("Mail to $email: $link")
    }

    /** Opens a session for [user]. */
    internal fun issue(user: StubUser): LoginResponse {
        val session = Session(user.id, newToken(), newToken())
        synchronized(lock) { sessions += session }
        return LoginResponse(
            access_token = session.access,
            refresh_token = session.refresh,
            user = user.toProto(),
            matrix_recovery_key = user.recoveryKey.orEmpty(),
        )
    }

    /** Rotates both tokens of the session holding [refreshToken], or null when there is none. */
    internal fun rotate(refreshToken: String): RefreshResponse? = synchronized(lock) {
        val session = sessions.firstOrNull { it.refresh == refreshToken && it.userId in users } ?: return null
        session.access = newToken()
        session.refresh = newToken()
        RefreshResponse(session.access, session.refresh)
    }

    /** Ends [userId]'s session holding [refreshToken], or every session of theirs when it is null. */
    internal fun revoke(userId: String, refreshToken: String?) = synchronized(lock) {
        sessions.removeAll { it.userId == userId && (refreshToken == null || it.refresh == refreshToken) }
    }

    private class Session(val userId: String, var access: String, var refresh: String)

    internal companion object {
        const val LIMITED = "limited"
        private val random = SecureRandom()

        /** A random URL-safe token. */
        fun newToken(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
    }
}

internal suspend fun ApplicationCall.respondProto(message: Message<*, *>, status: HttpStatusCode = HttpStatusCode.OK) =
    respondBytes(message.encode(), ProtobufContentType, status)

internal suspend fun ApplicationCall.respondError(status: HttpStatusCode, code: String) =
    respondProto(ApiError(code), status)

/** [name] in stubs/data, found from the repository root, the stubs folder or a part's folder. */
public fun dataFile(name: String): File =
    listOf("stubs/data", "data", "../stubs/data").map { File(it, name) }.firstOrNull { it.exists() }
        ?: File("stubs/data", name)

/** Runs the stand-in: `[port] [users.json] [races.json] [min protocol]`. */
public fun main(args: Array<String>) {
    val server = StubServer(
        usersFile = args.getOrNull(1)?.let(::File) ?: dataFile("users.json"),
        racesFile = args.getOrNull(2)?.let(::File) ?: dataFile("races.json"),
        minProtocol = args.getOrNull(3)?.toInt() ?: ClientVersion.APP_PROTOCOL,
    )
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    Thread.currentThread().join()
}
