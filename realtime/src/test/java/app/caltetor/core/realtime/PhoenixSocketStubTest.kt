/*
 * Runs PhoenixSocket against the in-process StubServer over HTTP and WebSocket. The test logs in
 * for an access token and checks that an unknown token is refused at connect. It then joins an
 * echo topic whose handler greets each join and answers every push with its bytes reversed.
 */
package app.caltetor.core.realtime

import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient
import app.caltetor.core.network.protobufBody
import app.caltetor.proto.v1.LoginRequest
import app.caltetor.proto.v1.LoginResponse
import app.caltetor.stubs.PhoenixJoin
import app.caltetor.stubs.PhoenixTopicHandler
import app.caltetor.stubs.StubServer
import app.caltetor.stubs.phoenixTopic
import io.ktor.client.request.post
import io.ktor.client.statement.readRawBytes
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test

class PhoenixSocketStubTest {
    @Test
    fun joinsAChannelOnTheStandInAndGetsAReplyToAPush() = runBlocking {
        val server = StubServer()
        server.phoenixTopic("echo:", object : PhoenixTopicHandler {
            override suspend fun join(join: PhoenixJoin): String? {
                // The greeting runs in its own coroutine in the join's scope, so join returns
                // without waiting on it.
                join.scope.launch { join.push("hello", byteArrayOf(1)) }
                return null
            }

            // Reversed bytes let the test tell the server's answer from its own request echoed
            // back.
            override suspend fun push(join: PhoenixJoin, event: String, data: ByteArray) = "ok" to data.reversedArray()
        })
        server.start()
        val http = createCaltetorHttpClient(CaltetorApiConfig(server.baseUrl), null)
        try {
            val login = http.post("/api/v1/auth/login") { protobufBody(LoginRequest(email = "ada@example.com", password = "rowing-ada")) }
            val token = LoginResponse.ADAPTER.decode(login.readRawBytes()).access_token
            fun url(token: String) = PhoenixSocket.socketUrl(server.baseUrl, "/api/socket", mapOf("token" to token))

            // A token the server does not know is refused before the upgrade.
            assertFailsWith<SocketRefusedException> { KtorSocketConnector(http).connect(url("not-a-token")) }

            // The URL comes from a lambda, so it is built afresh, with the token, for every
            // connect.
            val socket = PhoenixSocket(KtorSocketConnector(http), { url(token) })
            // Unlimited capacity means the message callback never suspends on send.
            val messages = Channel<PhoenixMessage>(Channel.UNLIMITED)
            socket.start(this)
            val channel = socket.join("echo:1") { messages.send(it) }
            withTimeout(10_000) {
                // Pushes only get a reply once the join is acknowledged, so the test waits for
                // joined to turn true first.
                channel.joined.first { it }
                assertEquals("hello", messages.receive().event)
                val reply = channel.push("control", byteArrayOf(1, 2, 3))!!
                assertEquals("ok", reply.status)
                assertContentEquals(byteArrayOf(3, 2, 1), reply.data)
            }
            socket.stop()
        } finally {
            http.close()
            server.stop()
        }
    }
}
