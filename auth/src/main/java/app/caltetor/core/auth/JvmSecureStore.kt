package app.caltetor.core.auth

import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop dev [SecureStore]: a plain java.util.Properties file under the user's
 * home dir. DEV ONLY, not encrypted, perms default (umask).
 *
 * File is `~/.caltetor/dev-secure.properties` by default. Suspend methods dispatch to IO and
 * serialize through a mutex so concurrent get/put/clear can't interleave a
 * load-mutate-store into a lost update.
 */
class JvmSecureStore(
    private val file: File = File(System.getProperty("user.home"), ".caltetor/dev-secure.properties"),
) : SecureStore {

    /**
     * Not reentrant: these methods must never call one another while holding it.
     */
    private val mutex = Mutex()

    override suspend fun get(key: String): String? = mutex.withLock {
        withContext(Dispatchers.IO) { load().getProperty(key) }
    }

    override suspend fun put(key: String, value: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val props = load()
            props.setProperty(key, value)
            save(props)
        }
    }

    override suspend fun remove(key: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val props = load()
            props.remove(key)
            save(props)
        }
    }

    override suspend fun clear(keep: Set<String>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val props = load()
            // stringPropertyNames is a separate snapshot, so removing while iterating is fine; an
            // empty keep clears every key.
            props.stringPropertyNames().filterNot(keep::contains).forEach(props::remove)
            save(props)
        }
    }

    /** Caller must hold [mutex]. */
    private fun load(): Properties = Properties().also { props ->
        if (file.exists()) file.inputStream().use(props::load)
    }

    /** Caller must hold [mutex]. */
    private fun save(props: Properties) {
        // First write creates the directory; load treats a missing file as empty.
        file.parentFile?.mkdirs()
        // Opening the stream truncates the file; each save rewrites every key loaded under the
        // lock.
        file.outputStream().use { props.store(it, "caltetor dev session, not encrypted") }
    }
}
