package app.caltetor.core.racecontrol

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.network.ApiException
import app.caltetor.core.network.throwOnFailure
import app.caltetor.core.realtime.KtorSocketConnector
import app.caltetor.core.realtime.PhoenixChannel
import app.caltetor.core.realtime.PhoenixMessage
import app.caltetor.core.realtime.PhoenixSocket
import app.caltetor.proto.v1.erg.RaceControl
import app.caltetor.proto.v1.erg.RaceControlResult
import app.caltetor.proto.v1.erg.RaceFrame
import app.caltetor.proto.v1.erg.RaceList
import app.caltetor.proto.v1.erg.RaceState

import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Race control over the organiser WebSocket: server frames in, control out. We expose the decoded
 * server frames as reactive state and send control as a `control` push carrying a RaceControl proto
 * with a client-chosen ref, resolving on the reply's RaceControlResult.
 */
class ErgRaceControl(
    private val socket: PhoenixSocket,
    private val scope: CoroutineScope,
    private val raceId: String,
) {
    /**
     * Stays null until the first "state" event arrives.
     */
    private val _state = MutableStateFlow<RaceState?>(null)
    val state: StateFlow<RaceState?> = _state.asStateFlow()

    private val _frame = MutableStateFlow<RaceFrame?>(null)
    val frame: StateFlow<RaceFrame?> = _frame.asStateFlow()

    private var channel: PhoenixChannel? = null
    private var ref = 0

    fun start() {
        scope.launch {
            socket.start(scope)
            channel = socket.join("erg_race:$raceId") { onMessage(it) }
        }
    }

    fun stop() {
        scope.launch { channel?.leave(); socket.stop() }
    }

    private fun onMessage(m: PhoenixMessage) {
        // Events other than "state" and "frame" are ignored.
        when (m.event) {
            "state" -> _state.value = RaceState.ADAPTER.decode(m.data)
            "frame" -> _frame.value = RaceFrame.ADAPTER.decode(m.data)
        }
    }

    /** Send a control op; returns null on success or an error_code. */
    suspend fun control(action: String, lanes: List<Int> = emptyList()): String? {
        // Until the start coroutine has finished joining, channel is null and every control call
        // returns "offline".
        val ch = channel ?: return "offline"
        // Refs keep counting across stop and start on one instance: the first call sends "c1", the
        // next "c2".
        ref += 1
        val clientRef = "c$ref"
        val payload = RaceControl(action = action, scratched_lanes = lanes, client_ref = clientRef).encode()
        // A push with no reply is reported as "offline", the same as having no channel.
        val reply = ch.push("control", payload) ?: return "offline"
        // A reply that fails to decode is reported as "invalid" instead of throwing to the caller.
        val result = runCatching { RaceControlResult.ADAPTER.decode(reply.data) }.getOrNull()
            ?: return "invalid"
        // A failed result with an empty error_code still reports "invalid", so callers only ever
        // see null for success and never an empty error string.
        return if (result.ok) null else result.error_code.ifEmpty { "invalid" }
    }

    companion object {
        /**
         * The actions legal from a given machine step. It's just the state machine in plain code, so
         * the console renders its controls from this instead of a parsed `next_actions` field.
         */
        fun actions(step: String): List<String> = when (step) {
            "stopped" -> listOf("restart")
            "entries_open" -> listOf("close_entries", "stop")
            "entries_closed" -> listOf("open_entries", "warm_up", "stop")
            "warm_up" -> listOf("ready", "stop")
            "ready" -> listOf("warm_up", "false_start", "stop")
            "false_start" -> listOf("kick", "ready", "warm_up", "stop")
            "racing" -> listOf("false_start", "stop")
            else -> emptyList()
        }
    }
}

/** The erg race list from `GET /api/v1/erg/races`. */
suspend fun ergRaces(auth: AuthSession): RaceList {
    val res: HttpResponse = try {
        // Trimming trailing slashes from the base URL avoids a double slash before the path.
        auth.authedClient.get("${auth.baseUrl.trimEnd('/')}/api/v1/erg/races") {
            accept(ContentType("application", "x-protobuf"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ApiException.Network(e)
    }
    // Check the status before decoding, so an error body is never parsed as a RaceList.
    res.throwOnFailure()
    return RaceList.ADAPTER.decode(res.readRawBytes())
}

/** A Race-Control socket for one race; the socket URL carries the current access token. */
fun ergRaceControl(
    auth: AuthSession,
    scope: CoroutineScope,
    raceId: String,
): ErgRaceControl {
    val socket = PhoenixSocket(
        KtorSocketConnector(auth.authedClient),
        {
            // Yields null when no session or access token is held.
            auth.repository.current()?.accessToken?.let { token ->
                PhoenixSocket.socketUrl(auth.baseUrl, "/api/socket", mapOf("token" to token))
            }
        },
        { auth.repository.refresh() },
        25_000L,
    )
    return ErgRaceControl(socket, scope, raceId)
}
