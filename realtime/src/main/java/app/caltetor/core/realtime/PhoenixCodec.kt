package app.caltetor.core.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Codec for Phoenix Channels v2 over both wire formats:
 *
 *  - Binary  `[0x00, joinSize, refSize, topicSize, eventSize, join_ref, ref, topic, event, data]`.
 *  - Text    `[join_ref, ref, topic, event, payload]` as JSON.
 *
 * The codec is pure (no I/O, no threading).
 */
internal object PhoenixCodec {

    /**
     * Encode a client -> server push. Binary header sizes are single unsigned bytes, so every field
     * must be under 256 bytes.
     */
    fun encodePush(joinRef: String, ref: String, topic: String, event: String, data: ByteArray): ByteArray {
        val jr = joinRef.encodeToByteArray()
        val rf = ref.encodeToByteArray()
        val tp = topic.encodeToByteArray()
        val ev = event.encodeToByteArray()
        // Each length travels in one header byte, so a field of 256 bytes or more would wrap in
        // toByte() and the length would disagree with the bytes. This rejects such fields with
        // IllegalArgumentException instead.
        requireShort(jr, rf, tp, ev)
        // For example, joinRef "1", ref "2", topic "room:a" and event "msg" give the header [0, 1,
        // 1, 6, 3], followed by 11 string bytes and then data.
        val header = byteArrayOf(KIND_PUSH.toByte(), jr.size.toByte(), rf.size.toByte(), tp.size.toByte(), ev.size.toByte())
        return header + jr + rf + tp + ev + data
    }

    /**
     * Encode a server push: `join_ref` set, no `ref`, three per-field byte lengths
     * `[joinSize, topicSize, eventSize]` after the kind byte.
     *
     * Lets a test peer frame a push the way the server does, so [decode] can be checked against it.
     */
    fun encodeServerPush(joinRef: String, topic: String, event: String, data: ByteArray): ByteArray {
        val jr = joinRef.encodeToByteArray()
        val tp = topic.encodeToByteArray()
        val ev = event.encodeToByteArray()
        requireShort(jr, tp, ev)
        // The header here is only four bytes, with no ref length, so it is not the same as the
        // client push layout.
        val header = byteArrayOf(KIND_PUSH.toByte(), jr.size.toByte(), tp.size.toByte(), ev.size.toByte())
        return header + jr + tp + ev + data
    }

    /**
     * Encode a server reply (REPLY frame): the kind byte, a four-byte header
     * `[joinSize, refSize, topicSize, statusSize]`, then `join_ref`, `ref`, `topic`, `status`
     * (e.g. `ok`/`error`), then `data`.
     *
     * Like [encodeServerPush] this lets a test peer frame a reply so the client's [decode] can be
     * checked against it.
     */
    fun encodeReply(joinRef: String, ref: String, topic: String, status: String, data: ByteArray): ByteArray {
        val jr = joinRef.encodeToByteArray()
        val rf = ref.encodeToByteArray()
        val tp = topic.encodeToByteArray()
        val st = status.encodeToByteArray()
        requireShort(jr, rf, tp, st)
        val header = byteArrayOf(KIND_REPLY.toByte(), jr.size.toByte(), rf.size.toByte(), tp.size.toByte(), st.size.toByte())
        return header + jr + rf + tp + st + data
    }

    /**
     * Decode an *outbound* (client -> server) binary frame. Returns null when the frame is not a
     * push or is truncated.
     */
    fun decodeClientPush(bytes: ByteArray): ClientPush? {
        if (bytes.size < 5 || bytes[0].toInt() != KIND_PUSH) return null
        val sizes = (1..4).map { unsigned(bytes, it) }
        // Checks that all four strings fit before any slicing, so a truncated frame returns null
        // rather than throwing. For example, sizes [1, 1, 6, 3] need at least 16 bytes.
        if (5 + sizes.sum() > bytes.size) return null
        var off = 5
        // The map walks the sizes in order and moves off forward as a side effect. Afterwards off
        // points at the start of data.
        val parts = sizes.map { size -> val s = bytes.decodeToString(off, off + size); off += size; s }
        return ClientPush(
            joinRef = parts[0],
            ref = parts[1],
            topic = parts[2],
            event = parts[3],
            data = bytes.copyOfRange(off, bytes.size),
        )
    }

    /** Decode one inbound binary frame, or null when it carries no usable information. */
    fun decode(bytes: ByteArray): Inbound? {
        if (bytes.isEmpty()) return null
        return when (unsigned(bytes, 0)) {
            KIND_PUSH -> {
                if (bytes.size < 4) return null
                val jrSize = unsigned(bytes, 1)
                val topicSize = unsigned(bytes, 2)
                val eventSize = unsigned(bytes, 3)
                var off = 4
                // Sizes are checked against the frame length before decoding, so a frame whose
                // header claims more bytes than it has returns null.
                if (off + jrSize + topicSize + eventSize > bytes.size) return null
                off += jrSize // join_ref is skipped.
                val topic = bytes.decodeToString(off, off + topicSize); off += topicSize
                val event = bytes.decodeToString(off, off + eventSize); off += eventSize
                Inbound.Push(topic, event, bytes.copyOfRange(off, bytes.size))
            }
            // A broadcast carries no join_ref, so its header has only two length bytes after the
            // kind byte.
            KIND_BROADCAST -> {
                if (bytes.size < 3) return null
                val topicSize = unsigned(bytes, 1)
                val eventSize = unsigned(bytes, 2)
                var off = 3
                if (off + topicSize + eventSize > bytes.size) return null
                val topic = bytes.decodeToString(off, off + topicSize); off += topicSize
                val event = bytes.decodeToString(off, off + eventSize); off += eventSize
                Inbound.Push(topic, event, bytes.copyOfRange(off, bytes.size))
            }
            KIND_REPLY -> {
                if (bytes.size < 5) return null
                val jrSize = unsigned(bytes, 1)
                val refSize = unsigned(bytes, 2)
                val topicSize = unsigned(bytes, 3)
                val statusSize = unsigned(bytes, 4)
                var off = 5
                if (off + jrSize + refSize + topicSize + statusSize > bytes.size) return null
                off += jrSize // join_ref is skipped; replies are keyed on `ref`.
                val ref = bytes.decodeToString(off, off + refSize); off += refSize
                val topic = bytes.decodeToString(off, off + topicSize); off += topicSize
                val status = bytes.decodeToString(off, off + statusSize); off += statusSize
                Inbound.Reply(ref, topic, status, bytes.copyOfRange(off, bytes.size))
            }
            else -> null
        }
    }

    fun encodeText(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonElement): String =
        buildJsonArray {
            // A missing joinRef or ref is written as JSON null, which keeps the array at five
            // positions.
            add(joinRef?.let { JsonPrimitive(it) } ?: JsonNull)
            add(ref?.let { JsonPrimitive(it) } ?: JsonNull)
            add(JsonPrimitive(topic))
            add(JsonPrimitive(event))
            add(payload)
        }.toString()

    fun decodeText(text: String): TextMessage? {
        // Malformed JSON or a non-array top level returns null instead of throwing.
        val array = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return null
        // Extra trailing elements beyond the fifth are ignored.
        if (array.size < 5) return null
        // jsonPrimitive throws when topic or event is an array or object. runCatching turns that
        // into null.
        return runCatching {
            TextMessage(
                joinRef = (array[0] as? JsonPrimitive)?.contentOrNull,
                ref = (array[1] as? JsonPrimitive)?.contentOrNull,
                topic = array[2].jsonPrimitive.content,
                event = array[3].jsonPrimitive.content,
                payload = array[4],
            )
        }.getOrNull()
    }

    /**
     * Unlike decodeText, this throws on malformed input.
     */
    fun parseJson(text: String): JsonElement = json.parseToJsonElement(text)

    private fun requireShort(vararg parts: ByteArray) {
        require(parts.all { it.size < 256 }) { "Phoenix binary frames carry strings under 256 bytes" }
    }

    /**
     * The mask keeps lengths 128–255 positive, because Kotlin bytes are signed.
     */
    private fun unsigned(bytes: ByteArray, i: Int): Int = bytes[i].toInt() and 0xFF

    private const val KIND_PUSH = 0x00
    private const val KIND_REPLY = 0x01
    private const val KIND_BROADCAST = 0x02

    /**
     * isLenient also accepts relaxed JSON such as unquoted strings.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    sealed interface Inbound {
        class Push(val topic: String, val event: String, val data: ByteArray) : Inbound
        class Reply(val ref: String, val topic: String, val status: String, val data: ByteArray) : Inbound
    }

    class ClientPush(val joinRef: String, val ref: String, val topic: String, val event: String, val data: ByteArray)

    class TextMessage(
        val joinRef: String?,
        val ref: String?,
        val topic: String,
        val event: String,
        val payload: JsonElement,
    ) {
        /** The `status` field of an object payload, or null. */
        val replyStatus: String? get() = ((payload as? JsonObject)?.get("status") as? JsonPrimitive)?.contentOrNull
        /**
         * Null when the payload is not an object or has no `response` key.
         */
        val replyResponse: JsonElement? get() = (payload as? JsonObject)?.get("response")
    }
}
