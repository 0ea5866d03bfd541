// Stand-in for the API server's Phoenix channels socket (`/api/socket/websocket`, protocol v2):
// JSON text frames for join, leave, heartbeat and their replies, binary frames for pushes and
// replies. Topics are served by handlers registered with [phoenixTopic].
package app.caltetor.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Serves the channel topics that start with the prefix it was registered under. */
public interface PhoenixTopicHandler {
    /** Accepts [join] (null) or refuses it with a reason. Pushes go out once the ok reply has. */
    public suspend fun join(join: PhoenixJoin): String?

    /** Answers the client's binary push of [event] with a reply status (`ok`, `error`) and data. */
    public suspend fun push(join: PhoenixJoin, event: String, data: ByteArray): Pair<String, ByteArray>
}

/** One channel joined on one socket connection. [scope] ends when the client leaves or drops. */
public class PhoenixJoin internal constructor(
    public val topic: String,
    /** The id of the user whose access token opened the socket. */
    public val user: String,
    public val payload: JsonElement,
    public val scope: CoroutineScope,
    private val joinRef: String,
    private val outgoing: SendChannel<Frame>,
) {
    internal val replied = CompletableDeferred<Unit>()

    /** Sends a server push of [event] with binary [data] on this channel. */
    public suspend fun push(event: String, data: ByteArray) {
        replied.await()
        outgoing.send(Frame.Binary(true, binaryFrame(0, listOf(joinRef, topic, event), data)))
    }
}

/** Each server's topic handlers by topic prefix. */
private val handlersByServer = WeakHashMap<StubServer, MutableMap<String, PhoenixTopicHandler>>()

private fun StubServer.topicHandlers() = synchronized(handlersByServer) { handlersByServer.getOrPut(this) { ConcurrentHashMap() } }

/** Registers [handler] for this server's socket topics that start with [prefix], such as `erg_race:`. */
public fun StubServer.phoenixTopic(prefix: String, handler: PhoenixTopicHandler) {
    topicHandlers()[prefix] = handler
}

/**
 * Installs the socket endpoint. A connection whose `token` query parameter is not a valid access
 * token of [server] is refused with 403 before the upgrade.
 */
public fun Route.phoenixSocket(server: StubServer) {
    val handlers = server.topicHandlers()
    route("/api/socket/websocket") {
        install(createRouteScopedPlugin("PhoenixSocketToken") {
            onCall { call ->
                if (server.userOf(call.request.queryParameters["token"]) == null) call.respond(HttpStatusCode.Forbidden)
            }
        })
        // Phoenix picks its serializer from the `vsn` query parameter; this stub ignores that
        // parameter and always speaks protocol v2.
        webSocket {
            val user = server.userOf(call.request.queryParameters["token"]) ?: return@webSocket
            val joined = HashMap<String, PhoenixJoin>()

            suspend fun reply(joinRef: String?, ref: String?, topic: String, status: String, response: JsonElement) {
                val payload = JsonObject(mapOf("status" to JsonPrimitive(status), "response" to response))
                val message = listOf(joinRef, ref, topic, "phx_reply").map { it?.let(::JsonPrimitive) ?: JsonNull }
                outgoing.send(Frame.Text(JsonArray(message + payload).toString()))
            }

            try {
                for (frame in incoming) {
                    if (frame is Frame.Binary) {
                        val (joinRef, ref, topic, event, data) = clientPush(frame.readBytes()) ?: continue
                        val join = joined[topic]
                        if (join == null) {
                            reply(joinRef, ref, topic, "error", reason("unmatched topic"))
                            continue
                        }
                        val (status, answer) = handlers.forTopic(topic)!!.push(join, event, data)
                        outgoing.send(Frame.Binary(true, binaryFrame(1, listOf(joinRef, ref, topic, status), answer)))
                        continue
                    }
                    if (frame !is Frame.Text) continue
                    val message = Json.parseToJsonElement(frame.readText()) as? JsonArray ?: continue
                    val (joinRef, ref) = message.take(2).map { (it as? JsonPrimitive)?.contentOrNull }
                    val topic = message[2].jsonPrimitive.content
                    // Phoenix answers a heartbeat only on the `phoenix` topic and passes any other
                    // event on a joined topic to its channel. This stub answers a heartbeat on any
                    // topic and drops every other text event, such as a JSON push, without
                    // replying.
                    when (message[3].jsonPrimitive.content) {
                        "heartbeat" -> reply(null, ref, topic, "ok", JsonObject(emptyMap()))
                        "phx_join" -> {
                            // A second join on the same topic replaces the first.
                            joined.remove(topic)?.scope?.cancel()
                            val handler = handlers.forTopic(topic)
                            if (handler == null) {
                                reply(joinRef, ref, topic, "error", reason("unmatched topic"))
                                continue
                            }
                            val scope = CoroutineScope(coroutineContext + Job(coroutineContext[Job]))
                            val join = PhoenixJoin(topic, user, message[4], scope, joinRef!!, outgoing)
                            val refusal = handler.join(join)
                            if (refusal != null) {
                                scope.cancel()
                                reply(joinRef, ref, topic, "error", reason(refusal))
                            } else {
                                joined[topic] = join
                                reply(joinRef, ref, topic, "ok", JsonObject(emptyMap()))
                                join.replied.complete(Unit)
                            }
                        }
                        "phx_leave" -> {
                            joined.remove(topic)?.scope?.cancel()
                            reply(joinRef, ref, topic, "ok", JsonObject(emptyMap()))
                        }
                    }
                }
            } finally {
                joined.values.forEach { it.scope.cancel() }
            }
        }
    }
}

private fun reason(text: String) = JsonObject(mapOf("reason" to JsonPrimitive(text)))

/** The handler registered under the longest prefix of [topic], or null. */
private fun Map<String, PhoenixTopicHandler>.forTopic(topic: String): PhoenixTopicHandler? =
    entries.filter { topic.startsWith(it.key) }.maxByOrNull { it.key.length }?.value

/** A binary frame: [kind], one length byte per string, the strings, then [data]. */
private fun binaryFrame(kind: Int, strings: List<String>, data: ByteArray): ByteArray {
    val parts = strings.map { it.encodeToByteArray() }
    return byteArrayOf(kind.toByte()) + parts.map { it.size.toByte() }.toByteArray() +
        parts.fold(ByteArray(0)) { acc, part -> acc + part } + data
}

/** A client push `[0, joinSize, refSize, topicSize, eventSize, strings..., data]`, or null. */
private fun clientPush(bytes: ByteArray): ClientPush? {
    if (bytes.size < 5 || bytes[0].toInt() != 0) return null
    val sizes = (1..4).map { bytes[it].toInt() and 0xFF }
    if (5 + sizes.sum() > bytes.size) return null
    var off = 5
    val strings = sizes.map { size -> bytes.decodeToString(off, off + size).also { off += size } }
    return ClientPush(strings[0], strings[1], strings[2], strings[3], bytes.copyOfRange(off, bytes.size))
}

private data class ClientPush(val joinRef: String, val ref: String, val topic: String, val event: String, val data: ByteArray)
