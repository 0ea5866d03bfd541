/*
 * Tests the properties-file JvmSecureStore and SplitSecureStore, which keeps secrets as keychain
 * items and other entries in files sealed by EncryptedFiles. The in-memory keychain, file system,
 * legacy store and install marker let each test inspect exactly what landed where. split passes
 * the same keychain to the store and to EncryptedFiles, so a second store over the same keychain
 * and files can open what the first sealed. The tests cover migration out of the legacy store, the
 * wipe when the install marker is absent, and the fallback while the keychain is locked.
 */
package app.caltetor.core.auth

import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** A keychain that throws [SecureStoreUnavailable] while [locked], as before the first unlock. */
private class MapKeychain(val items: MutableMap<String, ByteArray> = mutableMapOf()) : KeychainItems {
    var locked = false
    /**
     * Every keychain operation goes through open, so setting locked makes all of them throw, as a
     * locked device keychain would.
     */
    private fun <T> open(block: () -> T): T = if (locked) throw SecureStoreUnavailable() else block()
    override fun get(account: String) = open { items[account] }
    override fun put(account: String, value: ByteArray) = open { items[account] = value }
    /**
     * The trailing Unit makes remove return Unit instead of the removed value.
     */
    override fun remove(account: String) = open { items.remove(account); Unit }
    override fun accounts() = open { items.keys.toList() }
    override fun removeAll() = open { items.clear() }
}

private class MapFiles(val files: MutableMap<String, ByteArray> = mutableMapOf()) : SecureFileSystem {
    override fun read(name: String) = files[name]
    override fun write(name: String, data: ByteArray) { files[name] = data }
    override fun delete(name: String) { files.remove(name) }
    override fun list() = files.keys.toList()
}

private class MapLegacy(val values: MutableMap<String, String>) : LegacyStore {
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
    /**
     * toMap returns a copy, so entries removed from values while a caller walks the result don't
     * disturb that walk.
     */
    override fun all() = values.toMap()
    override fun drop() = values.clear()
}

private class Marker(var set: Boolean) : InstallMarker {
    override fun present() = set
    override fun set() { set = true }
}

class SecureStoresTest {
    private val sha256 = { b: ByteArray -> MessageDigest.getInstance("SHA-256").digest(b) }
    private val random = { n: Int -> Random.nextBytes(n) }

    private fun split(keychain: MapKeychain, files: MapFiles, marker: Marker, legacy: MapLegacy) =
        SplitSecureStore(keychain, EncryptedFiles(files, keychain, sha256, random), marker, legacy)

    @Test
    fun jvmSecureStoreSerialisesWritesAndClearsAllButKept() = runBlocking<Unit> {
        // The file is deleted straight away so the store starts with no file and must create it.
        val file = File.createTempFile("secure", ".properties").apply { delete(); deleteOnExit() }
        val store = JvmSecureStore(file)
        // Twenty concurrent puts on Dispatchers.Default; reading k7 through a fresh store over the
        // same file shows no write was lost.
        coroutineScope { repeat(20) { i -> launch(Dispatchers.Default) { store.put("k$i", "v$i") } } }
        store.put("push_token", "p")
        assertEquals("v7", JvmSecureStore(file).get("k7"))
        // Everything but push_token goes, so k19 reads null and push_token still reads "p".
        store.clear(keep = setOf("push_token"))
        assertNull(store.get("k19"))
        assertEquals("p", store.get("push_token"))
    }

    @Test
    fun migratesLegacyEntriesIntoKeychainAndSealedFiles() = runBlocking<Unit> {
        val keychain = MapKeychain()
        val files = MapFiles()
        val legacy = MapLegacy(mutableMapOf("refresh_token" to "r1", "cache_feed" to "feed"))
        val store = split(keychain, files, Marker(false), legacy)
        // The first read migrates everything: the token moves into the keychain as its raw bytes,
        // the legacy store empties, and the feed lands in one sealed file whose bytes don't
        // contain the plain text.
        assertEquals("feed", store.get("cache_feed"))
        assertEquals("r1", keychain.items.getValue("refresh_token").decodeToString())
        assertTrue(legacy.values.isEmpty())
        assertTrue("feed" !in files.files.values.single().decodeToString())

        // A second store over the same keychain and files reads the same sealed file.
        assertEquals("feed", split(keychain, files, Marker(true), MapLegacy(mutableMapOf())).get("cache_feed"))

        // The mirrored copy of chosen keys, sealed in its own file.
        val blob = SealedBlob(MapFiles(), "mirror", keychain, "mirror_key", random)
        // Dispatchers.Unconfined starts the mirror write in the calling thread, so the next line
        // can read the sealed blob straight away; only keys in the chosen set are mirrored.
        MirroredStore(store, setOf("refresh_token"), blob, Dispatchers.Unconfined).put("refresh_token", "r2")
        assertEquals(mapOf("refresh_token" to "r2"), MirroredStore.decode(blob.read()!!))
    }

    @Test
    fun wipesWhatAPreviousInstallLeft() = runBlocking<Unit> {
        val keychain = MapKeychain(mutableMapOf("refresh_token" to "old".encodeToByteArray()))
        val files = MapFiles(mutableMapOf("stale" to ByteArray(40)))
        val marker = Marker(false)
        // With the marker unset, the store treats the keychain item and the stale file as
        // leftovers: the token reads null, the files are gone and the marker is set.
        val store = split(keychain, files, marker, MapLegacy(mutableMapOf()))
        assertNull(store.get("refresh_token"))
        assertTrue(files.files.isEmpty())
        assertTrue(marker.set)
    }

    @Test
    fun fallsBackToTheLegacyStoreWhileTheKeychainIsLocked() = runBlocking<Unit> {
        val keychain = MapKeychain().apply { locked = true }
        val legacy = MapLegacy(mutableMapOf("refresh_token" to "r1"))
        val store = split(keychain, MapFiles(), Marker(true), legacy)
        // While the keychain is locked the value comes from the legacy store; after unlocking it
        // still reads r1 and the legacy store is empty, so it was moved across.
        assertEquals("r1", store.get("refresh_token"))
        keychain.locked = false
        assertEquals("r1", store.get("refresh_token"))
        assertTrue(legacy.values.isEmpty())

        val empty = split(MapKeychain().apply { locked = true }, MapFiles(), Marker(true), MapLegacy(mutableMapOf()))
        // Locked keychain and nothing in the legacy store: the read throws SecureStoreUnavailable
        // instead of returning null.
        assertFailsWith<SecureStoreUnavailable> { empty.get("refresh_token") }
    }
}
