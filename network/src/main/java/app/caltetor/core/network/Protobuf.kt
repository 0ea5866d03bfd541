/*
 * Ktor helpers for protobuf calls: protobufBody marks a request as both sending and accepting
 * protobuf and attaches the encoded message, and protobufOrThrow returns a response's raw bytes
 * only after throwOnFailure has passed.
 */
package app.caltetor.core.network

import com.squareup.wire.Message
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.contentType

fun HttpRequestBuilder.acceptProtobuf() {
    accept(ProtobufContentType)
}

fun HttpRequestBuilder.protobufBody(message: Message<*, *>) {
    // Asking for protobuf back lets error bodies be decoded by apiError.
    acceptProtobuf()
    contentType(ProtobufContentType)
    setBody(message.encode())
}

/**
 * Throws the normal API exception for any non-2xx response, then returns the exact response bytes.
 * The caller owns the [Message] type and can use the generated adapter's `ADAPTER.decode(...)`.
 */
suspend fun HttpResponse.protobufOrThrow(): ByteArray {
    // Checks the status first, so error bodies are never returned as payload bytes.
    throwOnFailure()
    // The whole body is read into memory; decoding it is left to the caller's adapter.
    return readRawBytes()
}
