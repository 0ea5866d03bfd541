package app.caltetor.core.network

import app.caltetor.proto.v1.api.ApiError
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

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

const val ACCOUNT_LIMITED_ERROR = "account_limited"
const val APP_OUTDATED_ERROR = "app_outdated"
val ProtobufContentType = ContentType("application", "x-protobuf")

/**
 * Parameters are dropped so a type such as "application/x-protobuf; charset=..." still matches; a
 * response with no content type is not protobuf.
 */
fun HttpResponse.isProtobuf(): Boolean = contentType()?.withoutParameters()?.match(ProtobufContentType) == true

/** Decodes a protobuf [ApiError] body, or null when the body is not protobuf or cannot be decoded. */
suspend fun HttpResponse.apiError(): ApiError? {
    if (!isProtobuf()) return null
    return runCatching { ApiError.ADAPTER.decode(readRawBytes()) }.getOrNull()
}

/**
 * Maps a non-2xx response onto an [ApiException]; returns normally on success.
 */
suspend fun HttpResponse.throwOnFailure() {
    if (status.isSuccess()) return
    // A 401 maps to Unauthorized before the body is read or decoded.
    if (status.value == 401) throw ApiException.Unauthorized()
    val requestError = apiError()
    // Only reached for non-2xx statuses other than 401.
    if (requestError?.code == APP_OUTDATED_ERROR) throw ApiException.AppOutdated()
    // Raw text is kept only for non-protobuf bodies; protobuf ones are carried as the decoded
    // error.
    val text = if (isProtobuf()) {
        null
    } else {
        runCatching { bodyAsText() }.getOrNull()
    }
    throw ApiException.Http(status.value, text, requestError)
}
