package app.caltetor.core.network

import app.caltetor.proto.v1.api.ApiError

/**
 * Typed representation of an API failure.
 */
sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered `401`. */
    class Unauthorized : ApiException("unauthorized")

    /** Server rejected an out-of-date client; the app must be updated before retrying. */
    class AppOutdated : ApiException("app outdated")

    /**
     * A non-2xx response. The body is only captured when the server returned a non-protobuf body
     * (for example an unexpected HTML error page); protobuf error bodies are represented by [error].
     */
    class Http(val status: Int, val responseBody: String?, val error: ApiError? = null) : ApiException("HTTP $status") {
        /** True for a `403` whose error code is [ACCOUNT_LIMITED_ERROR]. */
        val accountLimited: Boolean get() = status == 403 && error?.code == ACCOUNT_LIMITED_ERROR
    }

    /** Network/transport failure before a response was received (offline, timeout). */
    class Network(cause: Throwable) : ApiException("network error", cause)
}
