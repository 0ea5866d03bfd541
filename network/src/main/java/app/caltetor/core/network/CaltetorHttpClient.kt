package app.caltetor.core.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.http.Url
import io.ktor.http.takeFrom

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/** The single, shared JSON configuration. */
val CaltetorJson: Json = Json {
    ignoreUnknownKeys = true
    // Null properties are omitted when encoding, and missing nullable fields decode as null.
    explicitNulls = false
    isLenient = true
    // A null or unknown enum value for a non-nullable property with a default decodes as that
    // default.
    coerceInputValues = true
}

/**
 * Builds the product's Ktor client: the base URL, a platform engine, version headers, optional
 * auth, response validation and optional logging.
 *
 * The engine is injectable for tests. The bearer header is sent up front only to the API's host
 * and its subdomains, as decided by [sendsBearerTo].
 */
fun createCaltetorHttpClient(
    config: CaltetorApiConfig,
    clientVersion: ClientVersion?,
    tokenSource: BearerTokenSource? = null,
    enableLogging: Boolean = false,
    onAccountLimited: (suspend () -> Unit)? = null,
    onAppOutdated: (suspend () -> Unit)? = null,
    engine: HttpClientEngine? = null,
): HttpClient {
    val apexHost = Url(config.baseUrl).host
    val configure: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        install(WebSockets)
        defaultRequest {
            url.takeFrom(config.baseUrl)
            clientVersion?.let {
                headers.append(ClientVersion.APP_VERSION_HEADER, it.appVersion)
                headers.append(ClientVersion.PROTOCOL_HEADER, it.protocol.toString())
            }
        }
        if (tokenSource != null) {
            install(Auth) {
                bearer {
                    loadTokens { tokenSource.current() }
                    refreshTokens { tokenSource.refresh() }
                    // Only the API host and its subdomains get the token pre-emptively; other
                    // hosts get it only after a 401 challenge.
                    sendWithoutRequest { request -> sendsBearerTo(apexHost, request.url.host) }
                }
            }
        }
        HttpResponseValidator {
            validateResponse { response ->
                if (response.status.value != 403) return@validateResponse
                // Only 403 bodies are inspected for an error code; all other statuses pass
                // through, since expectSuccess is false.
                when (response.apiError()?.code) {
                    APP_OUTDATED_ERROR -> {
                        onAppOutdated?.invoke()
                        // Thrown after the callback, so the caller's request fails;
                        // "account_limited" only notifies and the 403 response is returned
                        // normally.
                        throw ApiException.AppOutdated()
                    }
                    ACCOUNT_LIMITED_ERROR -> onAccountLimited?.invoke()
                    else -> Unit
                }
            }
        }
        if (enableLogging) install(Logging) { level = LogLevel.INFO }
    }
    val client = if (engine != null) HttpClient(engine, configure) else HttpClient(platformEngine(), configure)
    // Normalize raw transport failures into the transport class (API errors pass through
    // untouched); cancellation is never swallowed.
    client.plugin(HttpSend).intercept { request ->
        try {
            execute(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            throw e
        } catch (e: Throwable) {
            throw ApiException.Network(e)
        }
    }
    return client
}

/**
 * Whether the bearer header may be sent up front to [host]: the apex host itself or one of its
 * subdomains, compared case-insensitively.
 */
fun sendsBearerTo(apexHost: String, host: String): Boolean =
    host.equals(apexHost, ignoreCase = true) || host.endsWith(".$apexHost", ignoreCase = true)
