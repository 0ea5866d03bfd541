package app.caltetor.core.realtime

import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A no-op suspend action; invoking it returns at once.
 */
internal val emptySuspendAction: suspend () -> Unit = {}

/** Phoenix channel client over a [SocketConnector]: handshake on connect, heartbeat, rejoin, and
 *  backoff via [start]. Threading: one Mutex guards reply routing and connection state. Sends
 *  never happen under the lock — the send loop is the socket's sole writer; a join registers
 *  under the lock and transmits by queueing its frame for that loop. */
class PhoenixSocket(
    private val connector: SocketConnector,
    private val url: suspend () -> String?,
    /** Called after a connect attempt is refused, before the next backoff. */
    private val onRefused: suspend () -> Unit = emptySuspendAction,
    private val heartbeatMillis: Long = 30_000L,
    private val joinTimeoutMillis: Long = 10_000L,
    private val backoffMillis: (attempt: Int) -> Long = { defaultBackoff(it) },
) {
    private var loop: Job? = null

    val started: Boolean get() = loop?.isActive == true

    fun start(scope: CoroutineScope) {
        // Calling start while the loop is running does nothing.
        if (started) return
        loop = scope.launch { connectLoop() }
    }

    fun stop() {
        loop?.cancel()
        loop = null
        // Set at once, because the session's own cleanup runs only after cancellation completes.
        _connected.value = false
    }

    private var refCounter = 0L
    private val mutex = Mutex()

    /** All socket state below is read and written only under [mutex]. Map entries go away when
     *  the channel leaves or is replaced by a newer join on its topic. */
    private val channels = LinkedHashMap<String, PhoenixChannel>()

    // Join, leave, heartbeat and push refs share this counter. Every call site holds the mutex.
    private fun nextRef(): String = (++refCounter).toString()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /** Everything one live connection touches; exists only while its handshake succeeded. */
    private class Live(
        val connection: SocketConnection,
        val out: Channel<WireFrame>,
        /** Children are receive, heartbeat, send; cancelling it tears down the whole session. */
        val scope: CoroutineScope,
    ) {
        val pending = HashMap<String, CompletableDeferred<PhoenixReply?>>()
        val joins = HashMap<String, PhoenixChannel>()
        var heartbeatRef: String? = null  // ref of the heartbeat currently awaiting its reply
    }

    /** Live connection, null while disconnected. */
    private var live: Live? = null

    /**
     * Registers [topic] and joins it with [joinPayload], which is evaluated each time a join is
     * sent. Suspends only to take the mutex; a join registered while the socket is down goes out
     * on the next handshake.
     *
     * Joining an already-registered [topic] replaces the old [PhoenixChannel] under the same
     * topic key: the old handle is marked left and, if connected, sent a best-effort phx_leave.
     */
    suspend fun join(
        topic: String,
        joinPayload: () -> JsonElement = { JsonObject(emptyMap()) },
        onMessage: suspend (PhoenixMessage) -> Unit,
    ): PhoenixChannel {
        val channel = PhoenixChannel(topic, this, joinPayload, onMessage)
        mutex.withLock {
            // put returns the handle this join displaces, if any.
            val replaced = channels.put(topic, channel)
            val live = live
            if (replaced != null) {
                replaced.markLeft()
                if (live != null) sendLeave(live, replaced)
            }
            if (live != null) sendJoin(live, channel)
        }
        return channel
    }

    /** Sends `phx_join` for [channel] on [live] and arms a join timeout that schedules a rejoin
     *  if no reply arrived; caller holds the mutex. */
    private fun sendJoin(live: Live, channel: PhoenixChannel) {
        val joinRef = nextRef()
        channel.joinRef = joinRef
        channel.setJoined(false)
        live.joins[joinRef] = channel
        // If the payload builder throws, the join still goes out with an empty object.
        val payload = runCatching { channel.joinPayload() }.getOrElse { JsonObject(emptyMap()) }
        live.out.trySend(WireFrame.Text(PhoenixCodec.encodeText(joinRef, joinRef, channel.topic, "phx_join", payload)))
        // Join timeout: an unanswered join on the still-current connection is retried.
        live.scope.launch {
            delay(joinTimeoutMillis)
            mutex.withLock {
                // The entry is still present only if no reply consumed it. Together with the
                // identity checks, this keeps a late timer from retrying a join that was answered,
                // superseded, left or made on a dropped connection.
                if (live.joins.remove(joinRef) != null && this@PhoenixSocket.live === live &&
                    !channel.left && channels[channel.topic] === channel) {
                    scheduleRejoin(live, channel)
                }
            }
        }
    }

    /**
     * Marks [channel] left, unregisters it if it is still the registered handle for its topic,
     * and sends a best-effort `phx_leave` while connected.
     */
    internal suspend fun leave(channel: PhoenixChannel) {
        mutex.withLock {
            // Leaving twice does nothing.
            if (channel.left) return
            channel.markLeft()
            // Only remove the registration if a newer join on the same topic hasn't replaced it.
            if (channels[channel.topic] === channel) {
                channels.remove(channel.topic)
            }
            live?.let { sendLeave(it, channel) }
        }
    }

    /** Sends `phx_leave` for a channel whose join went out on [live]; caller holds the mutex. */
    private fun sendLeave(live: Live, channel: PhoenixChannel) {
        // A channel that never sent a join has no join ref, so there is nothing to leave.
        val joinRef = channel.joinRef ?: return
        live.out.trySend(WireFrame.Text(PhoenixCodec.encodeText(
            joinRef, nextRef(), channel.topic, "phx_leave", JsonObject(emptyMap()),
        )))
    }

    private suspend fun connectLoop() {
        var attempt = 0
        while (true) {
            // The address is asked for on every attempt, so new credentials take effect on the
            // next connect.
            val address = url()
            if (address == null) {
                delay(NO_CREDENTIALS_RETRY_MILLIS)
                continue
            }
            val connection = try {
                connector.connect(address)
            } catch (e: CancellationException) {
                throw e
            } catch (_: SocketRefusedException) {
                // A refused connect is reported to onRefused; its failure does not stop the loop.
                try {
                    onRefused()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
                null
            } catch (_: Exception) {
                null
            }
            if (connection != null) {
                // A successful handshake resets backoff, so after a drop the next wait is
                // backoffMillis(1).
                attempt = 0
                runConnection(connection)  // returns only when it has ended
            }
            // The backoff also runs after a connection that worked has ended, so reconnects are
            // never immediate.
            attempt++
            delay(backoffMillis(attempt))
        }
    }

    /**
     * Runs one connection: publishes it as the live one, re-joins every registered channel,
     * then reads frames until the reader ends, and finally cleans the connection up.
     */
    private suspend fun runConnection(connection: SocketConnection) {
        coroutineScope {
            // Unlimited capacity, so sending into it never suspends.
            val out = Channel<WireFrame>(Channel.UNLIMITED)
            val live = Live(connection, out, this)
            try {
                // Same lock as rejoinAfter, so its live check only matches this connection after
                // these joins are sent.
                mutex.withLock {
                    this@PhoenixSocket.live = live
                    _connected.value = true
                    // Every registered channel is rejoined on each handshake, with fresh join refs.
                    channels.values.forEach { channel ->
                        channel.rejoinAttempts = 0
                        sendJoin(live, channel)
                    }
                }

                val reader = launch {
                    try {
                        for (frame in connection.incoming) {
                            when (frame) {
                                is WireFrame.Text -> onText(live, frame.text)
                                is WireFrame.Binary -> onBinary(live, frame.bytes)
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrow so cancellation is not treated as a read error.
                        throw e
                    } catch (_: Exception) {
                        // A read error ends the reader just like a closed pipe.
                    }
                }
                // The send loop is the socket's only writer: queued joins, leaves, pushes and
                // heartbeats go out through it.
                launch { sendOutgoing(out, connection, reader) }
                launch { heartbeat(live, out, reader) }

                // The run lasts exactly as long as the reader: its end is the connection's end.
                reader.join()
            } finally {
                // Cleanup must still run when this scope is being cancelled.
                withContext(NonCancellable) {
                    closeConnection(out, connection, live)
                }
                // Ends the send loop, heartbeat, pending join timeouts and rejoin timers, because
                // all of them run in the session scope. Without this, coroutineScope would wait
                // for them and the session would never return.
                coroutineContext.cancelChildren()
            }
        }
    }

    /** Forwards queued frames to [connection] until [out] is closed, which [closeConnection]
     *  does. A failed send cancels [reader] instead of propagating. */
    private suspend fun sendOutgoing(
        out: Channel<WireFrame>,
        connection: SocketConnection,
        reader: Job,
    ) {
        try {
            for (frame in out) {
                connection.send(frame)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not treated as a send failure.
            throw e
        } catch (_: Exception) {
            reader.cancel()
        }
    }

    /** Sends a heartbeat every [heartbeatMillis]. A heartbeat still unanswered when the next one
     *  is due means the socket is half-open: [reader] is cancelled, which ends the connection. */
    private suspend fun heartbeat(
        live: Live,
        out: Channel<WireFrame>,
        reader: Job,
    ) {
        while (true) {
            // The first heartbeat goes out only after one full interval.
            delay(heartbeatMillis)
            val timedOut = mutex.withLock {
                if (live.heartbeatRef != null) {
                    true
                } else {
                    // The ref is recorded under the lock before the frame is queued, so a fast
                    // reply can always be matched. trySend never suspends under the mutex; if it
                    // fails, heartbeatRef stays set, so the next tick times out.
                    val ref = nextRef()
                    live.heartbeatRef = ref
                    out.trySend(
                        WireFrame.Text(
                            PhoenixCodec.encodeText(
                                null,
                                ref,
                                "phoenix",
                                "heartbeat",
                                JsonObject(emptyMap()),
                            ),
                        ),
                    )
                    false
                }
            }
            if (timedOut) {
                // The reader is cancelled rather than an exception thrown.
                reader.cancel()
                return
            }
        }
    }

    /** Ends [live]: resets the socket state it owns, completes its pending pushes with null and
     *  closes [out] and [connection]. */
    private suspend fun closeConnection(
        out: Channel<WireFrame>,
        connection: SocketConnection,
        live: Live,
    ) {
        val stranded = mutex.withLock {
            // A newer session may already be current. Only the session that owns live resets it
            // and marks the channels unjoined.
            if (this.live === live) {
                this.live = null
                _connected.value = false
                channels.values.forEach { it.setJoined(false) }
            }
            live.joins.clear()
            // Pending replies die with the socket.
            live.pending.values.toList().also { live.pending.clear() }
        }
        // Completed outside the lock so waiters resume without the mutex held.
        stranded.forEach { it.complete(null) }
        out.close()
        try {
            connection.close()
        } catch (_: Exception) {
        }
    }

    private suspend fun onText(live: Live, text: String) {
        val msg = PhoenixCodec.decodeText(text) ?: return
        when (msg.event) {
            "phx_reply" -> {
                val ref = msg.ref ?: return
                var deliverDeferred: CompletableDeferred<PhoenixReply?>? = null
                var deliverReply: PhoenixReply? = null
                mutex.withLock {
                    val joining = live.joins.remove(ref)
                    if (joining != null) {
                        // A join reply for a handle that is no longer the current one is dropped.
                        if (joining.left || channels[joining.topic] !== joining ||
                            joining.joinRef != ref) return
                        if (msg.replyStatus == "ok") {
                            // Backoff for this channel restarts from attempt 1 after an ok reply.
                            joining.rejoinAttempts = 0
                            joining.setJoined(true, null)
                        } else {
                            // The error text is the response's "reason" string if present, else
                            // the reply status, else "error".
                            joining.setJoined(false, reason(msg.replyResponse) ?: msg.replyStatus ?: "error")
                            scheduleRejoin(live, joining)
                        }
                    } else if (ref == live.heartbeatRef) {
                        live.heartbeatRef = null
                    } else {
                        // A push reply (correlated by ref), completed after the mutex releases; a
                        // reply for an unknown ref is dropped.
                        val deferred = live.pending.remove(ref) ?: return
                        deliverDeferred = deferred
                        deliverReply = PhoenixReply(msg.replyStatus ?: "error", (msg.replyResponse?.toString() ?: "").encodeToByteArray())
                    }
                }
                // The deferred is completed outside the lock, so its awaiting coroutine never
                // resumes while the lock is held.
                deliverDeferred?.complete(deliverReply!!)
            }
            "phx_close", "phx_error" -> {
                // The channel closed or crashed on the server: mark it unjoined and rejoin unless
                // it was left. This branch produces no events.
                mutex.withLock {
                    val channel = channels[msg.topic] ?: return
                    // A close or error carrying an older join ref belongs to a superseded join and
                    // is ignored.
                    if (msg.joinRef != null && msg.joinRef != channel.joinRef) return
                    channel.setJoined(false)
                    if (!channel.left) scheduleRejoin(live, channel)
                }
            }
            else -> {
                // Deliver after the mutex releases: onMessage must not run under the lock.
                var deliverChannel: PhoenixChannel? = null
                var deliverMessage: PhoenixMessage? = null
                mutex.withLock {
                    val channel = channels[msg.topic] ?: return
                    deliverChannel = channel
                    // Text pushes go to the registered channel whether or not it is joined. The
                    // payload is re-serialized as JSON bytes with the binary flag false.
                    deliverMessage = PhoenixMessage(msg.event, msg.payload.toString().encodeToByteArray(), false)
                }
                deliverChannel?.onMessage(deliverMessage!!)
            }
        }
    }

    /** Dispatches one decoded binary-protocol frame. A Push for a channel whose join isn't
     *  currently ok is dropped silently. */
    private suspend fun onBinary(live: Live, data: ByteArray) {
        when (val decoded = PhoenixCodec.decode(data) ?: return) {
            is PhoenixCodec.Inbound.Reply -> {
                val deferred = mutex.withLock { live.pending.remove(decoded.ref) } ?: return
                deferred.complete(PhoenixReply(decoded.status, decoded.data))
            }
            is PhoenixCodec.Inbound.Push -> {
                // Binary pushes reach a channel only while its join is ok.
                val channel = mutex.withLock { channels[decoded.topic]?.takeIf { it.joined.value } }
                    ?: return
                channel.onMessage(PhoenixMessage(decoded.event, decoded.data, true))
            }
        }
    }

    /**
     * Sends a correlated push and suspends until its reply arrives, or [timeoutMillis] elapses
     * (null). Returns null at once while disconnected or while [channel] is not joined.
     * Registers the pending deferred and queues the frame under the same mutex acquisition.
     */
    internal suspend fun push(
        channel: PhoenixChannel,
        event: String,
        data: ByteArray,
        timeoutMillis: Long,
    ): PhoenixReply? {
        val deferred = CompletableDeferred<PhoenixReply?>()
        val (live, ref) = mutex.withLock {
            val live = this.live ?: return null
            val joinRef = channel.joinRef
            if (channel.left || !channel.joined.value || joinRef == null) return null
            val ref = nextRef()
            live.pending[ref] = deferred
            val frame = PhoenixCodec.encodePush(joinRef, ref, channel.topic, event, data)
            // If the queue refuses the frame, the pending entry is undone so it cannot leak.
            if (!live.out.trySend(WireFrame.Binary(frame)).isSuccess) {
                live.pending.remove(ref)
                return null
            }
            Pair(live, ref)
        }
        val reply = withTimeoutOrNull(timeoutMillis) { awaitPushAnswer(deferred) }
        // The entry is removed on timeout too. After a delivered reply, this removal does nothing.
        mutex.withLock {
            live.pending.remove(ref)
        }
        return reply
    }

    /** Suspends until completed; [closeConnection] completes stranded pushes with null. */
    private suspend fun awaitPushAnswer(
        reply: CompletableDeferred<PhoenixReply?>,
    ): PhoenixReply? = reply.await()

    private fun scheduleRejoin(live: Live, channel: PhoenixChannel) {
        // Attempts grow with each scheduled rejoin and reset only on an ok join reply.
        val attempts = ++channel.rejoinAttempts
        val wait = backoffMillis(attempts)
        live.scope.launch { rejoinAfter(wait, live, channel) }
    }

    /**
     * Re-joins [channel] after [wait] milliseconds, once, but only if [joinLive] is still the
     * live connection and the channel is still registered, not left and not joined.
     */
    private suspend fun rejoinAfter(wait: Long, joinLive: Live, channel: PhoenixChannel) {
        // A reconnect, leave or successful join during this wait makes the check below skip sending.
        delay(wait)
        mutex.withLock {
            if (live === joinLive && !channel.left && channels[channel.topic] === channel && !channel.joined.value) {
                sendJoin(joinLive, channel)
            }
        }
    }

    private fun reason(response: JsonElement?): String? =
        (response as? JsonObject)?.get("reason")?.let { (it as? JsonPrimitive)?.contentOrNull }

    companion object {
        /** Poll interval while [url] has no address to connect to. */
        private const val NO_CREDENTIALS_RETRY_MILLIS = 3_000L

        fun defaultBackoff(attempt: Int, random: Random = Random.Default): Long {
            // Attempts 1–2 wait 3000–4500 ms and later attempts wait 15000–22500 ms. The jitter is
            // up to half the base, inclusive.
            val base = if (attempt <= 2) 3000L else 15000L
            return base + random.nextLong(0L, base / 2 + 1)
        }

        fun socketUrl(baseUrl: String, path: String, params: Map<String, String>): String {
            val origin = baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            // vsn=2.0.0 always comes first, ahead of the caller's params.
            val query = (listOf("vsn" to "2.0.0") + params.toList())
                .joinToString("&") { (k, v) -> k.encodeURLParameter() + "=" + v.encodeURLParameter() }
            return "$origin/${path.trim('/')}/websocket?$query"
        }
    }
}
