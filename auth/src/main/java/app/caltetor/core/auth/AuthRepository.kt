package app.caltetor.core.auth

import app.caltetor.core.network.ApiException
import app.caltetor.core.network.BearerTokenSource
import io.ktor.client.plugins.auth.providers.BearerTokens
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the session: restore on launch, log in / out, and act as the Ktor bearer
 * token source.
 */
class AuthRepository internal constructor(
    private val api: AuthApi,
    private val store: SecureStore,
    /** Client tag sent with sign-in requests; null leaves it untagged. */
    private val client: String? = null,
) : BearerTokenSource {

    private val _state = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** True when the account type is "limited". */
    private val _accountLimited = MutableStateFlow(false)
    val accountLimited: StateFlow<Boolean> = _accountLimited.asStateFlow()

    /** Raised by [markAppOutdated]; never cleared here. */
    private val _appOutdated = MutableStateFlow(false)
    val appOutdated: StateFlow<Boolean> = _appOutdated.asStateFlow()

    fun markAppOutdated() {
        _appOutdated.value = true
    }

    /**
     * Required club profile fields the signed-in user hasn't filled in, as
     * reported by [me] and every login response. Never persisted.
     */
    private val _clubProfileMissing = MutableStateFlow<List<String>>(emptyList())
    val clubProfileMissing: StateFlow<List<String>> = _clubProfileMissing.asStateFlow()

    /** Runs before [logout] clears the tokens; time-boxed and best effort. */
    var beforeLogout: (suspend () -> Unit)? = null

    /** Wipes persisted local data when the install is wiped; failures are logged and ignored. */
    var wipeLocalData: (suspend () -> Unit)? = null

    /** Tells token holders the session tokens were replaced or cleared. */
    internal var tokensReplaced: (() -> Unit)? = null

    private val LOGOUT_COURTESY_MS = 3_000L

    private val refreshMutex = Mutex()

    private var lastRefreshAt: TimeMark? = null

    /** Startup pass from the secure store, no network hop; retries while the store is unavailable. */
    suspend fun restore() {
        // Loops every 2 s for as long as the store stays unavailable; any other exception escapes
        // to the caller.
        while (true) {
            try {
                restoreFromStore()
                return
            } catch (e: SecureStoreUnavailable) {
                delay(RESTORE_RETRY)
            }
        }
    }

    private suspend fun restoreFromStore() {
        val userId = store.get(SecureKeys.USER_ID)
        val refresh = store.get(SecureKeys.REFRESH_TOKEN)
        // Publish the persisted account type along with the session state.
        _accountLimited.value = store.get(SecureKeys.ACCOUNT_TYPE) == ACCOUNT_TYPE_LIMITED
        // Both user_id and refresh_token are required; a missing access token still counts as
        // signed in, because refresh can mint one.
        _state.value = if (userId != null && refresh != null) {
            AuthState.LoggedIn(userId)
        } else {
            AuthState.LoggedOut
        }
    }

    suspend fun login(email: String, password: String): UserDto =
        startSession(api.login(email, password, client))

    suspend fun requestMagicLink(email: String) {
        api.requestMagicLink(email, client)
    }

    suspend fun loginWithMagicLink(token: String): UserDto =
        startSession(api.consumeMagicLink(token, client))

    /** Exchanges a browser sign-in code with its PKCE verifier. */
    suspend fun loginWithAppCode(code: String, codeVerifier: String): UserDto {
        // Fails with IllegalArgumentException before any network call.
        require(client != null) { "a browser sign-in needs the app's client tag" }
        return startSession(api.appCode(code, codeVerifier, client))
    }

    /** The passkey ceremony: options → platform assertion → session. */
    suspend fun loginWithPasskey(authenticator: PasskeyAuthenticator): PasskeyLogin {
        val options = api.passkeyOptions(client)
        return when (val result = authenticator.authenticate(options.requestJson)) {
            is PasskeyResult.Assertion -> PasskeyLogin.SignedIn(
                startSession(api.passkeyAuthenticate(options.challengeId, result.credential, client)),
            )
            // Cancelled and NoCredential return without touching the session; only Failed throws.
            PasskeyResult.Cancelled -> PasskeyLogin.Cancelled
            PasskeyResult.NoCredential -> PasskeyLogin.NoCredential
            is PasskeyResult.Failed -> throw PasskeyException(result.message)
        }
    }

    /** Persists a fresh login and publishes the signed-in state. */
    private suspend fun startSession(response: LoginResponseDto): UserDto {
        // Tokens are persisted before tokensReplaced fires and before LoggedIn is published, so
        // observers reacting to either can read them from the store.
        store.put(SecureKeys.ACCESS_TOKEN, response.accessToken)
        store.put(SecureKeys.REFRESH_TOKEN, response.refreshToken)
        store.put(SecureKeys.USER_ID, response.user.id)
        store.put(SecureKeys.USER_EMAIL, response.user.email)
        // The Matrix recovery key only comes with some logins; keep it when present.
        response.matrixRecoveryKey?.let { store.put(SecureKeys.MATRIX_RECOVERY_KEY, it) }
        storeAccountType(response.user)
        tokensReplaced?.invoke()
        _clubProfileMissing.value = response.user.clubProfileMissing
        _state.value = AuthState.LoggedIn(response.user.id)
        return response.user
    }

    suspend fun me(): UserDto {
        // This updates only the missing-field list; the account type is persisted by
        // refreshAccountType.
        val user = api.me()
        _clubProfileMissing.value = user.clubProfileMissing
        return user
    }

    /** Re-reads the signed-in account from the server and persists its type. */
    suspend fun refreshAccountType(): UserDto = me().also { storeAccountType(it) }

    /**
     * Marks this install as a limited account and persists it, so the next
     * cold start knows without a network round trip. No-op when logged out.
     */
    suspend fun markAccountLimited() {
        // While logged out, nothing is persisted and the flag stays false.
        if (_state.value !is AuthState.LoggedIn) return
        store.put(SecureKeys.ACCOUNT_TYPE, ACCOUNT_TYPE_LIMITED)
        _accountLimited.value = true
    }

    private suspend fun storeAccountType(user: UserDto) {
        // A missing account type leaves both the stored value and the flag unchanged.
        val type = user.accountType ?: return
        store.put(SecureKeys.ACCOUNT_TYPE, type)
        _accountLimited.value = type == ACCOUNT_TYPE_LIMITED
    }

    /**
     * Matrix credentials from the server's token mint, using a stable
     * per-install device id. Null when the server answers 412.
     */
    suspend fun matrixCredentials(): MatrixCredentials? {
        // Generated once and persisted before the token request, so a retry reuses the same id.
        // clearSession removes it, so the next session gets a new one.
        val deviceId = store.get(SecureKeys.MATRIX_DEVICE_ID)
            ?: newDeviceId().also { store.put(SecureKeys.MATRIX_DEVICE_ID, it) }
        val token = try {
            api.matrixToken(deviceId)
        } catch (http: ApiException.Http) {
            // Only 412 becomes null; every other status is rethrown to the caller.
            if (http.status == 412) return null
            throw http
        }
        store.put(SecureKeys.MATRIX_ACCESS_TOKEN, token.accessToken)
        val recoveryKey = store.get(SecureKeys.MATRIX_RECOVERY_KEY)
        // The returned deviceId is the server's value, not the local id. recoveryKey is null when
        // no login supplied one.
        return MatrixCredentials(
            homeserverUrl = token.homeserverUrl,
            matrixUserId = token.matrixUserId,
            accessToken = token.accessToken,
            deviceId = token.deviceId,
            recoveryKeyBase64 = recoveryKey,
        )
    }

    /**
     * Resolves the 1:1 room with [otherUserId]. Server refusals map to
     * [DirectRoomResult] outcomes; any other failure reads as offline.
     */
    suspend fun directRoom(otherUserId: String): DirectRoomResult {
        return try {
            DirectRoomResult.Room(api.matrixDm(otherUserId))
        } catch (http: ApiException.Http) {
            // The Http catch must stay ahead of the catch-all, or every refusal would read as
            // offline.
            when {
                http.status == 409 -> DirectRoomResult.RecipientNotReady
                http.status == 403 && http.error?.code == "own_guardian_required" ->
                    DirectRoomResult.GuardianRequired(isYou = true)
                http.status == 403 && http.error?.code == "guardian_required" ->
                    DirectRoomResult.GuardianRequired(isYou = false)
                else ->
                    DirectRoomResult.Failed("Couldn't open the conversation (error ${http.status}).")
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            DirectRoomResult.Failed("You appear to be offline.")
        }
    }

    /** Guardian data for [roomId], or null when the lookup fails. */
    suspend fun roomGuardians(roomId: String): RoomGuardiansDto? =
        try {
            api.roomGuardians(roomId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            null
        }

    /** "caltetor" followed by 16 random hex chars. */
    private fun newDeviceId(): String {
        val bytes = Random.nextBytes(8)
        // Masking with 0xff turns a signed byte like -1 into "ff" rather than "-1", and padStart
        // makes 10 into "0a". 8 bytes give 16 chars.
        return "caltetor" + bytes.joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }
    }

    /** Best-effort server logout, then clear local session state. */
    suspend fun logout() {
        // Read before teardown, because wipeInstall removes it. Each step gets up to 3 s, so
        // sign-out waits at most about 6 s before the wipe.
        val refresh = store.get(SecureKeys.REFRESH_TOKEN)
        // Both teardown calls are time-boxed so a stalled call can't block sign-out.
        withTimeoutOrNull(LOGOUT_COURTESY_MS) { runCatching { beforeLogout?.invoke() } }
        withTimeoutOrNull(LOGOUT_COURTESY_MS) { runCatching { api.logout(refresh) } }
        wipeInstall()
    }

    /**
     * Deletes the account. No response body means it is gone and the local
     * install is wiped; a body means the account was kept (demoted) for the
     * listed clubs. Errors map to outcomes without touching local state.
     */
    suspend fun deleteAccount(
        password: String? = null,
        emailConfirmation: String? = null,
    ): DeleteAccountResult {
        val outcome = try {
            api.deleteAccount(DeleteAccountRequestDto(password, emailConfirmation))
        } catch (http: ApiException.Http) {
            return when (http.status) {
                400, 422 -> DeleteAccountResult.InvalidConfirmation
                429 -> DeleteAccountResult.TooManyAttempts
                else -> DeleteAccountResult.Failed(http.status)
            }
        } catch (unauthorized: ApiException.Unauthorized) {
            return DeleteAccountResult.Failed(401)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return DeleteAccountResult.Offline
        }
        // A null body means the account is gone, so the install is wiped. A body leaves the local
        // session untouched.
        return if (outcome != null) {
            DeleteAccountResult.Demoted(outcome.clubs)
        } else {
            wipeInstall()
            DeleteAccountResult.Deleted
        }
    }

    /**
     * Queues a data export for the signed-in account. Errors map to outcomes
     * without touching local state.
     */
    suspend fun requestDataExport(): DataExportResult {
        return try {
            val queued = api.requestDataExport()
            // A missing email becomes "" and a missing retention period becomes 7 days.
            DataExportResult.Queued(queued.email ?: "", queued.keepDays ?: 7)
        } catch (http: ApiException.Http) {
            DataExportResult.Failed(http.status)
        } catch (unauthorized: ApiException.Unauthorized) {
            DataExportResult.Failed(401)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            DataExportResult.Offline
        }
    }

    /**
     * Wipes local data, clears the secure store except the push token, then
     * ends the session.
     */
    private suspend fun wipeInstall() {
        runCatching { wipeLocalData?.invoke() }
            .onFailure { println("caltetor: local data wipe failed with $it") }
        // A failing clear is swallowed so clearSession still runs and the state still ends as
        // LoggedOut. push_token survives the clear, but clearSession removes the session keys
        // individually.
        runCatching { store.clear(keep = setOf(SecureKeys.PUSH_TOKEN)) }
        clearSession()
    }

    // ---- BearerTokenSource

    override suspend fun current(): BearerTokens? {
        val access = store.get(SecureKeys.ACCESS_TOKEN) ?: return null
        return BearerTokens(accessToken = access, refreshToken = store.get(SecureKeys.REFRESH_TOKEN))
    }

    /**
     * The mutex serialises rotations, so callers that got a 401 together trigger at most one
     * refresh; the rest wait here and then read the rotated tokens.
     */
    override suspend fun refresh(): BearerTokens? = refreshMutex.withLock {
        // Re-read inside the lock: a concurrent caller may have just rotated,
        // and this caller's 401'd access token no longer matches storage.
        val currentRefresh = store.get(SecureKeys.REFRESH_TOKEN) ?: run {
            // With no stored refresh token the session cannot be recovered, so the local session
            // is cleared and callers get null.
            clearSession()
            return@withLock null
        }
        // Within 10 s of a successful rotation this returns the stored tokens without a network
        // call. The mark is only set on success, so a failed refresh never opens this window.
        if (lastRefreshAt?.elapsedNow()?.let { it < RECENT_REFRESH } == true) {
            // Refreshed moments ago: hand back the stored tokens instead of
            // rotating again.
            return@withLock current()
        }
        refreshWith(currentRefresh)?.also { lastRefreshAt = TimeSource.Monotonic.markNow() }
    }

    private suspend fun refreshWith(refreshToken: String): BearerTokens? =
        try {
            val rotated = api.refresh(refreshToken)
            store.put(SecureKeys.ACCESS_TOKEN, rotated.accessToken)
            store.put(SecureKeys.REFRESH_TOKEN, rotated.refreshToken)
            BearerTokens(rotated.accessToken, rotated.refreshToken)
        } catch (e: ApiException.Unauthorized) {
            wipeInstall()
            null
        } catch (http: ApiException.Http) {
            // A 5xx says nothing about the credential, so it propagates;
            // other statuses end the session.
            if (http.status >= 500) throw http else {
                wipeInstall()
                null
            }
        }

    private suspend fun clearSession() {
        // Reset so the first refresh after the next sign-in is not short-circuited by the previous
        // session's timestamp.
        lastRefreshAt = null
        store.remove(SecureKeys.ACCESS_TOKEN)
        store.remove(SecureKeys.REFRESH_TOKEN)
        store.remove(SecureKeys.USER_ID)
        store.remove(SecureKeys.USER_EMAIL)
        store.remove(SecureKeys.MATRIX_RECOVERY_KEY)
        store.remove(SecureKeys.MATRIX_ACCESS_TOKEN)
        store.remove(SecureKeys.MATRIX_DEVICE_ID)
        store.remove(SecureKeys.ACCOUNT_TYPE)
        // Fired after the keys are removed, so token holders that re-read the store find nothing.
        tokensReplaced?.invoke()
        _accountLimited.value = false
        _clubProfileMissing.value = emptyList()
        _state.value = AuthState.LoggedOut
    }

    private companion object {
        val RECENT_REFRESH = 10.seconds
        val RESTORE_RETRY = 2.seconds
    }
}
