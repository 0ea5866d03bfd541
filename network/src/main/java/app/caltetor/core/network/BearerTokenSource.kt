package app.caltetor.core.network

import io.ktor.client.plugins.auth.providers.BearerTokens

/**
 * Source of the current bearer tokens and the ability to refresh them.
 */
interface BearerTokenSource {
    /** The current access/refresh token pair, or null when signed out. */
    suspend fun current(): BearerTokens?

    /** Obtains fresh tokens, or null when that is not possible. */
    suspend fun refresh(): BearerTokens?
}
