/*
 * Checks how throwOnFailure maps failed responses to ApiException cases, using a MockEngine that
 * answers every request with a fixed status, body and content type. It also checks which hosts
 * sendsBearerTo accepts for a configured API host.
 */
package app.caltetor.core.network

import app.caltetor.proto.v1.api.ApiError
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ApiExceptionTest {
    /**
     * Fails the test unless throwOnFailure throws, and returns the thrown exception so each case
     * can inspect it.
     */
    private fun failure(status: Int, body: ByteArray, type: String): ApiException = runBlocking {
        val engine = MockEngine { respond(body, HttpStatusCode.fromValue(status), headersOf(HttpHeaders.ContentType, type)) }
        val response = HttpClient(engine).get("https://api.example.com/x")
        assertFailsWith<ApiException> { response.throwOnFailure() }
    }

    @Test
    fun throwOnFailureMapsStatusAndBody() {
        val proto = "application/x-protobuf; charset=utf-8"
        // A 401 yields Unauthorized even though the body carries the app-outdated error, so the
        // status is judged before the body.
        assertIs<ApiException.Unauthorized>(failure(401, ApiError(APP_OUTDATED_ERROR).encode(), proto))
        assertIs<ApiException.AppOutdated>(failure(403, ApiError(APP_OUTDATED_ERROR).encode(), proto))

        val limited = assertIs<ApiException.Http>(failure(403, ApiError(ACCOUNT_LIMITED_ERROR).encode(), proto))
        assertTrue(limited.accountLimited)
        assertNull(limited.responseBody)

        // A non-protobuf body is kept as text, and no ApiError is parsed from it.
        val html = assertIs<ApiException.Http>(failure(502, "<html>down</html>".encodeToByteArray(), "text/html"))
        assertEquals(502, html.status)
        assertEquals("<html>down</html>", html.responseBody)
        assertNull(html.error)
    }

    @Test
    fun sendsBearerToApexAndSubdomainsOnly() {
        assertTrue(sendsBearerTo("api.example.com", "api.example.com"))
        assertTrue(sendsBearerTo("api.example.com", "eu.api.example.com"))
        assertTrue(sendsBearerTo("api.example.com", "EU.Api.Example.COM"))
        // Subdomains must be dot-separated, and case is ignored: a host that only ends with the
        // same letters gets no bearer, and neither does the parent domain.
        assertFalse(sendsBearerTo("api.example.com", "evilapi.example.com"))
        assertFalse(sendsBearerTo("api.example.com", "example.com"))
    }
}
