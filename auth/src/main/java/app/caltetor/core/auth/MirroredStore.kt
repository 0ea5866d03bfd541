package app.caltetor.core.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * A [SecureStore] decorator that keeps a copy of the values of a few keys mirrored to a
 * [SealedBlob].
 *
 * The [blob] write is deliberately **best-effort and guarded**: a failure to update the copy
 * must never prevent the primary [store] operation from succeeding. On any failure the primary
 * store is unaffected.
 *
 * @param keys the subset of [store] keys to mirror. Keys outside the set are read/written normally
 *   but never copied to the blob.
 * @param dispatcher where the blob's blocking I/O runs.
 */
class MirroredStore(
    private val store: SecureStore,
    private val keys: Set<String>,
    private val blob: SealedBlob,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : SecureStore {

    override suspend fun get(key: String): String? = store.get(key)

    override suspend fun put(key: String, value: String) {
        // The primary write comes first so that mirror() reads the new value back from store.
        store.put(key, value)
        if (key in keys) mirror()
    }

    override suspend fun remove(key: String) {
        store.remove(key)
        if (key in keys) mirror()
    }

    override suspend fun clear(keep: Set<String>) {
        store.clear(keep)
        // If this delete fails, the re-mirror below still runs.
        guarded { blob.delete() }
        if (keys.any { it in keep }) mirror() // keep the kept mirrored values restorable from the copy
    }

    private suspend fun mirror() = guarded {
        // The whole copy is rebuilt from store, and absent keys are dropped; for example, keys {a,
        // b} with only a="1" stored gives {"a":"1"}.
        val copy = keys.mapNotNull { k -> store.get(k)?.let { k to it } }.toMap()
        // An empty map deletes the blob rather than writing an empty copy.
        if (copy.isEmpty()) blob.delete() else blob.write(json.encodeToString(MAP, copy).encodeToByteArray())
    }

    /**
     * Runs [block] on [dispatcher]. Any failure other than cancellation is only logged, so the
     * mirror never fails the primary operation.
     */
    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            withContext(dispatcher) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: never let the mirror fail the primary operation.
            println("caltetor: mirror copy not updated: $e")
        }
    }

    companion object {
        private val json = Json
        private val MAP = MapSerializer(String.serializer(), String.serializer())

        /** Decode the blob's plaintext ([plain]) back into the keys present at write time. */
        fun decode(plain: ByteArray): Map<String, String> = json.decodeFromString(MAP, plain.decodeToString())
    }
}
