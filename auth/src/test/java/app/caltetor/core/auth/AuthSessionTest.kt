/*
 * Drives AuthSession's repository end to end, against StubServer or, where a test needs exact
 * control of statuses, timing or the Authorization header, against a Ktor MockEngine. Each test
 * builds a session over a SecureStore, usually the in-memory MapStore, and signs in by password,
 * magic link, browser code or passkey. It then checks the repository's state flows, the keys left
 * in the store and what the server reports about tokens. A relaunch is modelled by building a
 * second session over the same store and calling restore before anything else.
 */
package app.caltetor.core.auth

import app.caltetor.core.network.ApiException
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.ClientVersion
import app.caltetor.proto.v1.RefreshResponse
import app.caltetor.proto.v1.User
import app.caltetor.stubs.StandInPasskeyAuthenticator
import app.caltetor.stubs.StubServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.http.parameters
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Before
import org.junit.Test

/** In-memory [SecureStore]. */
open class MapStore(val map: MutableMap<String, String> = mutableMapOf()) : SecureStore {
    /**
     * Reads and writes go straight to the backing map, so a test can seed keys through the
     * constructor and inspect map afterwards.
     */
    override suspend fun get(key: String): String? = map[key]
    override suspend fun put(key: String, value: String) { map[key] = value }
    override suspend fun remove(key: String) { map.remove(key) }
    /**
     * retainAll keeps only the listed keys: with push_token and refresh_token stored and keep =
     * {push_token}, only push_token is left, which the logout and deletion tests check.
     */
    override suspend fun clear(keep: Set<String>) { map.keys.retainAll(keep) }
}

class AuthSessionTest {
    /**
     * JUnit 4 makes a new test instance per test method, so each test gets its own server, started
     * in start and stopped in stop.
     */
    private val server = StubServer()

    @Before fun start() { server.start() }

    @After fun stop() = server.stop()

    /**
     * The client tag defaults to "desktop" because loginWithAppCode refuses a session without one.
     * Version 1.0 is accepted by the server, unlike the 0.9 / protocol 2 session in
     * accountLimitedAndAppOutdated.
     */
    private fun session(store: SecureStore = MapStore(), client: String? = "desktop", version: ClientVersion = ClientVersion("1.0")) =
        AuthSession(CaltetorApiConfig(server.baseUrl), store, client = client, clientVersion = version)

    /**
     * Returns the session rather than the user so tests can read its store as well as its
     * repository.
     */
    private suspend fun signedIn(email: String, password: String) = session().also { it.repository.login(email, password) }

    /**
     * Requests a link, reads the last mail the server sent to that address and signs in with the
     * token found in it; the !! fails the test if the mail holds no recognisable link.
     */
    private suspend fun viaMagicLink(email: String) = session().also {
        it.repository.requestMagicLink(email)
        it.repository.loginWithMagicLink(MagicLink.tokenFrom(server.lastMail(email))!!)
    }

    /**
     * Ignores the request JSON and always returns the given result, which reaches each non-success
     * branch of loginWithPasskey.
     */
    private fun answering(result: PasskeyResult) = object : PasskeyAuthenticator {
        override suspend fun authenticate(requestJson: String) = result
    }

    @Test
    fun passwordSignInPersistsTokensAndUser() = runBlocking<Unit> {
        val s = signedIn("ada@example.com", "rowing-ada")
        assertEquals(AuthState.LoggedIn("u1"), s.repository.state.value)
        // The stored access token must map back to u1 on the server, so the session kept the token
        // it was issued.
        assertEquals("u1", server.userOf(s.store.get("access_token")))
        assertEquals("ada@example.com", s.store.get("user_email"))
        // The missing club profile fields come from the login response, not from a separate call.
        assertEquals(listOf("emergency_contact"), s.repository.clubProfileMissing.value)
        // A wrong password on a fresh session throws Unauthorized.
        assertFailsWith<ApiException.Unauthorized> { session().repository.login("ada@example.com", "wrong") }
    }

    @Test
    fun magicLinkSignsInOnce() = runBlocking<Unit> {
        val s = viaMagicLink("eve@example.com")
        assertEquals(AuthState.LoggedIn("u5"), s.repository.state.value)
        val token = MagicLink.tokenFrom(server.lastMail("eve@example.com"))!!
        // The same token from a second session is refused, so a magic link signs in only once.
        assertFailsWith<ApiException.Unauthorized> { session().repository.loginWithMagicLink(token) }
    }

    @Test
    fun magicLinkUrlForms() {
        // Accepted: the web path ending in the token, with at most one trailing slash, and the app
        // scheme with a non-empty token parameter. Any extra path segment, another path, an empty
        // token or another host gives null.
        assertEquals("t1", MagicLink.tokenFrom("https://app.example.com/users/magic-login/t1"))
        assertEquals("t1", MagicLink.tokenFrom("https://app.example.com/users/magic-login/t1/"))
        assertEquals("t1", MagicLink.tokenFrom("caltetor://magic-login?token=t1"))
        assertNull(MagicLink.tokenFrom("https://app.example.com/users/magic-login/t1/more"))
        assertNull(MagicLink.tokenFrom("https://app.example.com/other/t1"))
        assertNull(MagicLink.tokenFrom("caltetor://magic-login?token="))
        assertNull(MagicLink.tokenFrom("caltetor://elsewhere?token=t1"))
    }

    @Test
    fun browserCodeNeedsItsVerifierAndAClientTag() = runBlocking<Unit> {
        // 54 characters, inside the 43 to 128 that PKCE (RFC 7636) allows; the challenge is the
        // S256 form, the unpadded base64url of the SHA-256 digest, 43 characters long.
        val verifier = "verifier-".repeat(6)
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray()))
        // Posts the credentials and challenge to /app-login as the browser would and returns the
        // body as the code; it is called anew for each attempt below.
        suspend fun code() = HttpClient().submitForm(
            "${server.baseUrl}/app-login",
            parameters {
                append("email", "ben@example.com")
                append("password", "rowing-ben")
                append("code_challenge", challenge)
            },
        ).bodyAsText()
        // Without a client tag the call throws IllegalArgumentException even though the verifier
        // is right.
        assertFailsWith<IllegalArgumentException> { session(client = null).repository.loginWithAppCode(code(), verifier) }
        // A verifier whose hash does not match the challenge is refused by the server.
        assertFailsWith<ApiException.Unauthorized> { session().repository.loginWithAppCode(code(), "other-verifier") }
        assertEquals("u2", session().repository.loginWithAppCode(code(), verifier).id)
    }

    @Test
    fun passkeySignInAndItsOtherOutcomes() = runBlocking<Unit> {
        val s = session()
        val signedIn = assertIs<PasskeyLogin.SignedIn>(s.repository.loginWithPasskey(StandInPasskeyAuthenticator()))
        assertEquals("u1", signedIn.user.id)
        assertEquals(PasskeyLogin.Cancelled, s.repository.loginWithPasskey(answering(PasskeyResult.Cancelled)))
        assertEquals(PasskeyLogin.NoCredential, s.repository.loginWithPasskey(answering(PasskeyResult.NoCredential)))
        // Cancelled and NoCredential come back as results and leave the earlier sign-in in place;
        // only Failed throws.
        assertEquals(AuthState.LoggedIn("u1"), s.repository.state.value)
        assertFailsWith<PasskeyException> { s.repository.loginWithPasskey(answering(PasskeyResult.Failed("no"))) }
    }

    @Test
    fun sessionRestoresRefreshesAndLogsOut() = runBlocking<Unit> {
        val store = MapStore()
        session(store).repository.login("ada@example.com", "rowing-ada")
        // Written after login so that logout can be shown to keep it.
        store.put("push_token", "push-1")
        val relaunched = session(store)
        relaunched.repository.restore()
        assertEquals(AuthState.LoggedIn("u1"), relaunched.repository.state.value)

        val oldRefresh = store.get("refresh_token")
        // The server knows no such token, so me() gets a 401, refreshes and retries; the refresh
        // token is rotated along the way.
        store.put("access_token", "expired")
        assertEquals("u1", relaunched.repository.me().id)
        assertNotEquals(oldRefresh, store.get("refresh_token"))

        val access = store.get("access_token")
        relaunched.repository.logout()
        // The old access token no longer maps to any user, so logout ended the session on the
        // server too.
        assertNull(server.userOf(access))
        assertEquals(AuthState.LoggedOut, relaunched.repository.state.value)
        assertEquals(mapOf("push_token" to "push-1"), store.map)
    }

    @Test
    fun refreshKeepsTheSessionOnServerErrorsAndEndsItOnRefusal() = runBlocking<Unit> {
        // The store already holds a user and both tokens, as if signed in on an earlier launch.
        val store = MapStore(mutableMapOf("user_id" to "u1", "refresh_token" to "r1", "access_token" to "a1"))
        // The engine reads status on every request, so reassigning it switches the next reply.
        var status = HttpStatusCode.ServiceUnavailable
        val s = AuthSession(
            CaltetorApiConfig("https://api.example.com"), store, clientVersion = ClientVersion("1.0"),
            engine = MockEngine { respond(ByteArray(0), status) },
        )
        s.repository.restore()
        // A 503 on refresh throws Http and keeps the session; only the 401 below ends it,
        // returning null and removing the refresh token.
        assertFailsWith<ApiException.Http> { s.repository.refresh() }
        assertEquals(AuthState.LoggedIn("u1"), s.repository.state.value)
        status = HttpStatusCode.Unauthorized
        assertNull(s.repository.refresh())
        assertEquals(AuthState.LoggedOut, s.repository.state.value)
        assertNull(store.get("refresh_token"))
    }

    @Test
    fun concurrentUnauthorizedCallsRefreshOnce() = runBlocking<Unit> {
        val store = MapStore(mutableMapOf("user_id" to "u1", "refresh_token" to "r1", "access_token" to "a1"))
        var refreshes = 0
        var unauthorized = 0
        // Refresh requests are counted and take 50 ms, answering ("a1", "r1") for the first;
        // requests carrying Bearer a1 get u1; everything else gets a 401 after 100 ms, then 200
        // ms.
        val engine = MockEngine { request ->
            when {
                request.url.encodedPath.endsWith("/refresh") -> {
                    refreshes++
                    delay(50)
                    respond(RefreshResponse("a$refreshes", "r$refreshes").encode(), HttpStatusCode.OK)
                }
                request.headers[HttpHeaders.Authorization] == "Bearer a1" -> respond(User(id = "u1").encode(), HttpStatusCode.OK)
                else -> {
                    // The 401s arrive one after another, the later ones after the first refresh.
                    delay(100L * ++unauthorized)
                    respond(ByteArray(0), HttpStatusCode.Unauthorized, headersOf(HttpHeaders.WWWAuthenticate, "Bearer"))
                }
            }
        }
        val s = AuthSession(CaltetorApiConfig("https://api.example.com"), store, clientVersion = ClientVersion("1.0"), engine = engine)
        store.put("access_token", "expired")
        // The client's 401s and another token holder (a socket) refreshing at the same time.
        val calls = List(2) { async { s.repository.me().id } } + List(2) { async { s.repository.refresh()?.accessToken } }
        assertEquals(listOf("u1", "u1", "a1", "a1"), calls.awaitAll())
        assertEquals(1, refreshes)
    }

    @Test
    fun restoreRetriesWhileTheStoreIsUnavailable() = runTest {
        // The first two get calls throw SecureStoreUnavailable and later ones read the map;
        // runTest skips any delay the retries wait out.
        var locked = 2
        val store = object : MapStore(mutableMapOf("user_id" to "u1", "refresh_token" to "r1")) {
            override suspend fun get(key: String) = if (locked-- > 0) throw SecureStoreUnavailable() else super.get(key)
        }
        val s = AuthSession(CaltetorApiConfig("https://api.example.com"), store, clientVersion = ClientVersion("1.0"))
        s.repository.restore()
        assertEquals(AuthState.LoggedIn("u1"), s.repository.state.value)
    }

    @Test
    fun accountLimitedAndAppOutdated() = runBlocking<Unit> {
        val store = MapStore()
        session(store).repository.login("ben@example.com", "rowing-ben")
        // Removed so the relaunched session starts without knowing the account is limited, and
        // accountLimited reads false.
        store.remove("account_type")
        val relaunched = session(store)
        relaunched.repository.restore()
        assertFalse(relaunched.repository.accountLimited.value)
        // The server refuses this account's messaging credentials with an Http error flagged
        // accountLimited; the repository then sets its flow and writes "limited" back to the
        // store.
        val refused = assertFailsWith<ApiException.Http> { relaunched.repository.matrixCredentials() }
        assertTrue(refused.accountLimited)
        assertTrue(relaunched.repository.accountLimited.value)
        assertEquals("limited", store.get("account_type"))
        assertEquals("limited", relaunched.repository.refreshAccountType().accountType)

        val outdated = session(version = ClientVersion("0.9", protocol = 2))
        // The server refuses this client version, so login throws AppOutdated and the appOutdated
        // flow stays true afterwards.
        assertFailsWith<ApiException.AppOutdated> { outdated.repository.login("ben@example.com", "rowing-ben") }
        assertTrue(outdated.repository.appOutdated.value)
    }

    @Test
    fun messagingCredentialsRoomsAndGuardians() = runBlocking<Unit> {
        val ada = signedIn("ada@example.com", "rowing-ada").repository
        val credentials = ada.matrixCredentials()!!
        // A second fetch returns the same device id, so credentials are stable across calls.
        assertEquals(credentials.deviceId, ada.matrixCredentials()!!.deviceId)
        assertEquals("QWFtZ8FpkhBdu9Wmjxojw7L7", credentials.recoveryKeyBase64)
        // u3 is not ready yet; u4 needs a guardian, and the same rule seen from another account
        // toward u1 reports isYou = true.
        assertEquals(DirectRoomResult.RecipientNotReady, ada.directRoom("u3"))
        assertEquals(DirectRoomResult.GuardianRequired(isYou = false), ada.directRoom("u4"))
        assertEquals(DirectRoomResult.GuardianRequired(isYou = true), signedIn("drew@example.com", "rowing-drew").repository.directRoom("u1"))

        // After this sign-in fetches its credentials, the same request for u3 returns a room.
        signedIn("cleo@example.com", "rowing-cleo").repository.matrixCredentials()
        val room = assertIs<DirectRoomResult.Room>(ada.directRoom("u3")).roomId
        val guardians = ada.roomGuardians(room)!!
        assertEquals(listOf(RoomGuardianDto("Ben Baker", "Cleo", "@u2:127.0.0.1")), guardians.guardians)
        // A magic-link account gets null credentials rather than an error.
        assertNull(viaMagicLink("eve@example.com").repository.matrixCredentials())
    }

    @Test
    fun dataExportOutcomes() = runBlocking<Unit> {
        val ada = signedIn("ada@example.com", "rowing-ada").repository
        assertEquals(DataExportResult.Queued("ada@example.com", 14), ada.requestDataExport())
        // A signed-out session gets Failed carrying the HTTP status 401.
        assertEquals(DataExportResult.Failed(401), session().repository.requestDataExport())
        // Nothing answers on port 1 of the loopback address, so the request cannot connect and the
        // repository reports Offline.
        val offline = AuthSession(CaltetorApiConfig("http://127.0.0.1:1"), MapStore(), clientVersion = ClientVersion("1.0"))
        assertEquals(DataExportResult.Offline, offline.repository.requestDataExport())
    }

    @Test
    fun accountDeletionOutcomes() = runBlocking<Unit> {
        val ada = signedIn("ada@example.com", "rowing-ada").repository
        // A wrong password is InvalidConfirmation; the right one returns Demoted with the club
        // names instead of deleting, and the session stays signed in.
        assertEquals(DeleteAccountResult.InvalidConfirmation, ada.deleteAccount(password = "wrong"))
        assertEquals(DeleteAccountResult.Demoted(listOf("River Club")), ada.deleteAccount(password = "rowing-ada"))
        assertEquals(AuthState.LoggedIn("u1"), ada.state.value)

        val eve = viaMagicLink("eve@example.com").repository
        // Three wrong email confirmations are enough for the correct fourth one to be refused as
        // TooManyAttempts.
        repeat(3) { assertEquals(DeleteAccountResult.InvalidConfirmation, eve.deleteAccount(emailConfirmation = "ev@example.com")) }
        assertEquals(DeleteAccountResult.TooManyAttempts, eve.deleteAccount(emailConfirmation = "eve@example.com"))

        val cleo = signedIn("cleo@example.com", "rowing-cleo")
        cleo.store.put("push_token", "push-1")
        // A real deletion signs out, clears the store except push_token, and the account can no
        // longer log in.
        assertEquals(DeleteAccountResult.Deleted, cleo.repository.deleteAccount(password = "rowing-cleo"))
        assertEquals(AuthState.LoggedOut, cleo.repository.state.value)
        assertEquals(mapOf("push_token" to "push-1"), (cleo.store as MapStore).map)
        assertFailsWith<ApiException.Unauthorized> { session().repository.login("cleo@example.com", "rowing-cleo") }
    }
}
