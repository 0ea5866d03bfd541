package app.caltetor.core.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps keys starting with [FILE_PREFIX] in encrypted files and every other key in the keychain.
 * On first use, entries from the legacy store are moved over; if that cannot be done, operations
 * fall back to the legacy store.
 */
class SplitSecureStore(
    private val keychain: KeychainItems,
    private val files: EncryptedFiles,
    private val marker: InstallMarker,
    private val legacy: LegacyStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : SecureStore {
    private val mutex = Mutex()

    /** True once the new storage is set up and migrated. */
    private var ready = false

    /** A migration that broke once is not tried again; the store stays on the legacy storage. */
    private var migrationFailed = false

    override suspend fun get(key: String): String? = op(
        onNew = { readNew(key) },
        onLegacy = { legacy.get(key) },
    )

    override suspend fun put(key: String, value: String) = op(
        onNew = { writeNew(key, value) },
        onLegacy = { legacy.put(key, value) },
    )

    override suspend fun remove(key: String) = op(
        onNew = { if (isFileKey(key)) files.remove(key) else keychain.remove(key) },
        onLegacy = { legacy.remove(key) },
    )

    override suspend fun clear(keep: Set<String>) = op(
        onNew = {
            // The store's own bookkeeping items stay, along with the kept keys.
            keychain
                .accounts()
                .filterNot { it in keep || it in OWN_ITEMS }
                .forEach(keychain::remove)

            files.clear(keep.filterTo(hashSetOf(), ::isFileKey))
        },
        onLegacy = {
            legacy.all().keys.filterNot { it in keep }.forEach { legacy.remove(it) }
        },
    )

    /**
     * The mutex is held across prepare, so ready and migrationFailed are touched by one operation
     * at a time and migration runs once.
     */
    private suspend fun <T> op(onNew: () -> T, onLegacy: () -> T): T = mutex.withLock {
        // One operation at a time, on the dispatcher, against whichever store prepare picks.
        withContext(dispatcher) { if (prepare() == Route.New) onNew() else onLegacy() }
    }

    private fun prepare(): Route {
        if (ready) return Route.New
        if (migrationFailed) return Route.Legacy

        // SecureStoreUnavailable leaves migrationFailed unset, so the next operation tries again;
        // with an empty legacy store the caller gets the exception.
        return try {
            var migrated = keychain.get(MIGRATED) != null

            // Without the install marker, anything in the keychain or the files is left over from
            // an earlier install and is wiped.
            if (!marker.present()) {
                keychain.removeAll()
                files.forgetKey()
                files.clear()
                marker.set()
                // The flag was read before the wipe, so it is reset here and legacy entries are
                // copied into the emptied storage.
                migrated = false
            }

            if (!migrated) migrate()

            ready = true
            Route.New
        } catch (e: SecureStoreUnavailable) {
            // Only fall back when the legacy store still has something to serve.
            if (legacy.all().isEmpty()) throw e else Route.Legacy
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all so it is not recorded as a failed
            // migration.
            throw e
        } catch (e: Exception) {
            println("caltetor: secure store migration failed, staying on the old store: $e")
            migrationFailed = true
            Route.Legacy
        }
    }

    private fun migrate() {
        val old = legacy.all()

        old.forEach { (key, value) -> writeNew(key, value) }

        // Nothing leaves the legacy store until every value reads back from the new one.
        old.filter { (key, value) -> readNew(key) != value }.keys.let {
            check(it.isEmpty()) { "${it.size} keys did not read back" }
        }

        legacy.drop()
        // Written only after legacy.drop succeeds, so an interruption before it leaves the flag
        // absent and migration runs again.
        keychain.put(MIGRATED, byteArrayOf(1))
    }

    private fun readNew(key: String): String? =
        if (isFileKey(key)) files.get(key) else keychain.get(key)?.decodeToString()

    private fun writeNew(key: String, value: String) {
        // Keychain values are UTF-8 bytes, and readNew decodes them the same way.
        if (isFileKey(key)) files.put(key, value) else keychain.put(key, value.encodeToByteArray())
    }

    private enum class Route {
        New,
        Legacy
    }

    companion object {
        /** Keychain item set once the migration has finished. */
        const val MIGRATED = "migrated_v1"

        /** Keys with this prefix are kept in encrypted files rather than the keychain. */
        const val FILE_PREFIX = "cache_"

        /** The store's own keychain items, which [clear] leaves in place. */
        private val OWN_ITEMS = setOf(MIGRATED, EncryptedFiles.FILE_KEY)

        /**
         * The match is case-sensitive: "cache_token" goes to files, "Cache_token" to the keychain.
         */
        fun isFileKey(key: String): Boolean = key.startsWith(FILE_PREFIX)
    }
}
