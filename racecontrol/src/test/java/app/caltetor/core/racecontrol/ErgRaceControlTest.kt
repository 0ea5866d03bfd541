/*
 * Tests ErgRaceControl, which joins a race's realtime channel and exposes its state and frame as
 * flows. It sends control actions whose replies become null on success or an error code otherwise.
 * Two tests run against the local server, using a Dispatchers.Default scope that is cancelled
 * after each test. One test swaps the socket for Peer, which answers joins and pushes from a
 * script, so that each failure path can be forced. actions() is checked as a plain mapping from
 * step to allowed actions.
 */
package app.caltetor.core.racecontrol

import app.caltetor.core.auth.AuthSession
import app.caltetor.core.auth.JvmSecureStore
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.realtime.PhoenixSocket
import app.caltetor.core.realtime.SocketConnection
import app.caltetor.core.realtime.SocketConnector
import app.caltetor.core.realtime.WireFrame
import app.caltetor.proto.v1.erg.RaceControlResult
import app.caltetor.stubs.StubServer
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Test

/** A session of the stand-in's user Ada, a member of the club of races r1 and r2. */
internal fun signedIn(server: StubServer): AuthSession = runBlocking {
    // Each session gets its own store in a fresh temporary directory, so a sign-in never carries
    // over between tests.
    val store = JvmSecureStore(createTempDirectory("race").resolve("store.properties").toFile())
    AuthSession(CaltetorApiConfig(server.baseUrl), store, client = "desktop", clientVersion = ClientVersion("1.0"))
        .also { it.repository.login("ada@example.com", "rowing-ada") }
}

/** A socket peer that accepts every join and answers each push with the next of [replies] (null: never). */
private class Peer(vararg replies: ByteArray?) : SocketConnector, SocketConnection {
    /**
     * Replies are consumed front first, one per binary push, and a push beyond the last supplied
     * reply throws.
     */
    private val replies = ArrayDeque(replies.toList())
    override val incoming = Channel<WireFrame>(Channel.UNLIMITED)
    override suspend fun connect(url: String) = this
    override suspend fun close() { incoming.close() }
    override suspend fun send(frame: WireFrame) {
        if (frame is WireFrame.Text) {
            // Every text frame is taken as a join and answered with an ok reply carrying the same
            // refs and topic.
            val (joinRef, ref, topic) = Json.parseToJsonElement(frame.text).jsonArray
            incoming.send(WireFrame.Text("""[$joinRef,$ref,$topic,"phx_reply",{"status":"ok","response":{}}]"""))
        } else if (frame is WireFrame.Binary) {
            // [0, four sizes, join ref, ref, topic, event, data] is answered [1, sizes, join ref, ref, topic, status, data].
            val b = frame.bytes
            // Bytes 1 to 3 hold the sizes of the join ref, the ref and the topic, so this slice
            // copies all three to echo them back.
            val refs = b.copyOfRange(5, 5 + b[1] + b[2] + b[3])
            // A null reply returns before sending anything, so that push never gets an answer.
            val data = replies.removeFirst() ?: return
            // The fifth header byte is 2, the length of the "ok" status that follows the echoed
            // refs.
            incoming.send(WireFrame.Binary(byteArrayOf(1, b[1], b[2], b[3], 2) + refs + "ok".encodeToByteArray() + data))
        }
    }
}

class ErgRaceControlTest {
    private val server = StubServer().also { it.start() }
    private val scope = CoroutineScope(Dispatchers.Default)

    @After fun stop() {
        // Cancelling the scope first stops the control's coroutines before the server goes down.
        scope.cancel()
        server.stop()
    }

    @Test
    fun signedInCallerListsTheRacesOfTheirClubs() = runBlocking {
        val races = ergRaces(signedIn(server)).races
        assertEquals(listOf("r1", "r2"), races.map { it.id })
        assertEquals(listOf("entries_open", "entries_open"), races.map { it.step })
        assertEquals(3, races[0].entries)
    }

    @Test
    fun drivesARaceFromEntriesOpenToFinished() = runBlocking {
        val control = ergRaceControl(signedIn(server), scope, "r2")
        control.start()
        withTimeout(10_000) {
            control.state.first { it?.step == "entries_open" }
            // Each step action must return null, and the assertion message names the action that
            // failed.
            for (action in listOf("close_entries", "warm_up", "ready")) assertNull(control.control(action), action)
            // Lane 1 false-starts and must go before the race can be readied again.
            assertNull(control.control("false_start", listOf(1)))
            // Lane statuses are listed in lane order.
            assertEquals(listOf("ready", "false_start"), control.state.value!!.lanes.map { it.status })
            assertEquals("lanes_not_ready", control.control("ready"))
            assertNull(control.control("kick", listOf(1)))
            assertNull(control.control("ready"))
            // With no further actions, the race runs on until the server reports it finished, and
            // the kicked lane shows as dropped.
            val finished = control.state.first { it?.step == "finished" }!!
            assertEquals(listOf("finished", "dropped"), finished.lanes.map { it.status })
        }
        // Only the remaining lane appears in the last frame.
        val frame = control.frame.value!!.lanes.single()
        assertEquals(2, frame.lane)
        assertEquals(1, frame.place)
        assertEquals(8.0, frame.distance_m)
        control.stop()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun controlGivesNullOnSuccessElseTheErrorCode() = runTest {
        val peer = Peer(
            RaceControlResult(ok = true).encode(),
            RaceControlResult(ok = false, error_code = "no_lanes").encode(),
            RaceControlResult(ok = false).encode(),
            byteArrayOf(0x12, 0x05),
            null,
        )
        // Peer's connect ignores this URL.
        val control = ErgRaceControl(PhoenixSocket(peer, { "ws://localhost/api/socket/websocket" }), backgroundScope, "r1")
        // Before start() there is no channel, so the control answers offline.
        assertEquals("offline", control.control("stop"), "no channel")
        control.start()
        // runCurrent lets the join and its reply go through before the first push.
        runCurrent()
        assertNull(control.control("stop"))
        assertEquals("no_lanes", control.control("kick", listOf(3)))
        assertEquals("invalid", control.control("stop"), "refused without a code")
        // Two bytes that don't decode as a RaceControlResult are also reported as invalid.
        assertEquals("invalid", control.control("stop"), "undecodable reply")
        // With no reply, the call gives offline, the same answer as having no channel.
        assertEquals("offline", control.control("stop"), "no reply")
    }

    @Test
    fun actionsFollowTheStep() {
        assertEquals(listOf("close_entries", "stop"), ErgRaceControl.actions("entries_open"))
        // After a false start, the allowed actions are to kick lanes, ready the race, return to
        // warm-up, or stop.
        assertEquals(listOf("kick", "ready", "warm_up", "stop"), ErgRaceControl.actions("false_start"))
        assertEquals(listOf("restart"), ErgRaceControl.actions("stopped"))
        // A finished race allows no actions.
        assertEquals(emptyList(), ErgRaceControl.actions("finished"))
    }
}
