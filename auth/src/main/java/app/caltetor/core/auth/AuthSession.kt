package app.caltetor.core.auth

import app.caltetor.core.network.BearerTokenSource
import app.caltetor.core.network.ClientVersion
import app.caltetor.core.network.CaltetorApiConfig
import app.caltetor.core.network.createCaltetorHttpClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens

/**
 * The wired-up auth + networking stack: two ktor clients, [AuthApi], and [AuthRepository].
 *
 * - [repository] logs in / registers / logs out and answers "who is signed in?".
 * - [authedClient] is the client to use for any authenticated call (it sends the Bearer
 *   access token from the repository and asks it to refresh).
 */
class AuthSession(
    config: CaltetorApiConfig,
    val store: SecureStore,
    enableLogging: Boolean = false,
    client: String? = null,
    val clientVersion: ClientVersion,
    engine: HttpClientEngine? = null,
) {
    val baseUrl: String = config.baseUrl

    val repository: AuthRepository

    /**
     * Shares the same repository callbacks as the bare client, so an outdated app is reported
     * whichever client sees it.
     */
    val authedClient: HttpClient

    init {
        // Both clients call back into the repository, which is built from them.
        lateinit var repo: AuthRepository

        /**
         * Bare client without a bearer token source; it reports an outdated app to the
         * repository like the authed client does.
         */
        val bareClient: HttpClient =
            createCaltetorHttpClient(
                config,
                clientVersion,
                null,
                enableLogging,
                onAppOutdated = { repo.markAppOutdated() },
                engine = engine,
            )

        /**
         * Authed client: Bearer tokens come from and are refreshed by the repository. A limited
         * account or an outdated app is also routed into the repository.
         */
        val authed: HttpClient =
            createCaltetorHttpClient(
                config,
                clientVersion,
                object : BearerTokenSource {
                    // Resolved on each call, not at construction. A request sent before repo is
                    // assigned below throws, because the lateinit variable is still unset.
                    override suspend fun current(): BearerTokens? = repo.current()
                    override suspend fun refresh(): BearerTokens? = repo.refresh()
                },
                enableLogging,
                { repo.markAccountLimited() },
                { repo.markAppOutdated() },
                engine,
            )

        // Built only after both clients exist, because AuthApi takes both. The callbacks captured
        // repo as a variable, so from here on they reach this instance.
        repo = AuthRepository(AuthApi(bareClient, authed), store, client)
        // When the repository replaces the tokens, drop the access token cached in the bearer
        // plugin so it is not used any more.
        repo.tokensReplaced = {
            authed.authProviders
                .filterIsInstance<BearerAuthProvider>()
                .singleOrNull()
                ?.clearToken()
        }
        repository = repo
        authedClient = authed
    }
}
