/*
 * Drives PhoenixSocket with an in-memory connection and connector under a virtual clock, so joins,
 * pushes, heartbeats, rejoins and refused connects can be stepped through with runCurrent and
 * advanceTimeBy. The test plays the server: it reads what the socket sent from FakeConnection.sent
 * and answers by putting frames into incoming. A last test checks that PhoenixCodec frames survive
 * a round trip.
 */
package app.caltetor.core.realtime

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PhoenixSocketTest {
    private class FakeConnection : SocketConnection {
        /**
         * Unlimited, so the test's trySend of a server frame never fails or waits.
         */
        override val incoming = Channel<WireFrame>(Channel.UNLIMITED)
        /**
         * Every frame the socket sends, in order, for the test to take and inspect.
         */
        val sent = Channel<WireFrame>(Channel.UNLIMITED)
        var closed = false

        override suspend fun send(frame: WireFrame) { sent.send(frame) }
        /**
         * Closing incoming as well lets a reader of it see the end of the stream.
         */
        override suspend fun close() { closed = true; incoming.close() }

        /**
         * Takes the oldest sent frame; it throws if nothing was sent or if that frame is binary.
         */
        fun text() = PhoenixCodec.decodeText((sent.tryReceive().getOrThrow() as WireFrame.Text).text)!!

        /**
         * Answers a sent message on its own join ref, ref and topic, which is what lets the socket
         * match the reply to it.
         */
        fun reply(to: PhoenixCodec.TextMessage, status: String = "ok", event: String = "phx_reply") {
            val payload = JsonObject(mapOf("status" to JsonPrimitive(status), "response" to JsonObject(emptyMap())))
            incoming.trySend(WireFrame.Text(PhoenixCodec.encodeText(to.joinRef, to.ref, to.topic, event, payload)))
        }
    }

    /** Refuses the first [refusals] connects, then hands out fresh [FakeConnection]s. */
    private class FakeConnector(private val refusals: Int = 0) : SocketConnector {
        /**
         * Counts every connect, refused ones included.
         */
        var attempts = 0
        val connections = mutableListOf<FakeConnection>()

        override suspend fun connect(url: String): SocketConnection {
            if (++attempts <= refusals) throw SocketRefusedException("403")
            return FakeConnection().also { connections += it }
        }
    }

    /**
     * Heartbeat and the other timer default to an hour, so they never fire in tests that don't
     * move the clock that far, and every retry delay is 5 s. backgroundScope lets runTest end
     * without waiting for the socket's loops.
     */
    private fun TestScope.socket(connector: FakeConnector, heartbeat: Long = 3_600_000, onRefused: suspend () -> Unit = {}) =
        PhoenixSocket(connector, { "ws://localhost/socket" }, onRefused, heartbeat, 3_600_000, { 5_000L })
            .also { it.start(backgroundScope) }

    @Test
    fun joinReplyMarksJoinedAndPushResolvesWithReplyOrNull() = runTest {
        val connector = FakeConnector()
        val socket = socket(connector)
        val channel = socket.join("erg_race:1") {}
        // runCurrent runs the connect and the join send without moving the virtual clock.
        runCurrent()
        val conn = connector.connections.single()
        val join = conn.text()
        assertEquals("phx_join", join.event)
        assertNull(channel.push("control", byteArrayOf(1)), "push before the join reply")

        conn.reply(join)
        runCurrent()
        assertTrue(channel.joined.value)

        // Started with async because push suspends until its reply or its timeout.
        val answer = async { channel.push("control", byteArrayOf(7)) }
        runCurrent()
        val push = PhoenixCodec.decodeClientPush((conn.sent.tryReceive().getOrThrow() as WireFrame.Binary).bytes)!!
        // The push carries the ref of the join it was sent under.
        assertEquals(join.ref, push.joinRef)
        assertContentEquals(byteArrayOf(7), push.data)
        // The reply reuses the push's refs and topic, so the socket can hand it to the waiting
        // push.
        conn.incoming.trySend(WireFrame.Binary(PhoenixCodec.encodeReply(push.joinRef, push.ref, push.topic, "ok", byteArrayOf(9))))
        val reply = answer.await()!!
        assertEquals("ok", reply.status)
        assertContentEquals(byteArrayOf(9), reply.data)

        // No reply ever comes, so the push gives null once 1 s of virtual time has passed.
        assertNull(channel.push("control", byteArrayOf(8), timeoutMillis = 1_000), "unanswered push")
    }

    @Test
    fun missedHeartbeatEndsTheConnection() = runTest {
        val connector = FakeConnector()
        val socket = socket(connector, heartbeat = 1_000)
        runCurrent()
        val conn = connector.connections.single()
        assertTrue(socket.connected.value)

        // With a 1 s interval, the first beat goes out at about 1 s and is answered here. The beat
        // near 2 s is left unanswered, and by 3 s the socket has closed the connection and reports
        // itself disconnected.
        advanceTimeBy(1_001)
        val beat = conn.text()
        assertEquals("heartbeat", beat.event)
        conn.reply(beat)
        advanceTimeBy(1_000)
        assertFalse(conn.closed, "an answered heartbeat keeps the connection")

        advanceTimeBy(1_000)
        assertTrue(conn.closed)
        assertFalse(socket.connected.value)
    }

    @Test
    fun phxErrorLeadsToRejoin() = runTest {
        val connector = FakeConnector()
        val socket = socket(connector)
        val channel = socket.join("erg_race:1") {}
        runCurrent()
        val conn = connector.connections.single()
        val join = conn.text()
        conn.reply(join)
        runCurrent()
        assertTrue(channel.joined.value)

        // A phx_error on the join's refs marks the channel as not joined.
        conn.reply(join, event = "phx_error")
        runCurrent()
        assertFalse(channel.joined.value)
        // After the 5 s retry delay the socket joins again on the same connection, with a fresh
        // ref.
        advanceTimeBy(5_001)
        val rejoin = conn.text()
        assertEquals("phx_join", rejoin.event)
        assertNotEquals(join.ref, rejoin.ref)
        conn.reply(rejoin)
        runCurrent()
        assertTrue(channel.joined.value)
    }

    @Test
    fun refusedConnectCallsOnRefusedAndBacksOff() = runTest {
        // The first connect is refused and the second succeeds.
        val connector = FakeConnector(refusals = 1)
        var refused = 0
        val socket = socket(connector, onRefused = { refused++ })
        runCurrent()
        assertEquals(1, refused)
        assertFalse(socket.connected.value)

        // The retry waits the 5 s delay: at 4999 ms only one attempt has been made, and at 5001 ms
        // the second one connects while onRefused stays at one call.
        advanceTimeBy(4_999)
        assertEquals(1, connector.attempts)
        advanceTimeBy(2)
        assertEquals(2, connector.attempts)
        assertTrue(socket.connected.value)
        assertEquals(1, refused)
    }

    @Test
    fun codecFramesRoundTrip() {
        val push = PhoenixCodec.decodeClientPush(PhoenixCodec.encodePush("1", "2", "erg_race:1", "control", byteArrayOf(5)))!!
        assertEquals(listOf("1", "2", "erg_race:1", "control"), listOf(push.joinRef, push.ref, push.topic, push.event))
        assertContentEquals(byteArrayOf(5), push.data)

        // A reply frame decodes to Inbound.Reply, carrying ref, topic, status and data.
        val reply = assertIs<PhoenixCodec.Inbound.Reply>(PhoenixCodec.decode(PhoenixCodec.encodeReply("1", "2", "erg_race:1", "ok", byteArrayOf(6))))
        assertEquals(listOf("2", "erg_race:1", "ok"), listOf(reply.ref, reply.topic, reply.status))
        assertContentEquals(byteArrayOf(6), reply.data)

        val serverPush = assertIs<PhoenixCodec.Inbound.Push>(PhoenixCodec.decode(PhoenixCodec.encodeServerPush("1", "erg_race:1", "state", byteArrayOf(7))))
        assertEquals("state", serverPush.event)
        assertContentEquals(byteArrayOf(7), serverPush.data)
        // A header that claims more bytes than the frame holds is dropped, not thrown.
        assertNull(PhoenixCodec.decode(byteArrayOf(1, 9, 9, 9, 9)))

        // A null join ref survives the text round trip as null.
        val text = PhoenixCodec.decodeText(PhoenixCodec.encodeText(null, "3", "phoenix", "heartbeat", JsonObject(emptyMap())))!!
        assertEquals(listOf(null, "3", "phoenix", "heartbeat"), listOf(text.joinRef, text.ref, text.topic, text.event))
    }
}
